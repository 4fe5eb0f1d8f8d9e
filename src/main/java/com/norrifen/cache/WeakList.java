/*
 * Keeps a list of items through references built by the subclass's createReference, guarded by one
 * reentrant lock. Iteration copies the items still reachable into a fresh list and drops cleared
 * references, so forEachItem and for-each loops see a snapshot. Adding, removing and iterating
 * each take the lock.
 */
package com.norrifen.cache;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class WeakList<E> implements Iterable<E>, kotlin.jvm.internal.markers.KMappedMarker {
    private final ArrayList<Reference<E>> items = new ArrayList();
    private final ReentrantLock lock = new ReentrantLock();
    private final int initialSize;

    /**
     * Subclasses choose how strongly each item is held; the list stores only what this returns.
     */
    public abstract Reference<E> createReference(E item);

    public WeakList() {
        Lock lock0 = (Lock) this.lock;
        lock0.lock();
        int size;
        try {
            size = this.items.size();
        } finally {
            lock0.unlock();
        }
        this.initialSize = size;
    }

    /**
     * The action runs with the lock held; since the lock is reentrant, an action calling add or
     * remove on this list from the same thread does not deadlock, and the snapshot shields the
     * loop from those changes.
     */
    public final void forEachItem(Function1<? super E, Unit> action) {
        Lock lock0 = (Lock) this.lock;
        lock0.lock();
        try {
            for (E e : this) {
                action.invoke(e);
            }
            Unit unit = Unit.INSTANCE;
        } finally {
            lock0.unlock();
        }
    }

    public final void add(E item) {
        Lock lock0 = (Lock) this.lock;
        lock0.lock();
        try {
            this.items.add(createReference(item));
        } finally {
            lock0.unlock();
        }
    }

    /**
     * Matches by identity, not equals, and removes only the first matching entry; returns false
     * when no entry matches.
     */
    public final boolean remove(E item) {
        Lock lock0 = (Lock) this.lock;
        lock0.lock();
        try {
            int index = 0;
            for (Reference weak : this.items) {
                if (weak.get() == item) {
                    this.items.remove(index);
                    return true;
                }
                index++;
            }
            Unit unit = Unit.INSTANCE;
        } finally {
            lock0.unlock();
        }
        return false;
    }

    // Iterates over a snapshot of live items, pruning cleared references
    @Override
    public Iterator<E> iterator() {
        ArrayList listCopy = new ArrayList(this.items.size());
        Lock lock0 = (Lock) this.lock;
        lock0.lock();
        try {
            Iterator it = this.items.iterator();
            while (it.hasNext()) {
                Object item = ((Reference) it.next()).get();
                if (item != null) {
                    listCopy.add(item);
                } else {
                    // A reference whose get returns null is removed here, so the stored list
                    // shrinks as items are collected.
                    it.remove();
                }
            }
            Unit unit = Unit.INSTANCE;
        } finally {
            lock0.unlock();
        }
        Iterator iterator = listCopy.iterator();
        return iterator;
    }
}
