// Stand-in for Vista's net.mehvahdjukaar.vista.common.cassette.ITvCassette: an item a TV accepts.
package net.mehvahdjukaar.vista.common.cassette;

import net.minecraft.world.item.ItemStack;

public interface ITvCassette {
    int getAnalogSignalStrengthInTv(ItemStack cassette);
}
