package com.norrifen.cache

import java.lang.ref.ReferenceQueue
import java.lang.ref.SoftReference
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Values are held through soft references, so the collector may drop them under memory pressure.
 * Keys must be non-null and Comparable for the TreeMap. Every operation holds the one lock.
 */
open class SoftRefValueMap<K: Comparable<K>, V> {
    private val map: MutableMap<K, SoftValue> = TreeMap()
    private val queue = ReferenceQueue<V>()
    private val lock = ReentrantLock()

    /**
     * Called by get on a miss while the lock is held. Returning null leaves nothing cached.
     */
    open fun load(key: K): V? {
        return null
    }

    /**
     * Removes entries whose values the collector has cleared. Each queued reference carries its
     * key for this.
     */
    private fun purgeCleared() {
        var current = queue.poll()
        while (current != null) {
            val sv = current as SoftRefValueMap<K, V>.SoftValue
            if (map[sv.getKey()] === sv) map.remove(sv.getKey())
            current = queue.poll()
        }
    }

    fun put(key: K, obj: V): V? {
        lock.withLock {
            purgeCleared()
            val nv = SoftValue(key, obj)
            val ov = map.put(key, nv)
            // Returns the previous value only if it was still reachable. A cleared one reads as
            // null.
            return ov?.get()
        }
    }
    fun clear() {
        lock.withLock {
            // Drains references already queued so a later purge does not remove keys reused after
            // the clear.
            var current = queue.poll()
            while (current != null) current = queue.poll()
            map.clear()
        }
    }

    operator fun get(key: K): V? {
        lock.withLock {
            purgeCleared()
            var result: V? = null
            // We get the current soft-value object:
            val ov = map[key]

            // We extract result:
            result = ov?.get()

            // first branch: We have not object:
            // maybe it was cleared in the line above:
            if (result == null) {
                // We try to load it:
                val obj: V? = load(key)
                // Second branch: We could not load it: We will return null (result variable will be null)
                if (obj != null) {
                    // Third branch: We loaded it: We create the new soft-value object:
                    val nv = SoftValue(key, obj)
                    //and set this new value:
                    map[key] = nv
                }
                // Then we assign this new object to the result, to be returned:
                result = obj
            } // end if
            return result
        }
    }

    /**
     * Copy in key order that skips cleared values, so it can be shorter than the map.
     */
    fun values(): ArrayList<V> {
        val vals: ArrayList<V> = ArrayList()
        lock.withLock {
            for (sv in map.values) {
                val rv = sv.get()
                if (rv != null) {
                    vals.add(rv)
                }
            }
            return vals
        }
    }

    operator fun set(key: K, obj: V) {
        lock.withLock {
            purgeCleared(); val nv = SoftValue(key, obj)
            val ov = map.put(key, nv)
            ov?.get()
        }
    }

    fun remove(key: K): V? {
        lock.withLock {
            purgeCleared()
            val ov = map.remove(key)
            return ov?.get()

        }
    }

    fun putIfAbsent(key: K, obj: V): V {
        var result: V
        lock.withLock {
            purgeCleared()
            val ov = map[key]
            // A cleared entry counts as absent and is replaced. Returns obj when it was stored.
            result = (ov?.get() ?: let {
                map[key] = SoftValue(key, obj)
                obj
            })
            return result
        }
    }
    /**
     * The Key is needed when removing entries after the $referent has been finalized
     */
    private inner class SoftValue(private val key: K, value: V) : SoftReference<V>(value, queue) {
        fun getKey(): K {
            return key
        }
    }

}
