/*
 * Pairs an event handler with an optional context for one registration. A ReflectiveDispatcher is
 * held strongly, since it already holds its own target weakly. Any other handler is held weakly,
 * so getHandler can return null once it is collected, and Event.dispatchTo then skips it. The
 * context is always held weakly, and getContext returns null when none was given or it was
 * collected.
 */
package com.valsara.cache;

import java.lang.ref.WeakReference;

final class EventAction {
    private final Class<?> actionClass;
    private final WeakReference<EventHandler> handlerRef;
    private final ReflectiveDispatcher dispatcher;
    private final WeakReference<EventContext> contextRef;

    EventAction(EventHandler handler, EventContext context) {
        if (handler instanceof ReflectiveDispatcher) {
            // actionClass is kept only for weakly held handlers, so toString can still name the
            // class after the handler is gone.
            actionClass = null;
            handlerRef = null;
            dispatcher = (ReflectiveDispatcher) handler;
        } else {
            actionClass = handler.getClass();
            handlerRef = new WeakReference<>(handler);
            dispatcher = null;
        }
        if (context == null) {
            contextRef = null;
        } else {
            contextRef = new WeakReference<>(context);
        }
    }

    EventHandler getHandler() {
        // A null handlerRef marks the dispatcher case, which never returns null.
        return handlerRef == null ? dispatcher : handlerRef.get();
    }

    EventContext getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("EventActionBean [");
        if (handlerRef != null) {
            buf.append("action=");
            buf.append(actionClass);
        }
        if (dispatcher != null) {
            buf.append(dispatcher);
        }
        if (contextRef != null) {
            buf.append(", ");
            EventContext context = contextRef.get();
            if (context == null) {
                buf.append("!! Context has been garbaged !!");
            } else {
                buf.append("context=");
                buf.append(context);
            }
        }
        buf.append("]");
        return buf.toString();
    }
}
