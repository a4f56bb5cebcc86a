// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: encodes values to plain Java maps, lists and
// primitives (JavaOps) and decodes them back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of(value -> value, plain -> (String) plain);
    Codec<Boolean> BOOL = of(value -> value, plain -> (Boolean) plain);
    Codec<Integer> INT = of(value -> value, plain -> ((Number) plain).intValue());
    Codec<Long> LONG = of(value -> value, plain -> ((Number) plain).longValue());

    /** Writes the value in its plain form (map, list, string, number or boolean). */
    Object write(A value);

    /** Reads the plain form; throws a RuntimeException on malformed input. */
    A read(Object plain);

    static <A> Codec<A> of(Function<A, Object> writer, Function<Object, A> reader) {
        return new Codec<>() {
            @Override
            public Object write(A value) {
                return writer.apply(value);
            }

            @Override
            public A read(Object plain) {
                return reader.apply(plain);
            }
        };
    }

    /**
     * The ops argument is ignored, here and in parse: every codec writes plain Java objects,
     * unlike DataFixerUpper, where the ops choose the output format.
     */
    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        try {
            return DataResult.success((T) write(input));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Failed to encode " + input + ": " + e);
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(input));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Failed to decode " + input + ": " + e);
        }
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(value -> write(from.apply(value)), plain -> to.apply(read(plain)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            List<Object> out = new ArrayList<>(list.size());
            list.forEach(element -> out.add(write(element)));
            return out;
        }, plain -> {
            List<A> out = new ArrayList<>();
            ((List<?>) plain).forEach(element -> out.add(read(element)));
            return out;
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public A decode(Map<String, Object> map) {
                if (!map.containsKey(name)) {
                    throw new IllegalArgumentException("No key " + name + " in " + map);
                }
                return read(map.get(name));
            }

            @Override
            public void encode(A value, Map<String, Object> map) {
                map.put(name, write(value));
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public A decode(Map<String, Object> map) {
                return map.containsKey(name) ? read(map.get(name)) : defaultValue;
            }

            @Override
            public void encode(A value, Map<String, Object> map) {
                if (!value.equals(defaultValue)) {
                    map.put(name, write(value));
                }
            }
        };
    }
}
