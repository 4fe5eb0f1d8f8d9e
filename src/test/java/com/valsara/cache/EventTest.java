/*
 * Tests the Event bus. An object registered under an event name has each of its methods whose
 * MethodInfo names include that event invoked by fire. The values in EventParams are matched to
 * the method's parameters by their LabeledParam labels. fire returns false when a handler returns
 * false.
 */
package com.valsara.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valsara.annotations.LabeledParam;
import com.valsara.annotations.MethodInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventTest {
    public static class Subscriber {
        final List<String> seen = new ArrayList<>();

        @MethodInfo(names = {"TestTripRenamed"})
        public void onRenamed(@LabeledParam("name") String name, @LabeledParam("distance") double distance) {
            seen.add(name + "@" + distance);
        }

        @MethodInfo(names = {"TestStop"})
        public boolean onStop(@LabeledParam("allow") boolean allow) {
            seen.add("stop " + allow);
            return allow;
        }
    }

    @Test
    public void firedEventReachesTheMethodSubscribedByNameWithItsLabelledValues() {
        Subscriber subscriber = new Subscriber();
        Event.register("TestTripRenamed", subscriber);
        assertTrue(Event.fire("TestTripRenamed", new EventParams().add("name", "Lake").add("distance", 2.5f)));
        // a required value that is missing skips the method
        Event.fire("TestTripRenamed", new EventParams().add("name", "Hill"));
        assertEquals(List.of("Lake@2.5"), subscriber.seen);

        // Unregistering with null as the second argument removes the subscriber, so the "Sea" fire
        // adds nothing and the size stays 1.
        Event.unregister("TestTripRenamed", null, subscriber);
        Event.fire("TestTripRenamed", new EventParams().add("name", "Sea").add("distance", 1.0));
        assertEquals(1, subscriber.seen.size());
    }

    @Test
    public void aHandlerReturningFalseStopsTheEvent() {
        Subscriber subscriber = new Subscriber();
        Event.register("TestStop", subscriber);
        // onStop returns allow, and fire's result follows it: true, then false. seen records both
        // calls, so the handler runs either way.
        assertTrue(Event.fire("TestStop", new EventParams().add("allow", true)));
        assertFalse(Event.fire("TestStop", new EventParams().add("allow", false)));
        assertEquals(List.of("stop true", "stop false"), subscriber.seen);
    }
}
