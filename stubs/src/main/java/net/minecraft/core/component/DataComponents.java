// Stand-in for Minecraft 1.21.1 net.minecraft.core.component.DataComponents: the vanilla components the mod uses.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomModelData;

public final class DataComponents {
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = BuiltInRegistries.DATA_COMPONENT_TYPE.register(
            ResourceLocation.parse("custom_model_data"),
            DataComponentType.<CustomModelData>builder().persistent(CustomModelData.CODEC).networkSynchronized(CustomModelData.STREAM_CODEC).build());

    private DataComponents() {
    }
}
