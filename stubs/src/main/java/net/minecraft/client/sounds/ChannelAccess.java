// Stand-in for Minecraft 1.21.1 net.minecraft.client.sounds.ChannelAccess: hands out channels of the library; the
// stand-in runs channel work at once on the calling thread instead of a sound thread.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = new LinkedHashSet<>();
    private final Library library;

    public ChannelAccess(Library library) {
        this.library = library;
    }

    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        Channel channel = library.acquireChannel(pool);
        if (channel == null) {
            return CompletableFuture.completedFuture(null);
        }
        ChannelHandle handle = new ChannelHandle(channel);
        channels.add(handle);
        return CompletableFuture.completedFuture(handle);
    }

    public void executeOnChannels(Consumer<Stream<Channel>> action) {
        action.accept(channels.stream().map(handle -> handle.channel));
    }

    public void clear() {
        channels.forEach(ChannelHandle::release);
    }

    public class ChannelHandle {
        private Channel channel;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public void execute(Consumer<Channel> action) {
            if (channel != null) {
                action.accept(channel);
            }
        }

        public void release() {
            if (channel != null) {
                library.releaseChannel(channel);
                channels.remove(this);
                channel = null;
            }
        }
    }
}
