// Stand-in for Minecraft 1.21.1 net.minecraft.core.registries.Registries: registry keys.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Registries {
    private static final ResourceLocation ROOT = ResourceLocation.parse("root");
    public static final ResourceKey<Registry<DataComponentType<?>>> DATA_COMPONENT_TYPE = ResourceKey.create(ROOT, ResourceLocation.parse("data_component_type"));
    public static final ResourceKey<Registry<Item>> ITEM = ResourceKey.create(ROOT, ResourceLocation.parse("item"));

    private Registries() {
    }
}
