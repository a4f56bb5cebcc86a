/*
 * Reads camcorder state from the player's offhand item, yielding data only when that item is a
 * camcorder whose viewfinder is open, and null otherwise.
 */
package com.cysatia.client;

import com.cysatia.CamcorderData;
import com.cysatia.CamcorderItem;
import com.cysatia.CysaTia;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CamcorderClientHelper {
    private CamcorderClientHelper() {
    }

    public static CamcorderData getActiveData(Player player) {
        return getViewfinderData(player.getOffhandItem());
    }

    public static boolean isViewfinderActive(Player player) {
        return getActiveData(player) != null;
    }

    private static CamcorderData getViewfinderData(ItemStack stack) {
        if (!(stack.getItem() instanceof CamcorderItem)) {
            return null;
        }
        // A camcorder stack without the data component falls back to the default record instead of
        // null, so the viewfinder check below always has a value to read.
        CamcorderData data = stack.getOrDefault(CysaTia.CAMCORDER_DATA.get(), CamcorderData.DEFAULT);
        return data.viewfinderOpen() ? data : null;
    }
}
