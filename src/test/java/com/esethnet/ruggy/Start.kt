/*
 * Runs MainActivity through a full cycle from create to destroy under Robolectric while a local
 * PurchaseServer listens. It asserts nothing; its output is the log.
 */
package com.esethnet.ruggy

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import server.PurchaseServer
import java.net.URL

/**
 * The app's start (see README): launches MainActivity in Robolectric with the purchase server stand-in up
 * and prints the app's log. Its name keeps it out of the tests; `mvn -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Sending ShadowLog to System.out is what makes the app's log visible on the console.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val server = PurchaseServer(URL(app.getString(R.string.purchase_server_url)).port)
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        } finally {
            // Stopping in finally frees the port even if the activity throws.
            server.stop()
        }
    }
}
