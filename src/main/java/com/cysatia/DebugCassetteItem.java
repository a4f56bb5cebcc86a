/*
 * Cassette item that the TV always reads at signal strength 15, the same value recorded SP tapes
 * report, whatever the stack holds.
 */
package com.cysatia;

import net.mehvahdjukaar.vista.common.cassette.ITvCassette;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DebugCassetteItem extends Item implements ITvCassette {
    public DebugCassetteItem(Properties properties) {
        super(properties);
    }

    @Override
    public int getAnalogSignalStrengthInTv(ItemStack cassette) {
        return 15;
    }
}
