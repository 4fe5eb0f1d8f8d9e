/*
 * Returns Collections.singleton of the given element, an immutable one-element set.
 */
package kotlin.a;

import java.util.Collections;
import java.util.Set;

import kotlin.jvm.a.m;

class ac {
    public static final <T> Set<T> a(T element) {
        Set<T> set = (Set<T>) Collections.singleton(element);
        m.a(set, "java.util.Collections.singleton(element)");
        return set;
    }
}
