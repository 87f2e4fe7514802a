/*
 * Supplies the error Consumer for Rx subscriptions; each call builds a new one that logs the
 * throwable with its stack trace.
 */
package com.esethnet.ruggy.data

import android.util.Log
import io.reactivex.functions.Consumer

object DatabaseObserver {
    /**
     * Log a failed server call, so that it doesn't crash the app.
     */
    @JvmStatic
    fun getErrorSubscriber(): Consumer<Throwable> = Consumer { Log.e("DatabaseObserver", "Server call failed", it) }
}
