/*
 * A RecyclerView that swaps visibility with a separate empty view depending on whether its adapter
 * has items. One EmptyViewObserver follows whichever adapter is current, so change, insert and
 * remove notifications rerun the check through checkEmpty. setAdapter and setEmptyView run the
 * check directly. Nothing is toggled until both an empty view and an adapter are set.
 */
package com.norrifen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

final public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * One observer per view, moved from adapter to adapter by setAdapter.
     */
    private final EmptyViewObserver dataObserver = new EmptyViewObserver(this);

    final public View getEmptyView() {
        return this.emptyView;
    }

    final public void setEmptyView(View value) {
        this.emptyView = value;
        this.updateEmptyView();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter oldAdapter = this.getAdapter();
        if (oldAdapter != null) {
            // Unregistering from the old adapter stops its later notifications from toggling this
            // view.
            oldAdapter.unregisterAdapterDataObserver(this.dataObserver);
        }

        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.dataObserver);
        }

        this.updateEmptyView();
    }

    // Shows the empty view and hides the list while the adapter has no items
    private final void updateEmptyView() {
        View view = this.emptyView;
        if (view != null) {
            RecyclerView.Adapter adapter = this.getAdapter();
            if (adapter != null) {
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(adapter, "adapter ?: return");
                // Example: zero items shows the empty view and hides this list as GONE; three
                // items does the reverse.
                boolean isEmpty = adapter.getItemCount() == 0;
                view.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                this.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        }
    }

    public EmptyRecyclerView(Context context) {
        super(context);
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
    }

    /**
     * Static entry point that lets EmptyViewObserver reach the private updateEmptyView.
     */
    public static final void checkEmpty(EmptyRecyclerView view) {
        view.updateEmptyView();
    }

}
