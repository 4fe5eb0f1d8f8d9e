/*
 * Gives any Context, from Kotlin or Java, a shortcut to its Application's InAppManager.
 */
@file:JvmName("InAppManagerKt")

package com.valsara.audioguide.model

import android.app.Application
import android.content.Context

val Context.inAppManager
    get() = InAppManager.getOrCreate(applicationContext as Application)

fun inAppManager(context: Context) = context.inAppManager
