/*
 * Cassette item that holds a recording in its recording-data component; a stack without the
 * component is read as RecordingData.EMPTY. Each inventory tick it keeps the recorded model index
 * in place. Its tooltip shows mode, resolution, frame rate and duration. The TV's signal strength
 * depends on whether the tape has any length and on its mode.
 */
package com.cysatia;

import java.util.List;
import java.util.Locale;

import net.mehvahdjukaar.vista.common.cassette.ITvCassette;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;

public class RecordedCassetteItem extends Item implements ITvCassette {
    public RecordedCassetteItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        RecordingData data = stack.getOrDefault(CysaTia.RECORDING_DATA.get(), RecordingData.EMPTY);
        int expectedStyle = CassetteAppearance.recordedStyleIndex(data);
        CustomModelData currentStyle = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // The component is written only when it is missing or differs, so an already styled stack
        // is not changed on every tick.
        if (currentStyle == null || currentStyle.value() != expectedStyle) {
            CassetteAppearance.applyRecordedStyle(stack, data);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        RecordingData data = stack.getOrDefault(CysaTia.RECORDING_DATA.get(), RecordingData.EMPTY);
        // Tapes with zero or negative duration get no extra tooltip lines.
        if (data.durationTicks() <= 0) {
            return;
        }

        RecordingMode mode = data.mode();
        // The mode id is uppercased with Locale.ROOT so the result does not depend on the player's
        // system locale.
        tooltip.add(Component.translatable("tooltip.vista_camcorders.mode", mode.id().toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.vista_camcorders.resolution", mode.width(), mode.height(), data.frameRate()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.vista_camcorders.duration", String.format(Locale.ROOT, "%.1f", data.durationSeconds())).withStyle(ChatFormatting.GRAY));
    }

    @Override
    public int getAnalogSignalStrengthInTv(ItemStack cassette) {
        RecordingData data = cassette.getOrDefault(CysaTia.RECORDING_DATA.get(), RecordingData.EMPTY);
        // An empty tape still reports a weak signal of 1 instead of 0.
        if (data.durationTicks() <= 0) {
            return 1;
        }
        // SP recordings read at 15 and every other mode at 8.
        return data.mode() == RecordingMode.SP ? 15 : 8;
    }
}
