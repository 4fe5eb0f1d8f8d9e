package com.norrifen.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Each overridden adapter notification rechecks the empty state of the one list this observer was
 * created for.
 */
public final class EmptyViewObserver extends RecyclerView.c {
    final EmptyRecyclerView emptyRecyclerView;

    public void a() {
        EmptyRecyclerView.checkEmpty(this.emptyRecyclerView);
    }

    public void b(int positionStart, int itemCount) {
        EmptyRecyclerView.checkEmpty(this.emptyRecyclerView);
    }

    public void c(int positionStart, int itemCount) {
        EmptyRecyclerView.checkEmpty(this.emptyRecyclerView);
    }

    EmptyViewObserver(EmptyRecyclerView view) {
        super();
        this.emptyRecyclerView = view;
    }
}
