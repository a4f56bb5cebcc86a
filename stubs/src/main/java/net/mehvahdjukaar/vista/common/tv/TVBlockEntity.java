// Stand-in for Vista's net.mehvahdjukaar.vista.common.tv.TVBlockEntity: a TV holding a displayed cassette, its video
// source, power, pause and playback ticks; onTick advances playback while powered and playing.
package net.mehvahdjukaar.vista.common.tv;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.mehvahdjukaar.moonlight.api.util.math.Vec2i;
import net.mehvahdjukaar.vista.client.video_source.IVideoSource;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TVBlockEntity extends BlockEntity {
    private final IntAnimationState staticAnimation = new IntAnimationState();
    private final IntAnimationState brightnessAnimation = new IntAnimationState();
    private ItemStack displayedItem = ItemStack.EMPTY;
    private IVideoSource videoSource = IVideoSource.EMPTY;
    private boolean paused;
    private int playbackTicks;

    public TVBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public static void onTick(Level level, BlockPos pos, BlockState state, TVBlockEntity tv) {
        if (state.getValue(TVBlock.POWER_STATE).isOn() && !tv.paused && !tv.displayedItem.isEmpty()) {
            tv.playbackTicks++;
        }
    }

    public ItemStack getDisplayedItem() {
        return displayedItem;
    }

    public void setDisplayedItem(ItemStack stack) {
        displayedItem = stack;
        playbackTicks = 0;
        clientSideUpdateWhenChanged();
    }

    public void clientSideUpdateWhenChanged() {
        videoSource = displayedItem.isEmpty() ? IVideoSource.EMPTY : IVideoSource.create(displayedItem);
    }

    public IVideoSource getVideoSource() {
        return videoSource;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getPlaybackTicks() {
        return playbackTicks;
    }

    public void setPlaybackTicks(int playbackTicks) {
        this.playbackTicks = playbackTicks;
    }

    public VertexConsumer renderScreen(MultiBufferSource buffers, float partialTick, Vec2i screenSize, Vec2i textureSize) {
        boolean powered = getBlockState().getValue(TVBlock.POWER_STATE).isOn();
        return videoSource.getVideoFrameBuilder(this, partialTick, buffers, false, screenSize, textureSize, playbackTicks,
                paused, staticAnimation, brightnessAnimation, powered);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
    }
}
