package com.valsara.cache;

/**
 * Defines what to do when an event is fired.
 */
public interface EventHandler {
    /**
     * Handle the event, i.e do what you have to do for this event.
     *
     * @param event               the event descriptor
     * @param eventSourceInstance the object that fired the event, may be null
     * @param eventContext        context registered together with the event handler. May be null.
     * @param params              specialized per-event parameters, passed by caller. May be null.
     *
     * @return false to stop the handlers iteration.
     */
    boolean handle(Event event, Object eventSourceInstance, EventContext eventContext, EventParams params);
}
