@file:JvmName("ContextUtils")

package com.norrifen.smartalert

import android.app.Activity
import android.content.Context

/**
 * Kotlin extension form of ActivityContextKt.findActivity; Java sees it as
 * ContextUtils.findActivity(context).
 */
fun Context?.findActivity(): Activity? = ActivityContextKt.findActivity(this)
