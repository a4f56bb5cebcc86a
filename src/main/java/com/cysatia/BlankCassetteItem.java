/*
 * Item type for an unrecorded cassette, with no behaviour beyond the base item.
 */
package com.cysatia;

import net.minecraft.world.item.Item;

public class BlankCassetteItem extends Item {
    public BlankCassetteItem(Properties properties) {
        super(properties);
    }
}
