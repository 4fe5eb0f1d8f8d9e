/*
 * Builds single-element lists and turns typed arrays into Object arrays.
 */
package kotlin.a;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.a.m;

class i {
    public static final <T> List<T> a(T element) {
        List<T> list = (List<T>) Collections.singletonList(element);
        m.a(list, "java.util.Collections.singletonList(element)");
        return list;
    }

    public static final <T> Object[] a(T[] array, boolean copy) {
        m.b(array, "$this$copyToArrayOfAny");
        // When copy is false the array is always copied into a fresh Object[] of the same length,
        // and when copy is true the outcome depends on the class test. Example: a String[] of
        // length 3 with copy false yields a new Object[] of length 3.
        if (!copy || !m.a(array.getClass(), Object[].class)) {
            Object[] copied = Arrays.copyOf(array, array.length, Object[].class);
            m.a(copied, "java.util.Arrays.copyOf(\u2026 Array<Any?>::class.java)");
            array = (T[]) copied;
        }

        return (Object[]) array;
    }
}
