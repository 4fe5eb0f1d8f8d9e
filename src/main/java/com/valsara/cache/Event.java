package com.valsara.cache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Events come from ListenerRegistry by name through of(). equals is identity, so handler matching
 * and listener lookup rely on getting the same instance for a name. hashCode uses the name, which
 * stays consistent with identity equality.
 */
public final class Event implements Comparable {
    private final String name;

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    Event(String name) {
        this.name = name;
    }

    /**
     * Get the Event instance related to some string name.
     *
     * @param name the name of the event
     * @return the Event instance
     */
    public static Event of(String name) {
        return ListenerRegistry.intern(name);
    }

    /**
     * Subscribes the event handling methods of the target to the event with the given name,
     * without source or context.
     *
     * @param name   the name of the event
     * @param target the target (or subscriber) object
     */
    public static void register(String name, Object target) {
        of(name).post(null, target, null);
    }

    /**
     * Unregister a subscription to the Event related to the name parameter.
     *
     * @param target  the target (or subscriber) to unregister from this event.
     * @param name    the Event name to remove the subscription
     * @param subject an optional object that is the subject of the unregistration
     */
    public static void unregister(String name, Object subject, Object target) {
        of(name).unregister(subject, target);
    }

    /**
     * Runs the listeners registered for subject, in order. A null actions array means there are
     * none and counts as allowed. A handler returning false stops the rest. Exceptions are printed
     * and skipped, so one failing handler never blocks the others.
     */
    private boolean dispatchTo(Object subject, Object eventSourceInstance, EventParams params) {
        EventAction[] actions = ListenerRegistry.listenersFor(this, subject);
        if (actions == null) return true;
        for (EventAction action : actions) {
            try {
                EventHandler handler = action.getHandler();
                // A null handler has been garbage collected and is skipped.
                if (handler != null) {
                    boolean result = handler.handle(this, eventSourceInstance, action.getContext(), params);
                    if (!result) return false;
                }
            } catch (Throwable t) {
                System.out.println(">>>>>>>> Error processing event " + name + (eventSourceInstance == null ? " without source" : (
                        " on " + eventSourceInstance + " object")) + ".\nThe following error has been ignored:\n" + t);
            }
        }
        return true;
    }

    /**
     * Fires the event with the given name without source.
     *
     * @param eventName the name of the event to fire
     * @param params    the event parameters, may be null
     * @return false if one handler has stopped the event, else true
     */
    public static boolean fire(String eventName, EventParams params) {
        return of(eventName).fire((Object) null, params);
    }

    /**
     * Orders by name only.
     */
    public final int compareByName(Event another) {
        return name.compareTo(another.name);
    }

    /**
     * Unregister a subscription to this Event.
     *
     * @param target  the target (or subscriber) to unregister from this event.
     * @param subject an optional object that is the subject of the unregistration
     */
    public final void unregister(Object subject, Object target) {
        ListenerRegistry.removeListeners(this, subject, target);
    }

    /**
     * Subscribes the event handling methods of the passed target (or subscriber object)
     * to this event. A message is printed when the target has no compatible method.
     *
     * @param eventSourceInstance the source object of the subscription, may be null
     * @param target              the target object instance
     * @param context             the context that is passed to the handler when invoking all event handling
     *                            methods
     */
    public final void post(Object eventSourceInstance, Object target, EventContext context) {
        ReflectiveDispatcher dispatcher = new ReflectiveDispatcher(this, eventSourceInstance, target);
        // Only a warning: the dispatcher is registered even with no matching methods, and it then
        // handles nothing.
        if (!dispatcher.hasHandlers()) {
            System.out.println("No Compatible method found to process Event " + name + (eventSourceInstance == null ? "" : (" on source " +
                    eventSourceInstance.getClass() + ".")));
        }
        ListenerRegistry.addListener(this, eventSourceInstance, dispatcher, context);
    }

    /**
     * Fire this event, first to the listeners of the given source, then to the listeners
     * registered without source.
     *
     * @param eventSourceInstance the source object that fired the event
     * @param params              the event parameters, may be null
     * @return true if all targeted methods have allowed the event fire to continue beyond this,
     * or all returned true or void (not null), else false if one have returned false.
     */
    public final boolean fire(Object eventSourceInstance, EventParams params) {
        // With no source, only the sourceless listeners run. Otherwise the source's own listeners
        // run first, and a false from them keeps the sourceless listeners from running.
        if (eventSourceInstance == null)
            return dispatchTo(null, null, params);
        else {
            boolean result = dispatchTo(eventSourceInstance, eventSourceInstance, params);
            if (!result)
                return false;
            return dispatchTo(null, eventSourceInstance, params);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException when another is not an Event.
        return compareByName((Event) another);
    }

    @Override
    public final boolean equals(Object another) {
        return this == another;
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return "Event '" + name + "'";
    }
}
