// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.NbtAccounter: a bound on the bytes an NBT read may take.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public long quota() {
        return quota;
    }
}
