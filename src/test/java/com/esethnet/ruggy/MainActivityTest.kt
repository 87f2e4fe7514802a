/*
 * Robolectric tests that drive MainActivity through its lifecycle and billing callbacks. They
 * check the results through the shared ThemeApp prefs, the log, started intents, toasts and the
 * view tree. Billing results are injected by calling the callbacks directly with hand-built
 * Purchase and SkuDetails objects. Server traffic goes to a local PurchaseServer on the port of
 * the configured URL. Asynchronous work is awaited by polling the log while the main looper runs.
 */
package com.esethnet.ruggy

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.PurchaseServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The cast only succeeds when the application under test is ThemeApp; its prefs are the ones
     * the activity reads and writes.
     */
    private val app = RuntimeEnvironment.getApplication() as ThemeApp
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned controller is
     * already resumed.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Joins every message logged so far in this test, so a check also matches earlier output.
     */
    private fun logs() = ShadowLog.getLogs().joinToString("\n") { it.msg }

    private fun awaitLog(text: String) {
        // The deadline is ten seconds ahead, counted in nanoseconds.
        val end = System.nanoTime() + 10_000_000_000
        while (text !in logs() && System.nanoTime() < end) {
            // Running the main looper lets work posted to the main thread go ahead between checks.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // On timeout the failure message is the whole log, which shows what did happen.
        assertTrue(logs(), text in logs())
    }

    /**
     * Builds a Purchase from its JSON form. The token is "t" plus the order id (for example
     * "to1"), and purchaseState defaults to 0.
     */
    private fun purchase(orderId: String, product: String, state: Int = 0) = Purchase(
        """{"orderId":"$orderId","productId":"$product","purchaseState":$state,"purchaseToken":"t$orderId"}""", "sig"
    )

    /**
     * Depth-first search of the view tree for a TextView whose text equals the string exactly;
     * returns the first match, or null if there is none.
     */
    private fun findText(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun appliesTheLightThemeOfThemetypeZero() {
        val value = android.util.TypedValue()
        // isLightTheme resolves to non-zero only for a light theme; themeType defaults to 0, so a
        // fresh install should get the light style.
        launch().get().theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true)
        assertTrue(value.data != 0)
    }

    @Test
    fun sumsUseTimeAndStopsTrackingOnceAReviewIsDue() {
        val before = System.currentTimeMillis()
        val controller = launch()
        // Resuming stamps reviewTimerTrack with the current time.
        assertTrue(app.prefs.reviewTimerTrack >= before)
        // Moving the start five seconds back means stopping must add at least 5000 ms.
        app.prefs.reviewTimerTrack -= 5000
        controller.pause().stop()
        // The upper bound is 5000 plus the real time that passed since before.
        assertTrue(app.prefs.reviewTimer in 5000L..5000L + System.currentTimeMillis() - before)

        val due = app.resources.getInteger(R.integer.review_timer_milliseconds).toLong()
        app.prefs.reviewTimer = due
        // With the summed time already at the due value, the next resume and stop should neither
        // start tracking nor add time.
        app.prefs.reviewTimerTrack = 0
        launch().pause().stop()
        assertEquals(0L, app.prefs.reviewTimerTrack)
        assertEquals(due, app.prefs.reviewTimer)
    }

    @Test
    fun billingSetupLoadsProductsAndAConsumedPurchaseShowsTheSnackbar() {
        val activity = launch().get()
        // Response 3 (BILLING_UNAVAILABLE) comes from launching, and no product query follows a
        // failed setup.
        assertTrue(logs(), "onBillingSetupFinished: 3" in logs())
        assertFalse(logs(), "onSkuDetailsResponse" in logs())

        // Reporting OK by hand triggers the product query, but the client is still not connected,
        // so the query answers -1 (SERVICE_DISCONNECTED).
        activity.onBillingSetupFinished(ok)
        assertTrue(logs(), "onSkuDetailsResponse: -1" in logs())
        // A null list must be logged, not crash.
        activity.onSkuDetailsResponse(ok, null)
        assertTrue(logs(), "null SkuDetails list" in logs())
        activity.onSkuDetailsResponse(ok, (1..5).map { SkuDetails("""{"productId":"ruggy_$it","type":"inapp"}""") }.toMutableList())
        assertTrue(logs(), "onSkuDetailsResponse: count 5" in logs())

        // The callback is declared on the superclass and is not reachable directly, so it is
        // invoked by reflection.
        activity.javaClass.superclass.getDeclaredMethod("onConsumePurchaseResponse", BillingResult::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(activity, ok, "token")
        // The snackbar exists only after the posted work runs.
        ShadowLooper.idleMainLooper()
        assertNotNull(findText(activity.window.decorView, app.getString(R.string.icon_premium_request_purchase_snackbar)))
    }

    @Test
    fun startBillingFlowReconnectsWhileTheClientIsNotReady() {
        val activity = launch().get()
        activity.startBillingFlow("ruggy_1")
        // Two setup results are expected: one from launch and one from the reconnect that
        // startBillingFlow makes because the client is not ready.
        assertEquals(2, ShadowLog.getLogs().count { it.msg.startsWith("onBillingSetupFinished: 3") })
    }

    @Test
    fun purchasesReachThePurchaseServer() {
        val activity = launch().get()
        // The server binds localhost on the URL's port, so the configured URL must point to this
        // machine for calls to reach it.
        val server = PurchaseServer(URL(app.getString(R.string.purchase_server_url)).port)
        try {
            // o2's product has no ruggy_N form and o3 has purchaseState 4. The asserts below
            // expect o2 to be sent with tier "5" and o3 not to be sent at all.
            activity.onPurchasesUpdated(ok, mutableListOf(purchase("o1", "ruggy_3"), purchase("o2", "other"), purchase("o3", "ruggy_1", 4)))
            // Sending o1 again adds no second entry, because the server keeps only the first
            // purchase for each order id.
            activity.onPurchasesUpdated(ok, mutableListOf(purchase("o1", "ruggy_3")))
            awaitLog("onConsumePurchaseResponse: -1")
            awaitLog("handlePurchase: addpurchase success")
            // Waits up to 500 × 20 ms = 10 s for o1 and o2 to be stored.
            repeat(500) { if (server.purchases.size < 2) Thread.sleep(20) }
            assertEquals(
                mapOf("orderId" to "o1", "userId" to app.prefs.userId, "app" to app.getString(R.string.app_name), "tier" to "3"),
                server.purchases["o1"]
            )
            assertEquals("5", server.purchases["o2"]!!["tier"])
            assertNull(server.purchases["o3"])
        } finally {
            server.stop()
        }
        // Nothing listens after stop, so this call fails and the error consumer logs it.
        activity.onPurchasesUpdated(ok, mutableListOf(purchase("o4", "ruggy_2")))
        awaitLog("Server call failed")
    }

    @Test
    fun openUrlStartsABrowserOrToastsWhenThereIsNone() {
        val activity = launch().get()
        activity.openUrl("https://example.com/")
        assertEquals(Uri.parse("https://example.com/"), shadowOf(activity).nextStartedActivity.data)

        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // which produces the no-browser case.
        shadowOf(app).checkActivities(true)
        activity.openUrl("https://example.com/")
        assertEquals(app.getString(R.string.snackbar_browser_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendSupportEmailStartsAnEmailOrToastsWhenItFails() {
        val activity = launch().get()
        activity.sendSupportEmail("help@example.com", "Help")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("help@example.com", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals("Help", intent.getStringExtra(Intent.EXTRA_SUBJECT))

        // The same switch makes the email intent unresolvable, so the error toast is expected.
        shadowOf(app).checkActivities(true)
        activity.sendSupportEmail("help@example.com", "Help")
        assertEquals(app.getString(R.string.snackbar_email_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showSnackbarShowsTheMessageWithADismissAction() {
        val activity = launch().get()
        activity.showSnackbar(activity.findViewById(android.R.id.content), "Hello")
        ShadowLooper.idleMainLooper()
        assertNotNull(findText(activity.window.decorView, "Hello"))

        // The snackbar's action is labelled "dismiss".
        findText(activity.window.decorView, "dismiss")!!.performClick()
        // Advancing the clock one second lets the hide animation finish and the view be removed.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertNull(findText(activity.window.decorView, "Hello"))
    }
}
