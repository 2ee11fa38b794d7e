package com.fenritix.maunzi.maunzilab.util;

import f.a.a0.f_2;
import f.a.k_2;

// Hands each emitted notification observable on unchanged so it can be flattened.
public final class PassThroughFunction implements f_2 {
    /**
     * Stateless shared instance, so one object serves every notification chain.
     */
    public static final PassThroughFunction INSTANCE;

    private PassThroughFunction() {
    }

    /**
     * Returns its input cast to k_2; any other type throws ClassCastException.
     */
    @Override
    public final Object d(Object observable) {
        return (k_2) observable;
    }

    static {
        PassThroughFunction function = new PassThroughFunction();
        INSTANCE = function;
    }
}
