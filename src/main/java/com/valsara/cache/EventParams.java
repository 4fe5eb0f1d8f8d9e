package com.valsara.cache;

/**
 * Open bag of objects for specifing event parameters. Open bag
 * concept is not supported by Java, so here it is in the form of
 * a class that has {@link #add(String, Object)} method that returns
 * this so chained another call {@code add} can be called.
 */
public class EventParams extends KeyValueBag {
    /**
     * Add a parameter to the event parameters bag.
     *
     * @param key   the name of the parameter/member
     * @param value the object that is the parameter/member
     * @return this
     */
    public EventParams add(String key, double value) {
        // Goes to super.put on purpose; calling put would hit the override below and loop back
        // here without end.
        return (EventParams) super.put(key, value);
    }

    /**
     * Add a parameter to the event parameters bag.
     *
     * @param key   the name of the parameter/member
     * @param value the object that is the parameter/member
     * @return this
     */
    public EventParams add(String key, float value) {
        // Int and long arguments are widened to float and stored as Float, so add("n", 3) keeps
        // 3.0f.
        return (EventParams) super.put(key, value);
    }

    /**
     * Add a parameter to the event parameters bag.
     *
     * @param key   the name of the parameter/member
     * @param value the object that is the parameter/member
     * @return this
     */
    public EventParams add(String key, Object value) {
        return (EventParams) super.put(key, value);
    }

    @Override
    public KeyValueBag put(String key, double value) {
        // Makes put public and sends it through add, so both spellings fill the same map.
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
