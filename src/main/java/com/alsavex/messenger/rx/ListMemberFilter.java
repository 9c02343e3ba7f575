/*
 * Rx predicate that returns whether the given list contains the input cast to String; a non-String
 * input throws ClassCastException.
 */
package com.alsavex.messenger.rx;

import java.util.List;

import rx.functions.Func1;

final class ListMemberFilter implements Func1 {
    private final List items;

    private ListMemberFilter(List items) {
        this.items = items;
    }

    public static Func1 create(List list) {
        return new ListMemberFilter(list);
    }

    @Override
    public Object call(Object o) {
        return this.items.contains((String) o);
    }
}
