/*
 * Stateless singleton Rx mapping function whose call returns ShareMediaTask.extractDocid of its
 * input.
 */
package com.alsavex.messenger.rx;

import rx.functions.Func1;

final class IdentityTaskMapper implements Func1 {
    private static final IdentityTaskMapper INSTANCE = new IdentityTaskMapper();

    private IdentityTaskMapper() {
    }

    public static Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object o) {
        return ShareMediaTask.extractDocid(o);
    }
}
