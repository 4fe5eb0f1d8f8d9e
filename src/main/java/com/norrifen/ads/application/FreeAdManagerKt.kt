/*
 * Lets any Context get the manager from its application context, with testing off.
 */
package com.norrifen.ads.application

import android.app.Application
import android.content.Context

fun Context.freeAdManager(): FreeAdManager {
    return FreeAdManager.getOrCreate(applicationContext as Application, false)
}
