/*
 * Feeds the statistics list from a StatViewModel: the row count comes from getTripCount, and each
 * row is bound to the trip id at its position. The constructor subscribes four observers to the
 * model's live data under the given lifecycle owner, turning each emitted value into a
 * RecyclerView notification. unregisterObservers detaches the same four instances and must be
 * called when the owning view goes away, since observe ties them to the owner rather than to the
 * view.
 */
package com.valsara.geotrack.activity.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.valsara.geotrack.R;
import com.norrifen.livedata.BooleanLiveData;
import com.norrifen.livedata.NonNegativeIntObserver;
import com.norrifen.livedata.TrueObserver;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class StatRecyclerViewAdapter extends RecyclerView.Adapter {
    private final StatViewModel statModel;
    private final TrueObserver totalObserver;
    private final NonNegativeIntObserver insertObserver;
    private final NonNegativeIntObserver updateObserver;
    private final NonNegativeIntObserver removeObserver;

    public StatRecyclerViewAdapter(LifecycleOwner owner, StatViewModel statModel) {

        super();

        this.statModel = statModel;
        // When this callback runs, every row is redrawn because the whole data set is marked
        // changed; this includes the unit-change trigger from the base view model.
        this.totalObserver = new TrueObserver(new Function0() {
            @Override
            public Unit invoke() {
                StatRecyclerViewAdapter.this.notifyDataSetChanged();
                return Unit.INSTANCE;
            }
        });
        // Each value from getDistance is read as a row index. For example, 3 calls
        // notifyItemInserted(3), and a negative value throws IllegalArgumentException instead of
        // notifying.
        this.insertObserver = new NonNegativeIntObserver(new Function1() {
            @Override
            public Unit invoke(Object p1) {
                int position = ((Number) p1).intValue();

                if (position < 0) {
                    throw new IllegalArgumentException("Insertion position should be >=0");
                } else {
                    notifyItemInserted(position);
                    return Unit.INSTANCE;
                }
            }
        });


        // Values from getDuration mark the row at that index as changed, so only that row is
        // rebound.
        this.updateObserver = new NonNegativeIntObserver(new Function1() {
            @Override
            public Unit invoke(Object p1) {
                int position = ((Number) p1).intValue();

                if (position < 0) {
                    throw new IllegalArgumentException("Update position should be >=0");
                } else {
                    StatRecyclerViewAdapter.super.notifyItemChanged(position);
                    return Unit.INSTANCE;
                }
            }
        });

        // Values from getCount remove the row at that index. The count from getItemCount must
        // already be one lower when this fires.
        this.removeObserver = new NonNegativeIntObserver(new Function1() {
            @Override
            public Unit invoke(Object p1) {
                int position = ((Number) p1).intValue();

                if (position < 0) {
                    throw new IllegalArgumentException("Remove position should be >=0");
                } else {
                    StatRecyclerViewAdapter.super.notifyItemRemoved(position);
                    return Unit.INSTANCE;
                }
            }
        });

        BooleanLiveData totals = statModel.getTotals();
        // Observers are bound to the owner's lifecycle (the stats tab, or StatActivity); the tab
        // removes them through unregisterObservers when its view goes away.

        totals.observe(owner, this.totalObserver);
        statModel.getDistance().observe(owner, this.insertObserver);
        statModel.getDuration().observe(owner, this.updateObserver);
        statModel.getCount().observe(owner, this.removeObserver);
    }

    @Override
    public int getItemCount() {
        // Read on every layout pass, so the count follows the model without a local copy.
        return this.statModel.getTripCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((StatRecordHolder) holder, position);
    }

    public void bindHolder(StatRecordHolder holder, int position) {
        // Holders receive only the trip id; looking up the trip's data is left to
        // StatRecordHolder.bind.
        holder.bind(this.statModel.getTripId(position));
    }

    public StatRecordHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached, as RecyclerView attaches
        // rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_stat, parent, false);

        return new StatRecordHolder(v);
    }

    final void unregisterObservers() {
        // Removes the exact instances passed to observe, so each subscription made in the
        // constructor is undone.
        this.statModel.getTotals().removeObserver((Observer) this.totalObserver);
        this.statModel.getDistance().removeObserver((Observer) this.insertObserver);
        this.statModel.getDuration().removeObserver((Observer) this.updateObserver);
        this.statModel.getCount().removeObserver((Observer) this.removeObserver);
    }
}
