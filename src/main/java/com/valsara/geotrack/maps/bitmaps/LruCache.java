/*
 * Keeps key-value pairs in a TreeMap index for lookup and in a doubly linked list ordered by use.
 * The entry last put or touched is at head, and the least recent is at tail. Adding a new key
 * links it at the head, then evicts from the tail while the index holds more than maxSize entries,
 * and passes each evicted pair to onInsert. The index and the list must hold the same nodes, so
 * every removal goes through remove, which drops the index entry before unlinking.
 */
package com.valsara.geotrack.maps.bitmaps;

import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LruCache<K extends Comparable<? super K>,V> {

    /**
     * Checked only after a new key is added. With zero or a negative value, each put evicts its
     * own new entry at once, because that node is both head and tail.
     */
    private int maxSize;

    public LruCache() {
        this(0x7FFF_FFFF);
    }

    public LruCache(final int maxSize) {
        this.maxSize = maxSize;
    }

    private Node<K,V> head = null;
    private Node<K,V> tail = null;

    @NotNull
    private final TreeMap<K,Node<K,V>> index = new TreeMap<>();

    public final void clear() {
        index.clear();
        tail = head = null;
    }

    // Hook called for each entry evicted by trimToSize().
    public void onInsert(@NotNull final K key, @NotNull final V value) {
    }

    public final boolean containsKey(
            @NotNull final K key) {
        return index.containsKey(key);
    }

    /**
     * Removes the head node, the entry last put or touched, and returns its value, or null when
     * the cache is empty.
     */
    public final V removeMostRecent() {
        @Nullable final K key;
        Node<K,V> head_ = head;
        return (
                head_!=null)
                ? remove((key = head_.getKey()))
                : null;
    }

    public final V remove(@NotNull final K key) {
        @NotNull final Node<K,V> node;
        {
            @Nullable final Node<K, V> node00 = index.remove(key);
            if (node00 == null)
                return null;
            node = node00;
        }
        unlink(node);
        return node.getValue();
    }

    public final void put(@NotNull final K key, @NotNull final V value) {
        // An existing key keeps its node and the index is untouched. Only the value changes and
        // the node moves to the head, so no trim is needed because the size did not grow.
        @Nullable final Node<K,V> node = index.get(key);
        if (node!=null) {
            // updating existing node
            node.setValue(value);
            moveToFront(node);
        } else {
            // adding new node
            @NotNull final Node<K,V> newNode = new Node<>(key, value);
            index.put(key, newNode);
            linkFirst(newNode);
            trimToSize();
        }
    }

    public final V removeLeastRecent() {
        @Nullable final K key;
        Node<K,V> tail_ = tail;
        return (
                tail_!=null)
                ? remove((key = tail_.getKey()))
                : null;
    }

    /**
     * Marks an entry as just used without changing its value; an unknown key returns false and
     * changes nothing.
     */
    public final boolean touch(@NotNull final K key) {
        @Nullable final Node<K,V> node = index.get(key);
        if (node!=null) {
            // updating existing node
            moveToFront(node);
            return true;
        }
        return false;
    }

    private final void moveToFront(@NotNull final Node<K,V> node) {
        if (head==node)
            return;
        unlink(node);
        linkFirst(node);
    }

    private final void unlink(@NotNull final Node<K,V> node) {
        @Nullable final Node<K,V> prev = node.getPrev();
        @Nullable final Node<K,V> next = node.getNext();
        if (prev!=null)
            prev.setNext(next);
        if (next!=null)
            next.setPrev(prev);
        node.setPrev(null);
        node.setNext(null);
        if (head==node)
            head = next;
        if (tail==node)
            tail = prev;
    }

    private final void linkFirst(@NotNull final Node<K,V> node) {
        // The node's prev is not reset here, so it must be a fresh node or one that unlink has
        // just cleared.
        node.setNext(head);
        if (head!=null)
            head.setPrev(node);
        head = node;
        if (tail==null)
            tail = head;
    }

    private final void trimToSize() {
        // Example with maxSize 2 holding A at the tail and B: putting C makes the size 3, so A is
        // removed and handed to onInsert, leaving B and C.
        while (index.size()>maxSize) {
            @Nullable final Node<K,V> tail_ = tail;
            if (tail_==null)
                break;
            remove(tail_.getKey());
            // Key and value are read from the node held in tail_, which is still readable after
            // remove unlinked it.
            onInsert(tail_.getKey(), tail_.getValue());
        }
    }

    private static final class Node<K,V> {

        public Node(@NotNull final K key, @NotNull final V value) {
            this.key = key;
            this.value = value;
        }

        @Nullable
        private Node<K,V> prev;

        @Nullable
        public final Node<K,V> getPrev() {
            return prev;
        }

        public final void setPrev(@Nullable final Node<K,V> prev) {
            this.prev = prev;
        }

        @NotNull
        private V value;

        public final void setValue(@NotNull final V v) {
            value = v;
        }

        @Nullable
        private Node<K,V> next;

        @Nullable
        public final Node<K,V> getNext() {
            return next;
        }

        public final void setNext(@Nullable final Node<K,V> next) {
            this.next = next;
        }

        @NotNull
        private final K key;

        @NotNull
        public final K getKey() {
            return key;
        }

        @NotNull
        public final V getValue() {
            return value;
        }
    }

}
