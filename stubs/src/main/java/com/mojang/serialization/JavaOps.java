// Stand-in for DataFixerUpper's com.mojang.serialization.JavaOps: plain Java maps, lists and primitives.
package com.mojang.serialization;

public final class JavaOps implements DynamicOps<Object> {
    public static final JavaOps INSTANCE = new JavaOps();

    private JavaOps() {
    }
}
