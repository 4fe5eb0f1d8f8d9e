package com.norrifen.permission

import android.content.Context
import android.preference.PreferenceManager

/**
 * Remembers, in the default preferences, which permissions were already asked for once.
 */
object PermissionRequests {
    private fun key(permission: String) = "PermissionRequested.$permission"

    fun isRequested(context: Context, permission: String): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key(permission), false)

    fun markRequested(context: Context, permission: String) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key(permission), true).apply()
}
