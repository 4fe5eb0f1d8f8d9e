/*
 * Checks the stats tab's card for a recorded trip: the figures computed from its fixes, the speed,
 * altitude and steps graphs, the toggle that switches a graph's x axis from distance to time, and
 * the full-screen graph that a long press opens. The plotted helpers turn a graph's data sets into
 * strings of x:y points, so whole graphs compare as text.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.host.TripsHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.R;
import com.valsara.geotrack.activity.ads.StatFragment;
import com.valsara.geotrack.activity.widget.GeoTrackGraph;
import com.valsara.geotrack.trip.beans.TripRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stats tab: one card per selected trip with the figures its fixes give, and its graphs. */
@RunWith(RobolectricTestRunner.class)
public class StatsTabTest {
    /** The graph's points as "x:y" per data set, x to 2 decimals. */
    private static List<List<String>> plotted(GeoTrackGraph graph) {
        List<List<String>> sets = new ArrayList<>();
        for (LineDataSet set : graph.getData().getDataSets()) {
            List<String> points = new ArrayList<>();
            // x gets two decimals and y one, so 111 m shows as 0.11 km and 20 s as 20000.00 ms;
            // String.format uses the default locale.
            for (Entry e : set.getValues()) points.add(String.format("%.2f:%.1f", e.getX(), e.getY()));
            sets.add(points);
        }
        return sets;
    }

    private static String plotted(View card, int id) {
        return plotted((GeoTrackGraph) card.findViewById(id)).toString();
    }

    private static String description(View card, int id) {
        return ((GeoTrackGraph) card.findViewById(id)).getDescription().getText();
    }

    @Test
    public void cardShowsTheFiguresOfTheFixesAndTheAxisToggleRedraws() throws Exception {
        // fixes 0.001 degree (111 m) apart: 20 s (20 km/h), then 40 s (10 km/h); altitudes 400 410 420 | 430 400 410
        TripRecord walk = record("Walk", 47.0, 40, 3, 3);
        // The second trip is marked not pending and stored again, and the assertion below expects
        // just one card, for Walk.
        TripRecord hidden = record("Hidden", 46.0, 0, 2);
        hidden.setPending(false);
        trips().updateTrip(hidden);
        MainActivity main = startMain();
        StatFragment tab = tab(main, StatFragment.class);
        // The card is filled asynchronously; an empty max speed means its figures have not arrived
        // yet.
        AdHostActivity.idleUntil(() -> !text(list(tab).getChildAt(0), R.id.maxSpeed).isEmpty());
        RecyclerView list = list(tab);
        assertEquals(1, list.getChildCount());
        View card = list.getChildAt(0);
        assertEquals("Walk", text(card, R.id.tripName));
        assertEquals("0.56", text(card, R.id.tripLength));
        assertEquals("0:03:10", text(card, R.id.tripDuration));
        // From the comment above, 111 m in 20 s is 20 km/h and in 40 s 10 km/h; the four intervals
        // average (20+20+10+10)/4 = 15.0.
        assertEquals("20.0", text(card, R.id.maxSpeed));
        assertEquals("15.0", text(card, R.id.averageSpeed));
        assertEquals("430", text(card, R.id.maxAlt));
        assertEquals("400", text(card, R.id.minAlt));
        // Climb adds 400→410→420 and 400→410 for 30, without the 420→430 step between segments;
        // descent is the 430→400 drop.
        assertEquals("30", text(card, R.id.climb));
        assertEquals("30", text(card, R.id.descent));
        assertEquals("80", text(card, R.id.steps));
        assertEquals(View.VISIBLE, card.findViewById(R.id.stepsLayout).getVisibility());

        // distance on the x axis (km within the segments), then time (ms from the first fix)
        assertEquals("Distance (km)", description(card, R.id.speedGraph));
        // Each speed point sits at the distance reached at the end of its interval, and the second
        // segment continues from 0.22 km, adding nothing for the gap between segments.
        assertEquals("[[0.11:20.0, 0.22:20.0], [0.33:10.0, 0.44:10.0]]", plotted(card, R.id.speedGraph));
        assertEquals("[[0.00:400.0, 0.11:410.0, 0.22:420.0], [0.22:430.0, 0.33:400.0, 0.44:410.0]]", plotted(card, R.id.altitudeGraph));
        assertEquals("[[60000.00:40.0], [180000.00:40.0]]", plotted(card, R.id.stepsGraph));
        // The axis toggle redraws the graph against time, in milliseconds from the first fix.
        card.findViewById(R.id.speedGraphAxis).performClick();
        assertEquals("Duration", description(card, R.id.speedGraph));
        assertEquals("[[20000.00:20.0, 40000.00:20.0], [100000.00:10.0, 140000.00:10.0]]", plotted(card, R.id.speedGraph));
        card.findViewById(R.id.altitudeGraphAxis).performClick();
        assertEquals("[[0.00:400.0, 20000.00:410.0, 40000.00:420.0], [60000.00:430.0, 100000.00:400.0, 140000.00:410.0]]",
                plotted(card, R.id.altitudeGraph));

        // a long press opens the graph full screen, as shown
        card.findViewById(R.id.speedGraph).performLongClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullGraphActivity.class.getName(), full.getComponent().getClassName());
        FullGraphActivity graph = Robolectric.buildActivity(FullGraphActivity.class, full).setup().get();
        assertEquals("Speed (km/h)", graph.getTitle().toString());
        GeoTrackGraph shown = (GeoTrackGraph) ((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
        // The full-screen graph must plot the same points as the card's graph, including the time
        // axis chosen with the toggle.
        assertEquals(plotted(card, R.id.speedGraph), plotted(shown).toString());
    }
}
