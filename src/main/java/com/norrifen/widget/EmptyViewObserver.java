/*
 * Forwards adapter notifications to EmptyRecyclerView.checkEmpty so the empty view follows the
 * item count.
 */
package com.norrifen.widget;

import androidx.recyclerview.widget.RecyclerView;

public final class EmptyViewObserver extends RecyclerView.AdapterDataObserver {
    final EmptyRecyclerView emptyRecyclerView;

    /**
     * Range changes and moves keep the base no-op, since they leave the item count unchanged.
     */
    public void onChanged() {
        EmptyRecyclerView.checkEmpty(this.emptyRecyclerView);
    }

    public void onItemRangeInserted(int positionStart, int itemCount) {
        EmptyRecyclerView.checkEmpty(this.emptyRecyclerView);
    }

    public void onItemRangeRemoved(int positionStart, int itemCount) {
        EmptyRecyclerView.checkEmpty(this.emptyRecyclerView);
    }

    EmptyViewObserver(EmptyRecyclerView view) {
        super();
        this.emptyRecyclerView = view;
    }
}
