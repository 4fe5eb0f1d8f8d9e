/*
 * Builds the statistics tab: it inflates the layout, sets up ads through initAds, gets the
 * StatViewModel and wires it to a vertical list whose adapter observes that model. The adapter is
 * registered with this fragment as lifecycle owner, so onDestroyView removes its observers before
 * the view goes. A later onCreateView then builds a fresh adapter without leaving the old one
 * still being notified.
 */
package com.valsara.geotrack.activity.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsara.geotrack.R;
import com.norrifen.widget.EmptyRecyclerView;

import java.util.HashMap;

public final class StatFragment extends AdFragment {
    private HashMap viewCache8;
    private StatViewModel viewModel;
    private StatRecyclerViewAdapter adapter;

    public StatFragment() {
        super(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_stat, container, false);

        initAds(rootView);


        // Scoped to this fragment, so the same StatViewModel instance is returned when the view is
        // rebuilt.
        ViewModel provided = ViewModelProviders.of(this).get(StatViewModel.class);
        viewModel = (StatViewModel) provided;

        StatFragment statFragment = this;
        StatRecyclerViewAdapter statRecyclerViewAdapter = new StatRecyclerViewAdapter(statFragment, viewModel);

        adapter = statRecyclerViewAdapter;

        View recList = rootView.findViewById(R.id.itemList);

        EmptyRecyclerView recyclerView = (EmptyRecyclerView) recList;

        Context context = recyclerView.getContext();

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setEmptyView(rootView.findViewById(R.id.empty));
        StatRecyclerViewAdapter statRecyclerViewAdapter2 = adapter;

        recyclerView.setAdapter(statRecyclerViewAdapter2);

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Assumes onCreateView ran and set adapter. Unregistering first stops model changes from
        // reaching an adapter whose list is being torn down.
        StatRecyclerViewAdapter statRecyclerViewAdapter = adapter;
        statRecyclerViewAdapter.unregisterObservers();

        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        // The cache is cleared only when it has been created.
        HashMap hashMap = viewCache8;
        boolean cacheExists = hashMap != null;
        if (cacheExists) {
            hashMap.clear();
        }
    }

}
