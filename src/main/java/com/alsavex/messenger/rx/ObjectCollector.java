package com.alsavex.messenger.rx;

import java.util.LinkedList;
import java.util.List;

/**
 * Gathers arbitrary objects in insertion order in a package-visible LinkedList; null items are
 * accepted.
 */
public class ObjectCollector {

    List<Object> items;

    public ObjectCollector() {
        items = new LinkedList<Object>();
    }

    public void add(Object item) {
        items.add(item);
    }

}
