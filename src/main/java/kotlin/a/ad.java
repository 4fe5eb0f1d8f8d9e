/*
 * a(Set) hands read-only sets of size 0 or 1 to ab's factories and returns larger sets unchanged;
 * a() returns u.a as a Set.
 */
package kotlin.a;

import java.util.Set;

import kotlin.jvm.a.m;

class ad extends ac {
    public static final <T> Set<T> a() {
        return (Set) u.a;
    }

    // Replaces empty and single-element sets with their shared compact forms
    public static final <T> Set<T> a(Set<? extends T> set) {
        m.b(set, "$this$optimizeReadOnlySet");
        int size = set.size();
        switch (size) {
            case 0:
                set = ab.a();
                break;
            case 1:
                // Sets have no index, so the sole element is read through the iterator.
                set = ab.a(set.iterator().next());
                break;
        }

        return (Set<T>) set;
    }
}
