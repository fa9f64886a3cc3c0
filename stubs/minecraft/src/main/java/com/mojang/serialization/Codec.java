package com.mojang.serialization;

import java.util.function.Function;

/** Stand-in for DataFixerUpper's codec: reads a value from typed text. Only {@code INT} and {@code xmap} are used. */
public interface Codec<A> {
    Codec<Integer> INT = text -> Integer.parseInt(text.trim());

    A decode(String text);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        // The from function is ignored in this stub; DataFixerUpper's xmap uses it to encode.
        return text -> to.apply(decode(text));
    }
}
