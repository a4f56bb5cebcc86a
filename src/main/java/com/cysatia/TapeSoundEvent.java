/*
 * Holds one recorded sound: its tape time in microseconds, ids, streaming flag, source, volume and
 * pitch.
 */
package com.cysatia;

import net.minecraft.class_2960;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

public record TapeSoundEvent(long timelineMicros, class_2960 soundId, @Nullable class_2960 clipId, boolean streaming, class_3419 source, float volume, float pitch) {
}
