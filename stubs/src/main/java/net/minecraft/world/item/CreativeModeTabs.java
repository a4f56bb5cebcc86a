// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.CreativeModeTabs: the tab keys the mod uses.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES =
            ResourceKey.create(ResourceLocation.parse("creative_mode_tab"), ResourceLocation.parse("tools_and_utilities"));

    private CreativeModeTabs() {
    }
}
