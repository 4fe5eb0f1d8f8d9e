/*
 * Robolectric tests for two custom views. EmptyRecyclerView switches visibility between itself and
 * an attached empty view as its adapter's item count moves between zero and non-zero.
 * TemporizedImageView, with the temporized flag set, passes on one click and then ignores further
 * clicks until resetClickLock is called. The Names adapter exposes a mutable list, so each step
 * can change the count and then send the matching notify call.
 */
package com.norrifen.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The item count is just the size of items. Holders wrap a bare View and binding does nothing,
     * because only the count matters to the empty-view switching.
     */
    static class Names extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    @Test
    public void emptyViewShowsWhileTheAdapterIsEmpty() {
        EmptyRecyclerView list = new EmptyRecyclerView(app);
        View empty = new View(app);
        // The empty view is attached before the adapter, so the very first adapter with zero items
        // already shows it and hides the list.
        list.setEmptyView(empty);
        Names names = new Names();
        list.setAdapter(names);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // The item is added before it is announced, so getItemCount already returns 1 when the
        // list reacts to notifyItemInserted.
        names.items.add("Trip 1");
        names.notifyItemInserted(0);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Clearing the list and then notifying the removal brings the count back to 0, which shows
        // the empty view again.
        names.items.clear();
        names.notifyItemRemoved(0);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void temporizedClicksWaitForTheLockResetPlainOnesDoNot() {
        // A one-element array lets the lambda increment a counter while the captured variable
        // stays effectively final.
        int[] clicks = {0};
        Function1<View, Unit> count = v -> {
            clicks[0]++;
            return Unit.INSTANCE;
        };
        TemporizedImageView temporized = new TemporizedImageView(app);
        // With true, the second performClick comes while the lock is held and is not counted, so
        // the count is 1. resetClickLock lets the third click through, making 2.
        temporized.setTemporizedOnClickListener(true, count);
        temporized.performClick();
        temporized.performClick();
        assertEquals(1, clicks[0]);
        temporized.resetClickLock();
        temporized.performClick();
        assertEquals(2, clicks[0]);

        TemporizedImageView plain = new TemporizedImageView(app);
        // With false there is no lock, so both clicks count and the shared counter goes from 2 to
        // 4.
        plain.setTemporizedOnClickListener(false, count);
        plain.performClick();
        plain.performClick();
        assertEquals(4, clicks[0]);
    }
}
