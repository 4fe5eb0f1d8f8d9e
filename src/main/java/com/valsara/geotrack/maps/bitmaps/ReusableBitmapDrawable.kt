/*
 * Recycles the pixel memory of mutable bitmaps once the drawables that showed them have been
 * garbage collected. Each drawable built on a mutable bitmap registers a weak reference tied to a
 * shared reference queue, and its bitmap is held strongly in an id-keyed index. Whenever another
 * such drawable is constructed, the queue is drained: collected drawables lose their entries, and
 * their bitmaps move into a soft-referenced cache. createReuseOptions then hands a fitting cached
 * bitmap to BitmapFactory as inBitmap and removes it from the cache, so each cached bitmap is
 * handed out once.
 */
package com.valsara.geotrack.maps.bitmaps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import java.lang.ref.ReferenceQueue
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

open class ReusableBitmapDrawable(
      context: Context,
      bitmap: Bitmap
) : BitmapDrawable(context.resources, bitmap) {
      init {
            // Immutable bitmaps are never tracked, since they cannot be decoded into again. The
            // new reference registers itself, so the constructed object is not kept here.
            if (bitmap.isMutable) {
                  WeakActiveReference(this)
            }
      }

      companion object {
            private val idCounter = AtomicInteger()
            /**
             * Holds each live WeakActiveReference strongly; without this, the reference objects
             * could be collected themselves and would never reach cleanupQueue.
             */
            private val activeDrawables = java.util
                .Collections
                .synchronizedMap(TreeMap<Int, WeakActiveReference>())
            private val cleanupQueue = ReferenceQueue<ReusableBitmapDrawable>()
            /**
             * These strong references keep each tracked bitmap alive after its drawable is gone,
             * until a drain moves it into bitmapCache.
             */
            private val bitmapIndex = java.util.Collections.synchronizedMap(TreeMap<Int, Bitmap>())
            private val bitmapCache = java.util
                .Collections
                .synchronizedSet(HashSet<SoftReference<Bitmap>>())
            private val cleaning = AtomicBoolean(false)

            // Moves the bitmaps of collected drawables into the reuse cache.
            private fun drainReferenceQueue() {
                  // If a drain is already running, other callers return at once; entries they
                  // would have taken wait for the next registration.
                  if (cleaning.getAndSet(true)) {
                        return
                  }
                  while (true) {
                        val reference = cleanupQueue.poll() ?: break
                        val id = (reference as WeakActiveReference).drawableId
                        activeDrawables.remove(id)
                        val bitmap = bitmapIndex.remove(id)
                        if (bitmap != null && bitmap.isMutable) {
                              bitmapCache.add(SoftReference(bitmap))
                        }
                  }
                  cleaning.set(false)
            }

            private fun bytesPerPixel(config: Bitmap.Config): Int {
                  return when (config) {
                        Bitmap.Config.ARGB_8888 -> 4
                        Bitmap.Config.RGB_565,
                        Bitmap.Config.ARGB_4444 -> 2
                        Bitmap.Config.ALPHA_8 -> 1
                  else -> 1
                  }
            }

            // Takes a cached mutable bitmap large enough for the requested size, dropping stale entries.
            private fun findReusableBitmap(width: Int, height: Int): Bitmap? {
                  if (bitmapCache.isEmpty()) {
                        return null
                  }
                  synchronized(bitmapCache) {
                        val iterator = bitmapCache.iterator()
                        while (iterator.hasNext()) {
                              val candidate = iterator.next().get()
                              if (candidate == null) {
                                    iterator.remove()
                              } else if (candidate.isMutable) {
                                    val pixels = width * height
                                    val bytes = bytesPerPixel(candidate.config)
                                    // For example, a 256x256 request checked against an ARGB_8888
                                    // candidate needs 65536 * 4 = 262144 bytes, so the candidate
                                    // is taken only if its allocation is at least that large.
                                    if (pixels * bytes <= candidate.allocationByteCount) {
                                          iterator.remove()
                                          return candidate
                                    }
                              } else {
                                    iterator.remove()
                              }
                        }
                  }
                  return null
            }

            fun createReuseOptions(width: Int, height: Int): BitmapFactory.Options {
                  val options = BitmapFactory.Options()
                  options.inMutable = true
                  findReusableBitmap(width, height)?.let {
                        options.inBitmap = it
                  }
                  return options
            }

            private class WeakActiveReference(ref: ReusableBitmapDrawable) : WeakReference<ReusableBitmapDrawable>(ref, cleanupQueue) {
                  /**
                   * Ids start at 1 and key both activeDrawables and bitmapIndex for the same
                   * drawable.
                   */
                  val drawableId: Int = idCounter.incrementAndGet()

                  init {
                        activeDrawables[drawableId] = this
                        bitmapIndex[drawableId] = ref.bitmap
                        drainReferenceQueue()
                  }
            }
      }
}
