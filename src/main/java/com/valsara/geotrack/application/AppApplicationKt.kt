/*
 * Casts applicationContext to AppApplication; any other type throws ClassCastException.
 */
@file:JvmName("AppApplicationKt")

package com.valsara.geotrack.application

import android.content.Context

val Context.appApplication: AppApplication
    get() = applicationContext as AppApplication
