package com.valsara.cache;

/**
 * Open bag of objects for specifing event context. Open bag
 * concept is not supported by Java, so here it is in the form of
 * a class that has {@link #add(String, Object)} method that returns
 * this so chained another call {@code add} can be called.
 */
public class EventContext extends KeyValueBag {
    /**
     * Add a parameter to the event context bag.
     *
     * @param key   the name of the context parameter/member
     * @param value the object that is the context's parameter/member
     * @return this
     */
    public EventContext add(String key, double value) {
        // Must call super.put. A plain put would go through the override below back into add and
        // recurse forever.
        return (EventContext) super.put(key, value);
    }

    /**
     * Add a parameter to the event context bag.
     *
     * @param key   the name of the context parameter/member
     * @param value the object that is the context's parameter/member
     * @return this
     */
    public EventContext add(String key, float value) {
        // An int or long argument lands here by primitive widening, before boxing is tried, so
        // add("n", 3) stores the Float 3.0.
        return (EventContext) super.put(key, value);
    }

    /**
     * Add a parameter to the event context bag.
     *
     * @param key   the name of the context parameter/member
     * @param value the object that is the context's parameter/member
     * @return this
     */
    public EventContext add(String key, Object value) {
        return (EventContext) super.put(key, value);
    }

    @Override
    public KeyValueBag put(String key, double value) {
        // Makes the package-private put public and routes it through add, so both names fill the
        // same map and return this bag.
        return add(key, value);
    }

    @Override
    public KeyValueBag put(String key, float value) {
        return add(key, value);
    }

    @Override
    public KeyValueBag put(String key, Object value) {
        return add(key, value);
    }
}
