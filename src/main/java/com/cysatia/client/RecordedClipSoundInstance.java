/*
 * Plays one recorded clip at a fixed position, with volume and pitch set from the constructor
 * arguments. The constructor builds a single class_1111 for clipId with the given streaming flag
 * and wraps it in a class_1146 whose only entry is a FixedSoundWeight. Both method_4783 and
 * method_4776 then hand back these prebuilt objects rather than resolving clipId elsewhere.
 */
package com.cysatia.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1102;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_1148;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_5862;

@Environment(EnvType.CLIENT)
public final class RecordedClipSoundInstance extends class_1102 {
    private final class_1111 resolvedSound;
    private final class_1146 resolvedEvent;

    public RecordedClipSoundInstance(class_2960 clipId, boolean streaming, float volume, float pitch, class_243 position) {
        // The constructor takes no source argument, so every clip is created with field_15250.
        super(clipId, class_3419.field_15250, class_1113.method_43221());
        this.field_5442 = volume;
        this.field_5441 = pitch;
        this.field_5439 = position.field_1352;
        this.field_5450 = position.field_1351;
        this.field_5449 = position.field_1350;
        this.field_5446 = false;
        this.field_5451 = 0;
        this.field_5440 = class_1113.class_1114.field_5476;
        this.field_18936 = false;
        this.resolvedSound = new class_1111(
                clipId,
                class_5862.method_33908(1.0F),
                class_5862.method_33908(1.0F),
                1,
                class_1111.class_1112.field_5474,
                streaming,
                false,
                16);
        this.field_5444 = this.resolvedSound;
        this.resolvedEvent = new class_1146(clipId, "");
        // Registering the single fixed entry leaves the event exactly one choice, so selecting
        // from it yields resolvedSound.
        this.resolvedEvent.method_4885(new FixedSoundWeight(this.resolvedSound));
    }

    public class_1146 method_4783(class_1144 soundManager) {
        // Ignores the supplied soundManager and returns the event built in the constructor.
        return this.resolvedEvent;
    }
    @Override
    public class_1111 method_4776() {
        return this.resolvedSound;
    }

    @Environment(EnvType.CLIENT)
    private record FixedSoundWeight(class_1111 sound) implements class_1148<class_1111> {
        /**
         * Constant weight 1; with one entry the weight never changes the outcome.
         */
        public int method_4894() {
            return 1;
        }

        @Override
        public class_1111 method_4893(class_5819 random) {
            return this.sound;
        }

        public void method_18188(class_1140 soundEngine) {
            this.sound.method_18188(soundEngine);
        }
    }
}
