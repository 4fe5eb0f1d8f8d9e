package com.valsara.geotrack.activity;

import static com.valsara.geotrack.host.TripsHost.*;
import static org.junit.Assert.assertEquals;

import androidx.lifecycle.ViewModelProviders;

import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.activity.ads.MapFragment;
import com.valsara.geotrack.activity.ads.TripsFragment;
import com.valsara.geotrack.maps.MapViewModel;
import com.valsara.geotrack.trip.beans.TripRecord;
import com.valsara.geotrack.trip.beans.TripWaypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A trip hidden from the trips tab takes its favourite waypoints off the map's count. Its own class
 * (its own process, see README): the trip database lives as long as the process and TripsTabTest
 * counts the rows it holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripsTabHideTest {
    @Test
    public void hidingATripTakesItsFavouriteWaypointsOffTheCount() throws Exception {
        TripRecord trip = record("Walk", 47.0, 0, 3, 3);
        for (long id : trips().getWaypointsOfTrip(trip.getTimestamp())) {
            TripWaypoint waypoint = trips().getWaypoint(id);
            waypoint.setFavorite(true);
            trips().updateWaypoint(waypoint);
        }
        MainActivity main = startMain();
        MapViewModel map = ViewModelProviders.of(tab(main, MapFragment.class)).get(MapViewModel.class);
        AdHostActivity.idleUntil(() -> map.getWaypointCounter().getCurrent() == 2);

        // a tap on its row hides the trip from the map
        row(list(tab(main, TripsFragment.class)), "Walk").performClick();
        AdHostActivity.idleUntil(() -> map.getTripMap(trip.getTimestamp()) == null);
        assertEquals(0, (int) map.getWaypointCounter().getCurrent());
    }
}
