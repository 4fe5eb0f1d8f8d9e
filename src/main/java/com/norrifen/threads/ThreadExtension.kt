/*
 * Main-thread helpers: a check that throws off the main looper, a runner that switches to the main
 * dispatcher when needed, and a polling wait.
 */
package com.norrifen.threads

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun assertMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper())
        throw IllegalStateException("Not in main Thread")
}

fun execInMainThread(action: () -> Unit) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
        // The action is launched asynchronously, so this call returns before it runs.
        GlobalScope.launch(Dispatchers.Main) {
            action()
        }
    } else {
        action()
    }
}

suspend fun waitForCondition(timeoutMillis: Long, condition: () -> Boolean) : Boolean {
    // Holds a deadline; a timeout of 0 or less waits without limit.
    val start = if (timeoutMillis > 0) System.currentTimeMillis() + timeoutMillis else Long.MAX_VALUE
    while(!condition.invoke()) {
        if (System.currentTimeMillis() > start)
            return false
        delay(10)
    }
    return true
}
