/*
 * Keeps weakly held timestamped objects in a map sorted by key, and subclasses decide through
 * createEntry how each object is wrapped and registered. Each public method first starts cleanUp,
 * which drains collected references from referenceQueue in a background coroutine and removes
 * their entries. Reads take the read lock. Writes release any read holds the calling thread has,
 * take the write lock, and restore those holds before releasing it.
 */
package com.valsara.geotrack.trip.cache

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.ref.ReferenceQueue
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Entries map a Long key to a CachedObject; put and getOrPut key by rec.timestamp. Entries whose
 * objects were collected stay until cleanUp drains referenceQueue.
 */
abstract class LongKeyObjectCache<O : Timestamped> {
    /**
     * cleanUp casts each queued reference to this type, so the wrappers made by createEntry must
     * be the very references registered with referenceQueue.
     */
    interface CachedObject<O> {
        val key : Long
        fun get(): O?
    }
    private val lock : ReentrantReadWriteLock = ReentrantReadWriteLock()
    val referenceQueue : ReferenceQueue<O> = ReferenceQueue()
    val entries : TreeMap<Long, CachedObject<O>> = TreeMap<Long, CachedObject<O>>()
    private val cleaning : AtomicBoolean = AtomicBoolean(false)

    // Drops the entries whose objects were collected; runs in the background, one pass at a time
    private fun cleanUp() {
        GlobalScope.launch {
            // The flag lets only one drain loop run at a time; a call that comes while one is
            // running returns at once.
            if (cleaning.getAndSet(true)) {
                return@launch
            }
            while (true) {
                val next = referenceQueue.poll() ?: break
                val readLock = lock.readLock()
                // ReentrantReadWriteLock cannot upgrade a held read lock, so trying would block
                // forever. The thread's read holds are released first, except when it already
                // holds the write lock, which it may simply take again.
                val holdCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
                repeat(holdCount) { readLock.unlock() }
                lock.writeLock().lock()
                try {
                    val ref = next as CachedObject<*>
                    // Removes the entry only if it is still this exact wrapper, so a newer object
                    // stored under the same key is kept.
                    if (entries[ref.key] === ref) entries.remove(ref.key)
                } finally {
                    // Taking the read holds back before releasing the write lock is a downgrade
                    // the lock allows, so no writer can get in between.
                    repeat(holdCount) { readLock.lock() }
                    lock.writeLock().unlock()
                }
            }
            cleaning.set(false)
        }
    }

    public fun getByKey(key: Long): O? {
        cleanUp()
        lock.readLock().lock()
        try {
            // Gives null both when the key is absent and when the object was collected but its
            // entry is not yet cleaned.
            return entries[key]?.get()
        } finally {
            lock.readLock().unlock()
        }
    }

    abstract fun createEntry(rec: O) : CachedObject<O>

    public fun removeByKey(key: Long): O? {
        cleanUp()
        val readLock = lock.readLock()
        val holdCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(holdCount) { readLock.unlock() }
        lock.writeLock().lock()
        try {
           return entries.remove(key)?.get()
        } finally {
            repeat(holdCount) { readLock.lock() }
            lock.writeLock().unlock()
        }
    }

    public fun put(rec:O) {
        cleanUp()
        val readLock = lock.readLock()
        val holdCount =  if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(holdCount) { readLock.unlock() }
        lock.writeLock().lock()
        try {
            // Replaces any entry that already has the same timestamp.
            entries.put(rec.timestamp, createEntry(rec))
        } finally {
            repeat(holdCount) { readLock.lock() }
            lock.writeLock().unlock()
        }
    }

    public fun getOrPut(rec:O) : O {
        cleanUp()
        val readLock = lock.readLock()
        val holdCount =  if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(holdCount) { readLock.unlock() }
        lock.writeLock().lock()
        try {
            // An entry whose object was collected counts as missing, so it is overwritten with
            // rec, and rec is returned.
            val r = entries[rec.timestamp]?.get()
            if (r == null) {
                entries.put(rec.timestamp, createEntry(rec))
                return rec
            }
            return r
        } finally {
            repeat(holdCount) { readLock.lock() }
            lock.writeLock().unlock()
        }
    }
}
