/*
 * Adds the elements of an Iterable or an array to a collection and reports whether the collection
 * changed.
 */
package kotlin.a;

import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.a.m;

class o extends n {
    public static final <T> boolean a(Collection<? super T> collection, Iterable<? extends T> elements) {
        m.b(collection, "$this$addAll");
        m.b(elements, "elements");
        boolean changed;
        // Collections go through the bulk addAll; other iterables are walked one element at a
        // time.
        if (elements instanceof Collection) {
            changed = collection.addAll((Collection)elements);
        } else {
            changed = false;
            Iterator<? extends T> iterator = elements.iterator();

            while(true) {
                if (iterator.hasNext()) {
                    T element = iterator.next();
                    boolean added = collection.add(element);
                    // changed becomes true on the first successful add and stays true. Example:
                    // adding 1, 1 to an empty set returns true although the second add fails.
                    if (!added) {
                        continue;
                    }

                    changed = true;
                    continue;
                }

                // An empty iterable leaves changed false.
                return changed;
            }
        }

        return changed;
    }

    public static final <T> boolean a(Collection<? super T> collection, T[] elements) {
        m.b(collection, "$this$addAll");
        m.b(elements, "elements");
        // The array is passed through b.a before the bulk addAll.
        return collection.addAll(b.a(elements));
    }
}
