/*
 * Shows the list of trips in a fragment with ads, with share-all and save-all buttons whose
 * enabled state follows an int from the trip view model. onCreateView builds everything: it
 * inflates the layout, wires both buttons to export dialogs, obtains the fragment-scoped
 * TripViewModel, observes its recording state and attaches a TripAdapter to the list. The same int
 * also reaches setButtonsEnabled through the "RecordStateChanged" event, which is registered only
 * between onStart and onStop. onDestroyView undoes the observer and adapter hookups, and every
 * method that touches tripModel, the adapter or the buttons needs onCreateView to have run first.
 */
package com.valsara.geotrack.activity.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.valsara.cache.Event;
import com.valsara.annotations.MethodInfo;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.dialog.ExportTripTask;
import com.valsara.geotrack.activity.dialog.ShareTripTask;
import com.valsara.geotrack.application.AppApplication;
import com.valsara.geotrack.common.ContextExtensionsKt;
import com.valsara.geotrack.model.TrackingViewModel;
import com.norrifen.livedata.NonNegativeIntObserver;
import com.norrifen.widget.EmptyRecyclerView;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TripsFragment extends AdFragment {
    /**
     * Created in onCreateView from this fragment and the view model; onDestroyView calls its
     * unregisterObservers before the view goes away.
     */
    private TripAdapter tripRecyclerViewAdapter;
    private HashMap viewCache9;
    private TripViewModel tripModel;
    private ImageView shareAll;
    private ImageView saveAll;
    /**
     * Built once in the constructor, so the same instance goes to observe in onCreateView and to
     * removeObserver in onDestroyView. removeObserver matches by instance, so a fresh object would
     * leave the old one attached.
     */
    private final NonNegativeIntObserver stateObserver;

    /**
     * Does nothing unless the host is an AppCompatActivity and AppApplication reports that export
     * is allowed. The mask 2 and trailing null follow the Kotlin default-argument convention, so
     * ShareTripTask's second argument keeps its default.
     */
    private void showShareAllDialog() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof AppCompatActivity && AppApplication.Companion.canExport()) {
            (new ShareTripTask((AppCompatActivity) activity, null, 2, null)).show();
        }

    }

    /**
     * Same guard as showShareAllDialog, but opens an ExportTripTask instead of a ShareTripTask.
     */
    private void showSaveAllDialog() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof AppCompatActivity && AppApplication.Companion.canExport()) {
            (new ExportTripTask((AppCompatActivity) activity, null, 2, null)).show();
        }

    }

    /**
     * Enables both buttons only when the count is above a threshold: 2 while the main view model
     * has a current trip, 1 otherwise. With a current trip, 2 leaves them disabled and 3 enables
     * them; without one, 2 already enables them. A null main view model counts as no current trip.
     */
    private void setButtonsEnabled(int selectionCount) {
        TrackingViewModel mainViewModel = AppApplication.Companion.getMainViewModel();
        boolean settingsEnabled =
                selectionCount > (mainViewModel != null && mainViewModel.getCurrentTrip() != null ? 2 : 1);
        ImageView button = this.shareAll;
        // Fails with the property name if called before onCreateView has looked up the buttons.
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shareAll");
        }

        button.setEnabled(settingsEnabled);
        button = this.saveAll;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("saveAll");
        }

        button.setEnabled(settingsEnabled);
    }

    /**
     * Handler named "RecordStateChanged", the event registered in onStart and dropped in onStop,
     * so it runs only while the fragment is started. It reads the recording state's current value
     * directly, so that LiveData must already hold an Integer; a null value cannot be unboxed.
     */
    @MethodInfo(names = {"RecordStateChanged"})
    public final void serviceStartStop() {
        TripViewModel model = this.tripModel;
        if (model == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tripModel");
        }

        this.setButtonsEnabled(((Integer) model.getRecordingState().getValue()).intValue());
    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache9;
        if (cache != null) {
            cache.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // machinery adds the view itself.
        View rootView = inflater.inflate(R.layout.fragment_main_trips, container, false);
        Intrinsics.checkExpressionValueIsNotNull(rootView, "rootView");
        this.initAds(rootView);
        View foundView = rootView.findViewById(R.id.shareAllTrip);
        Intrinsics.checkExpressionValueIsNotNull(foundView, "rootView.findViewById(R.id.shareAllTrip)");
        this.shareAll = (ImageView) foundView;
        ImageView button = this.shareAll;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shareAll");
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TripsFragment.this.showShareAllDialog();
            }
        });
        foundView = rootView.findViewById(R.id.saveAllTrip);
        Intrinsics.checkExpressionValueIsNotNull(foundView, "rootView.findViewById(R.id.saveAllTrip)");
        this.saveAll = (ImageView) foundView;
        button = this.saveAll;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("saveAll");
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TripsFragment.this.showSaveAllDialog();
            }
        });
        // Starts both buttons disabled, because 0 never exceeds either threshold; the state
        // observer registered below updates them later.
        this.setButtonsEnabled(0);

        // ViewModelProviders.of(this) scopes the model to this fragment, so a view recreated after
        // onDestroyView gets the same TripViewModel back.
        ViewModel viewModel = ViewModelProviders.of(this).get(TripViewModel.class);
        Intrinsics.checkExpressionValueIsNotNull(viewModel, "ViewModelProviders.of(th\u2026ripViewModel::class.java)");
        this.tripModel = (TripViewModel) viewModel;
        TripViewModel model = this.tripModel;
        if (model == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tripModel");
        }

        // The fragment, not its view, is the lifecycle owner here. The fragment outlives its view,
        // so onDestroyView removes this observer by hand.
        model.getRecordingState().observe(this, (Observer) this.stateObserver);
        model = this.tripModel;
        if (model == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tripModel");
        }

        this.tripRecyclerViewAdapter = new TripAdapter(this, model);
        EmptyRecyclerView tripRv = (EmptyRecyclerView) rootView.findViewById(R.id.itemList);
        Context context = tripRv.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        // two columns when the display is turned to landscape
        int rotation = ContextExtensionsKt.getDefaultDisplay(context).getRotation();
        // Display rotations 1 and 3 are the 90 and 270 degree Surface rotation values; 0 and 2
        // give a single column.
        int spanCount = rotation != 1 && rotation != 3 ? 1 : 2;
        // The orientation argument 1 is StaggeredGridLayoutManager.VERTICAL, so the columns scroll
        // top to bottom.
        tripRv.setLayoutManager((RecyclerView.LayoutManager) new StaggeredGridLayoutManager(spanCount, 1));
        tripRv.setEmptyView(rootView.findViewById(R.id.empty));
        TripAdapter tripAdapter = this.tripRecyclerViewAdapter;
        if (tripAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tripRecyclerViewAdapter");
        }

        tripRv.setAdapter((RecyclerView.Adapter) tripAdapter);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop. onCreateView has already set tripModel by the time
        // onStart runs, so serviceStartStop can use it.
        Event.register("RecordStateChanged", this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Event.unregister("RecordStateChanged", null, (Object) this);
    }

    @Override
    public void onDestroyView() {
        TripViewModel model = this.tripModel;
        if (model == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tripModel");
        }

        // Removed before super.onDestroyView, so no later value reaches the buttons of a view
        // being torn down; the next onCreateView looks up new buttons and observes again.
        model.getRecordingState().removeObserver((Observer) this.stateObserver);
        TripAdapter tripAdapter = this.tripRecyclerViewAdapter;
        if (tripAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tripRecyclerViewAdapter");
        }

        tripAdapter.unregisterObservers();
        super.onDestroyView();
        this.clearViewCache();
    }

    public TripsFragment() {
        super(2);
        // Kotlin function wrapper for the observer. invoke unboxes the Number and forwards it, and
        // a negative count throws IllegalArgumentException instead of reaching setButtonsEnabled.
        final class SelectionCountCallback extends Lambda implements Function1 {
            SelectionCountCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object count) {
                this.selectionCountChanged(((Number) count).intValue());
                return Unit.INSTANCE;
            }

            public final void selectionCountChanged(int selectionCount) {
                if (selectionCount >= 0) {
                    TripsFragment.this.setButtonsEnabled(selectionCount);
                } else {
                    throw new IllegalArgumentException("Selection count should be >=0");
                }
            }
        }

        // The observer exists before any view does, so onCreateView can register it straight away.
        this.stateObserver = new NonNegativeIntObserver((Function1) new SelectionCountCallback());
    }
}
