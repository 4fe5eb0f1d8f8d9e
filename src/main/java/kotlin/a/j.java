/*
 * Builds ArrayLists from varargs, returns t.a as the empty list, and hands read-only lists of size
 * 0 or 1 to h's factories. b() throws an ArithmeticException reporting index overflow.
 */
package kotlin.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.a.m;

class j extends i {
    public static final <T> ArrayList<T> a(T... elements) {
        m.b(elements, "elements");
        // An empty array gets a plain new ArrayList. Otherwise new a(elements, true) is passed to
        // ArrayList's collection constructor, which copies the elements into the list.
        return elements.length == 0 ? new ArrayList() : new ArrayList((Collection)(new a(elements, true)));
    }

    public static final void b() throws Throwable {
        throw (Throwable)(new ArithmeticException("Index overflow has happened."));
    }

    public static final <T> List<T> a() {
        return (List) t.a;
    }

    // Replaces empty and single-element lists with their shared compact forms
    public static final <T> List<T> a(List<? extends T> list) {
        m.b(list, "$this$optimizeReadOnlyList");
        int size = list.size();
        // Example: a three-element list matches no case and comes back as the same object; size 1
        // reads its element at index 0.
        switch (size) {
            case 0:
                list = h.a();
                break;
            case 1:
                list = h.a(list.get(0));
                break;
        }

        return (List<T>) list;
    }
}
