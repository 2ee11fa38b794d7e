package com.fenritix.maunzi.maunzilab.util;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

// Hands each emitted notification observable on unchanged so it can be flattened.
public final class PassThroughFunction implements Function<Object, Observable<byte[]>> {
    /**
     * Stateless shared instance, so one object serves every notification chain.
     */
    public static final PassThroughFunction INSTANCE;

    private PassThroughFunction() {
    }

    /**
     * Returns its input cast to Observable; any other type throws ClassCastException.
     */
    @Override
    public final Observable<byte[]> apply(Object observable) {
        return (Observable<byte[]>) observable;
    }

    static {
        INSTANCE = new PassThroughFunction();
    }
}
