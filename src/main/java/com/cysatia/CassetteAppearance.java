/*
 * Stamps recorded cassette stacks with a custom model data index so they use the recorded model.
 */
package com.cysatia;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

public final class CassetteAppearance {
    private CassetteAppearance() {
    }

    public static void applyRecordedStyle(ItemStack stack, RecordingData data) {
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(recordedStyleIndex(data)));
    }

    /**
     * The recording data is accepted but ignored, so every stack gets index 1.
     */
    public static int recordedStyleIndex(RecordingData data) {
        // All recorded cassettes use the same model index.
        return 1;
    }
}
