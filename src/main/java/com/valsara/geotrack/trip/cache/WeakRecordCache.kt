package com.valsara.geotrack.trip.cache

import java.lang.ref.WeakReference

/**
 * Keeps records only while someone else holds them; collected ones are dropped by cleanUp.
 */
class WeakRecordCache<O : Timestamped> : LongKeyObjectCache<O>() {
    private inner class Entry(rec: O) : WeakReference<O>(rec, referenceQueue), CachedObject<O> {
        override val key = rec.timestamp
        // null once the record was collected: the cache then reads the entry as absent
        override fun get(): O? = super.get()
    }

    override fun createEntry(rec: O): CachedObject<O> = Entry(rec)
}
