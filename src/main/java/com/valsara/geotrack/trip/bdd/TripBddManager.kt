/*
 * Stores trips and their waypoints in SQLite through Anko query helpers, with one record cache per
 * type so a repeated read of an id skips the database. Reads check the cache first, then query and
 * cache any row found. Writes copy record properties into columns, then compare a flag with its
 * last known value to decide whether to post a TripNotifier event on the main thread. Deleting a
 * trip removes its points one by one in the same transaction, and each point removal evicts its
 * cache entry and notifies. Waypoint inserts, updates and deletes lock on the waypoint cache, and
 * instances come from the companion object.
 */
package com.valsara.geotrack.trip.bdd

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.common.runDatabaseQuietly
import com.valsara.geotrack.trip.TripNotifier
import com.valsara.geotrack.trip.beans.TripRecord
import com.valsara.geotrack.trip.beans.TripWaypoint
import com.valsara.geotrack.trip.cache.WeakRecordCache
import com.norrifen.lazy.SingleArgLazy
import com.norrifen.threads.execInMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

class TripBddManager private constructor(context: Context) {

	private val helper = context.tripDatabase()
	/**
	 * getTrip reads and fills this cache, insertTrip adds to it and deleteTrip evicts from it, all
	 * keyed by record id.
	 */
	private val tripCache = WeakRecordCache<TripRecord>()
	private val waypointCache = WeakRecordCache<TripWaypoint>()

	fun countAllTrips(): Int {
		return helper.use {
			select("trips", "count(*)").exec {
				// The result of moveToFirst is ignored because count(*) without GROUP BY always
				// returns exactly one row.
				moveToFirst()
				getInt(0)
			}
		}
	}

	fun getTrip(id: Long): TripRecord? {
		tripCache.getByKey(id)?.let { return it }
		return helper.use {
			select("trips", "KEY", "NAME", "DATE_TIME", "DURATION", "RECORDING",
				"DISTANCE", "STEPS", "MIN_LAT", "MAX_LAT", "MIN_LNG", "MAX_LNG", "NB_POINTS", "SELECTED")
				.whereArgs("KEY = {tripId}", "tripId" to id)
				.exec {
					if(moveToFirst()) {
						// Indices follow the select list, and the column-to-property pairing here
						// must match insertTrip and updateTrip exactly. For example, index 7 is
						// MIN_LAT, which goes to latitude, and a NULL there becomes NaN.
						val rec = TripRecord(getLong(0)) // id
						rec.name = getString(1)
						rec.setTimestamp(getLong(2))
						rec.duration = getInt(3)
						rec.pointCount = getInt(4)
						rec.speed = getFloat(5)
						rec.calories = getInt(6)
						rec.latitude = if(isNull(7)) Float.NaN else getFloat(7)
						rec.longitude = if(isNull(8)) Float.NaN else getFloat(8)
						rec.altitude = if(isNull(9)) Float.NaN else getFloat(9)
						rec.accuracy = if(isNull(10)) Float.NaN else getFloat(10)
						rec.visits = getInt(11)
						rec.isPending = getInt(12) != 0
						// isEnabled holds the stored SELECTED state, so updateTrip can tell
						// whether isPending really changed before notifying.
						rec.isEnabled = rec.isPending
						rec
					}
					else null
				}
		}.let {
			// When no row matched, the elvis operator returns null from getTrip itself, so missing
			// ids are never cached.
			tripCache.getOrPut(it ?: return null)
		}
	}

	// Returns id list
	suspend fun getSelectedTripsAsync(tripId: Long): LongArray {
		// Runs on the Default dispatcher so a caller on the main thread does not block on the
		// query. The result lists the selected trips other than tripId.
		return withContext(Dispatchers.Default) {
			getSelectedTrips(tripId)
		}
	}

	suspend fun getAllTripIds(): LongArray {
		return withContext(Dispatchers.Default) {
			helper.use {
				// Newest trips come first. -1 is passed as the excluded id because a stored record
				// always has an id of 0 or more, so nothing is dropped.
				select("trips", "KEY")
					.orderBy("DATE_TIME", SqlOrderDirection.DESC)
					.exec { selectIdsExcept(this, -1) }
			}
		}
	}

	fun countGuideWaypointsAsync(onCount: (Int) -> Unit): Job {
		// The count is queried off the main thread and onCount runs on Main. The returned Job lets
		// the caller cancel before the callback fires.
		return GlobalScope.launch {
			val count = helper.use {
				select("points", "count(*)").whereArgs("GUIDE >0").exec {
					moveToFirst()
					getInt(0)
				}
			}
			withContext(Dispatchers.Main) {
				onCount(count)
			}
		}
	}

	fun insertTrip(rec: TripRecord) {
		// A negative id marks a record not yet stored. With assertions enabled a second insert
		// throws, and otherwise it is silently ignored.
		if(rec.id >= 0) {
			if(Assertions.isEnabled()) throw AssertionError("Record already inserted")
			return
		}
		rec.id = helper.use {
			val id = insert(
				"trips",
				"NAME" to rec.name,
				"DATE_TIME" to rec.timestamp2,
				"DURATION" to rec.duration,
				"RECORDING" to rec.pointCount,
				"DISTANCE" to rec.speed,
				"STEPS" to rec.calories,
				"MIN_LAT" to rec.latitude,
				"MAX_LAT" to rec.longitude,
				"MIN_LNG" to rec.altitude,
				"MAX_LNG" to rec.accuracy,
				"NB_POINTS" to rec.visits,
				"SELECTED" to if(rec.isPending) 1 else 0
			)
			return@use id
		}
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves the record
		// unsynced and uncached.
		if(rec.id < 0) return
		rec.isSynced = true
		tripCache.put(rec)
	}

	fun insertWaypoint(rec: TripWaypoint) {
		if(rec.id >= 0) {
			if(Assertions.isEnabled()) throw AssertionError("Record already inserted")
			return
		}
		// Inserts share this lock with updateWaypoint and deleteWaypoint, so writes to points from
		// different threads do not interleave.
		synchronized(waypointCache) {
			rec.id = helper.use {
				insert(
					"points",
					"TRIP" to rec.tripId,
					"DATE_TIME" to rec.time,
					"LAT" to rec.latitude,
					"LNG" to rec.longitude,
					"ALT" to rec.altitude,
					"NAME" to rec.name,
					"DESC" to rec.note,
					"GUIDE" to if(rec.isFavorite) 1 else 0,
					"WBACK" to if (rec.isCompleted) 1 else 0
				)
			}
		}
		if(rec.id < 0) return
		waypointCache.put(rec)
		TripNotifier.INSTANCE.notifyWaypointAdded(rec)
		// isHidden records the favorite state that listeners were last told about. A new favorite
		// point is announced as a segment change with true.
		rec.isHidden = rec.isFavorite
		if(rec.isFavorite)
			TripNotifier.INSTANCE.notifyTripSegmentChanged(rec.id, rec.tripId, true)
	}

	fun countVisibleTrips(): Int {
		return helper.use {
			select("trips", "count(*)").whereArgs("SELECTED >0").exec {
				moveToFirst()
				getInt(0)
			}
		}
	}

	fun updateTrip(rec: TripRecord) {
		if(rec.id < 0) {
			if(Assertions.isEnabled()) throw AssertionError("Record not yet inserted")
			return
		}
		// Notification happens only when runDatabaseQuietly returns true. A false result skips it
		// and leaves isEnabled unchanged.
		if(helper.runDatabaseQuietly {
				update("trips",
					"NAME" to rec.name,
					"DATE_TIME" to rec.timestamp2,
					"DURATION" to rec.duration,
					"RECORDING" to rec.pointCount,
					"DISTANCE" to rec.speed,
					"STEPS" to rec.calories,
					"MIN_LAT" to rec.latitude,
					"MAX_LAT" to rec.longitude,
					"MIN_LNG" to rec.altitude,
					"MAX_LNG" to rec.accuracy,
					"NB_POINTS" to rec.visits,
					"SELECTED" to if(rec.isPending) 1 else 0
				).whereArgs("KEY = {tripId}", "tripId" to rec.id).exec()
			}) {
			// Example: if isEnabled is false and isPending is now true, isEnabled becomes true and
			// notifyTripFlagChanged(id, true) is posted. Saving again with the same flag posts
			// nothing.
			if(rec.isPending != rec.isEnabled) {
				rec.isEnabled = rec.isPending
				execInMainThread {
					TripNotifier.INSTANCE.notifyTripFlagChanged(rec.id, rec.isPending)
				}
			}
		}
	}

	fun updateWaypoint(rec: TripWaypoint) {
		if(rec.id < 0) {
			if(Assertions.isEnabled()) throw AssertionError("Record not yet inserted")
			return
		}
		synchronized(waypointCache) {
			helper.use {
				update(
					"points",
					"TRIP" to rec.tripId,
					"DATE_TIME" to rec.time,
					"LAT" to rec.latitude,
					"LNG" to rec.longitude,
					"ALT" to rec.altitude,
					"NAME" to rec.name,
					"DESC" to rec.note,
					"GUIDE" to if(rec.isFavorite) 1 else 0,
					"WBACK" to if (rec.isCompleted) 1 else 0
				).whereArgs("KEY = {wptId}", "wptId" to rec.id).exec()
			}
		}
		// Unlike updateTrip, this check runs whatever the update returned, comparing isFavorite
		// with the last announced value.
		if(rec.isFavorite != rec.isHidden) {
			rec.isHidden = rec.isFavorite
			execInMainThread {
				TripNotifier.INSTANCE.notifyTripSegmentChanged(rec.id, rec.tripId, rec.isFavorite)
			}
		}
	}

	fun deleteTrip(tripId: Long): Boolean {
		if(tripId < 0) {
			if(Assertions.isEnabled()) throw AssertionError("Trip not yet inserted")
			return false
		}
		// The flag is read inside the transaction before the row is deleted, so a visible trip can
		// still be reported as switched off afterwards.
		var isVisible = false
		val deleted = helper.use {
			var count = 0
			transaction {
				isVisible = select("trips", "SELECTED").whereArgs("KEY = {tripId}", "tripId" to tripId)
					.exec { moveToFirst() && this.getInt(0) > 0 }

				// Each point goes through deleteWaypointRecord, so its cache entry and
				// notifications are handled exactly as for a single waypoint delete.
				select("points", "KEY", "GUIDE")
					.whereArgs("TRIP = {tripId}", "tripId" to tripId)
					.exec {
						if(moveToFirst()) {
							do {
								val id = getLong(0)
								val isGuide = getInt(1) > 0
								deleteWaypointRecord(this@use, tripId, id, isGuide)
							} while(moveToNext())
						}
					}
				// This is 0 when no trip has this id, and then no cache eviction or notification
				// follows.
				count = delete("trips", "KEY = {tripId}", "tripId" to tripId)
			}
			count
		}
		if(deleted > 0) {
			tripCache.removeByKey(tripId)
			Assertions.check(deleted == 1, "More than one rec deleted: $deleted")
			execInMainThread {
				// A visible trip first gets its flag reported as false, then its removal.
				if (isVisible)
					TripNotifier.INSTANCE.notifyTripFlagChanged(tripId, false)
				TripNotifier.INSTANCE.notifyTripRemoved(tripId)
			}
		}
		return deleted > 0
	}

	/**
	 * The cursor must hold ids in column 0. An empty cursor gives an empty array, and an exceptId
	 * of -1 keeps every row.
	 */
	private fun selectIdsExcept(c: Cursor, exceptId: Long): LongArray {
		if(!c.moveToFirst()) return LongArray(0)
		val arr = ArrayList<Long>()
		do {
			val id = c.getLong(0)
			if(id != exceptId) {
				arr += id
			}
		} while(c.moveToNext())
		return arr.toLongArray()
	}

	/**
	 * Example: if trips 5 and 3 are selected, 5 being newer, and exceptId is 3, the result is [5].
	 */
	fun getSelectedTrips(exceptId: Long): LongArray {
		return helper.use {
			select("trips", "KEY").whereArgs("SELECTED >0")
				.orderBy("DATE_TIME", SqlOrderDirection.DESC)
				.exec { selectIdsExcept(this, exceptId) }
		}
	}

	fun getWaypointsOfTrip(tripId: Long): LongArray {
		return helper.use {
			select("points", "KEY")
				.whereArgs("TRIP = {tripId}", "tripId" to tripId)
				.exec { selectIdsExcept(this, -1) }
		}
	}

	fun getGuideWaypointsOfTrip(tripId: Long): LongArray {
		return helper.use {
			select("points", "KEY")
					.whereArgs("TRIP = {tripId} AND GUIDE > 0", "tripId" to tripId)
					.exec { selectIdsExcept(this, -1) }
		}
	}

	fun countWaypointsOfTrip(tripId: Long): Int {
		return helper.use {
			select("points", "count(*)").whereArgs("TRIP = $tripId").exec {
				moveToFirst()
				getInt(0)
			}
		}
	}

	fun getWaypoint(id: Long): TripWaypoint? {
		waypointCache.getByKey(id)?.let { return it }
		return helper.use {
			select("points", "LAT", "LNG", "TRIP", "KEY", "DATE_TIME", "ALT", "NAME", "DESC", "WBACK", "GUIDE")
				.whereArgs("KEY = {wptId}", "wptId" to id)
				.exec {
					if (moveToFirst()) {
						val pt = TripWaypoint(getLong(2), getDouble(0), getDouble(1),  // tripId, lat, lng
							getLong(4), if(isNull(5)) Double.NaN else getDouble(5)) // timestamp, alt
						pt.id = getLong(3) // id
						pt.name = getString(6) // name
						pt.note = getString(7) // note
						// A NULL WBACK or GUIDE value is read as false.
						pt.isCompleted = if(isNull(8)) false else getInt(8) > 0 // completed
						pt.isFavorite = if(isNull(9)) false else getInt(9) > 0// guide point
						// Starting isHidden equal to isFavorite means updateWaypoint notifies only
						// on a later change.
						pt.isHidden = pt.isFavorite
						pt
					} else null
				}
		}.let {
			waypointCache.getOrPut(it ?: return null)
		}
	}

	fun deleteWaypoint(id: Long): Boolean {
		if(id < 0) {
			if(Assertions.isEnabled()) throw AssertionError("Waypoint not yet inserted")
			return false
		}
		var isGuide = false
		// If no row matches, tripId stays -1 and isGuide stays false, and the delete below removes
		// nothing and returns false.
		var tripId = -1L
		var deleted = false
		helper.use {
			synchronized(waypointCache) {
				transaction {
					select("points", "GUIDE", "TRIP")
							.whereArgs("KEY = {wptId}", "wptId" to id)
							.exec {
								if (moveToFirst()) {
									isGuide = getInt(0) > 0
									tripId = getLong(1)
								}
							}

					deleted = deleteWaypointRecord(this@use, tripId, id, isGuide)
				}
			}
		}
		return deleted
	}

	/**
	 * Callers run this inside their own transaction. With assertions enabled, deleting more than
	 * one row throws out of that transaction.
	 */
	private fun deleteWaypointRecord(db: SQLiteDatabase, tripId: Long, wptId: Long, isGuide: Boolean): Boolean {
		val deleted = db.delete("points", "KEY = {wptId}", "wptId" to wptId)
		if(Assertions.isEnabled() && deleted > 1)
			throw AssertionError("More than one rec deleted: $deleted")
		if(deleted > 0) {
			waypointCache.removeByKey(wptId)
			execInMainThread {
				if (isGuide)
					TripNotifier.INSTANCE.notifyTripSegmentChanged(wptId, tripId, false)
				// Removing a guide point first reports the segment as off, then reports the range
				// change for its trip.
				TripNotifier.INSTANCE.notifyTripRangeChanged(wptId, tripId) }
		}
		return deleted > 0
	}

	/**
	 * The constructor is private, so the companion, built from it through SingleArgLazy, is how
	 * callers get an instance.
	 */
	companion object: SingleArgLazy<TripBddManager, Context>(::TripBddManager)
}
