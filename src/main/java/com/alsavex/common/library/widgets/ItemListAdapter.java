/*
 * Keeps its own item list, filled by setItems and read by getItem and getItemCount, so subclasses
 * bind each row from getItem(position).
 */
package com.alsavex.common.library.widgets;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items; subclasses create and bind the rows.
 */
public abstract class ItemListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<T> items = new ArrayList<>();

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the items, or adds them after the present ones when append is true, and redraws the list.
     */
    public void setItems(List<T> newItems, boolean append) {
        if (!append) {
            items.clear();
        }
        // The given list's elements are copied in; later changes to that list are not seen here.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
