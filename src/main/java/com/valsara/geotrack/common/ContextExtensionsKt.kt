/*
 * Provides small Context helpers: display and screen-size lookup through the window service, the
 * notification service, a bitmap drawable using this context's resources, a reflective search of
 * the package's declared activities, and a database runner that turns SQLite failures into a false
 * result.
 */
@file:JvmName("ContextExtensionsKt")

package com.valsara.geotrack.common

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.view.Display
import android.view.WindowManager
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

val Context.defaultDisplay: Display
    get() = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

/**
 * A new Point is created and filled by the default display on every read, so callers may keep or
 * change it.
 */
val Context.screenSize get() = Point().also { defaultDisplay.getSize(it) }

val Context.notificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.getMainActivityClass(): Class<*> {
    for (info in packageManager.getPackageInfo(applicationContext.packageName, PackageManager.GET_ACTIVITIES).activities) {
        // Matches any activity whose fully qualified name contains the substring, returning the
        // first in the order the package manager lists them; the class is loaded by reflection.
        if (info.name.contains("MainActivity")) return Class.forName(info.name)
    }
    throw IllegalStateException("No activity with name MainActivity")
}

fun Context.getCompatBitmapDrawable(bitmap: Bitmap) = BitmapDrawable(resources, bitmap)

// Runs f on the database; returns false instead of throwing on SQLiteException
fun ManagedSQLiteOpenHelper.runDatabaseQuietly(f: SQLiteDatabase.() -> Any) = try { use(f); true } catch (ex: SQLiteException) { false }
