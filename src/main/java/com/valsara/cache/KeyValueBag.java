/*
 * A string-keyed value store backed by a TreeMap, so toString lists entries in key order. Each put
 * returns this for chaining. get casts the stored value to whatever type the caller expects.
 */
package com.valsara.cache;

import java.util.Map;
import java.util.TreeMap;

abstract class KeyValueBag {
    private final Map<String, Object> values;

    public KeyValueBag() {
        // A TreeMap with natural ordering rejects a null key with a NullPointerException.
        values = new TreeMap<>();
    }

    public <T> T get(String name) {
        // The cast is unchecked, so a wrong type fails at the caller's assignment, not here.
        return (T) values.get(name);
    }

    /**
     * The double is stored boxed as Double and a float as Float, which matters for the exact class
     * checks in ReflectiveDispatcher.matchesType.
     */
    KeyValueBag put(String name, double value) {
        values.put(name, value);
        return this;
    }
    
    KeyValueBag put(String name, float value) {
        values.put(name, value);
        return this;
    }
    
    
    KeyValueBag put(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /**
     * This override returns a string representation of the map as a list of { key: value }
     */
    public String toString() {
        StringBuilder buf = new StringBuilder("[ ");
        // For keys "a" and "b" the output is [ { a: "1.0" }, { b: "x" } ].
        boolean needSeparator = false;
        for (String key : values.keySet()) {
            if (needSeparator) {
                buf.append(", ");
            } else {
                needSeparator = true;
            }
            buf.append("{ ");
            buf.append(key);
            buf.append(": \"");
            buf.append(values.get(key));
            buf.append("\" }");
        }
        buf.append(" ]");
        return buf.toString();
    }
}
