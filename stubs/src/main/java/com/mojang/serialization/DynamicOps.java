// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: the format a codec writes; JavaOps only.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
