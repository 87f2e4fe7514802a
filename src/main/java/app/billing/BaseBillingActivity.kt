/*
 * Runs the shared setup that every activity extending this class gets: it applies the theme, shows
 * an in-app review once enough foreground time has built up, forces an immediate Play update when
 * one is available, and handles one-time Play Billing purchases. Billing starts with the
 * connection opened in onCreate. When setup succeeds, product details are loaded into
 * skuDetailsMap and any leftover purchases are consumed. startBillingFlow then launches a purchase
 * from that map, and onPurchasesUpdated passes each result to handlePurchase. handlePurchase
 * reports the order to RemoteRepository and consumes the purchase when the server answers with
 * anything other than "0". The review timer lives in prefs: onCreate or onRestart records a start
 * time, and onStop adds the time elapsed since then.
 */
package app.billing

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.esethnet.ruggy.R
import com.esethnet.ruggy.ThemeApp
import com.esethnet.ruggy.data.DatabaseObserver
import com.esethnet.ruggy.data.RemoteRepository
import com.esethnet.ruggy.data.ServerResponseItem
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.AppPrefs
import utils.ThemeHelper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * This class serves as the billing client's purchase listener, its connection-state listener and
 * the receiver of SKU detail queries, so every billing callback below arrives on this instance.
 */
@Suppress("PrivatePropertyName")
abstract class BaseBillingActivity : AppCompatActivity(),
    PurchasesUpdatedListener,
    SkuDetailsResponseListener,
    BillingClientStateListener {
    /**
     * This tag is used for every log line written by this class.
     */
    private val TAG: String = "BaseActivity"

    /**
     * This is assigned in onCreate, and most later uses dereference it with !!, so they assume
     * onCreate has already run.
     */
    private var billingClient: BillingClient? = null
    /**
     * Maps each SKU string to its SkuDetails. It is empty until onSkuDetailsResponse fills it, and
     * startBillingFlow reads from it.
     */
    private val skuDetailsMap: MutableMap<String, SkuDetails> = HashMap()
    /**
     * Holds the server subscriptions created in handlePurchase, so that onDestroy can dispose all
     * of them together.
     */
    private val mComposites: CompositeDisposable = CompositeDisposable()

    /* Info manager and codes used for in-app updates */
    private var updateManager: AppUpdateManager? = null
    /**
     * This request code is passed to both startUpdateFlowForResult calls, and the update flow's
     * result returns through onActivityResult with it.
     */
    private val INFO_UPDATE = 3005

    /**
     * This is set in onCreate before anything reads it, so accessing it earlier throws because the
     * property is lateinit.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    lateinit var prefs: AppPrefs

    /**
     * Set the style to use for this Activity, then set up billing, the review timer and update checks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply global theming
        ThemeHelper.setThemeType(this, if (this.resources.getInteger(R.integer.themetype) == 0) 0 else 1)
        // prefs must be assigned here, ahead of the review-timer check further down, which reads
        // it.
        prefs = ThemeApp.getInstance().prefs
        // The theme is applied before super.onCreate so that the first view inflation already uses
        // it.
        ThemeHelper.applyTheme(this)

        super.onCreate(savedInstanceState)

        /* Check the review timer */
        val useTime = prefs.reviewTimer
        // reviewTimer holds the accumulated foreground milliseconds. For example, with a threshold
        // of 600000 and a stored value of 650000, a review is requested. The stored total is never
        // reset, and onStop stops adding once the threshold is reached, so every later onCreate
        // requests a review again.
        if (useTime >= resources.getInteger(R.integer.review_timer_milliseconds)) {
            requestReview()
        } else {
            // This marks the start of the current foreground period, and onStop adds the time
            // elapsed since this mark.
            prefs.reviewTimerTrack = System.currentTimeMillis()
        }

        // setListener(this) routes new purchases to onPurchasesUpdated. The library requires
        // pending purchases to be enabled before build.
        billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // The connection is asynchronous, and its outcome arrives in onBillingSetupFinished, not
        // here.
        billingClient!!.startConnection(this)

        /* Init the update manager and create the info listener */
        updateManager = AppUpdateManagerFactory.create(this)
        // The update info is fetched asynchronously, so the listener below may run after onCreate
        // has returned.
        val appUpdateInfoTask = updateManager!!.appUpdateInfo
        // Only immediate updates are acted on. A flexible-only update is ignored.
        appUpdateInfoTask.addOnSuccessListener { updateInfo ->
            if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                try {
                    // This opens the full-screen update flow, and its result returns to
                    // onActivityResult tagged with INFO_UPDATE.
                    updateManager!!.startUpdateFlowForResult(
                        updateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        INFO_UPDATE
                    )
                } catch (e: IntentSender.SendIntentException) {
                    // If the flow cannot start, the exception is recorded and the activity simply
                    // continues without updating.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()

        /* In-app update */
        updateManager?.appUpdateInfo?.addOnSuccessListener {
            // If an immediate update was started earlier and the user left it, the flow is
            // reopened each time the activity resumes.
            if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    updateManager!!.startUpdateFlowForResult(it, AppUpdateType.IMMEDIATE, this, INFO_UPDATE)
                } catch (e: IntentSender.SendIntentException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Coming back from the stopped state begins a new timed period, so the time spent in the
     * background is never counted.
     */
    override fun onRestart() {
        super.onRestart()
        /* Track the review timer again from this start */
        prefs.reviewTimerTrack = System.currentTimeMillis()
    }

    override fun onStop() {
        /* Update review timer */
        if (prefs.reviewTimer < resources.getInteger(R.integer.review_timer_milliseconds)) {
            // For example, a stored total of 120000, a start mark of 1000000 and a stop at 1030000
            // give a new total of 150000. Once the total reaches the threshold, it is no longer
            // updated.
            prefs.reviewTimer = prefs.reviewTimer + (System.currentTimeMillis() - prefs.reviewTimerTrack)
        }
        super.onStop()
    }


    override fun onDestroy() {
        // The connection is ended only when the client reports that it is ready.
        billingClient!!.let { bC ->
            if (bC.isReady) {
                bC.endConnection()
            }
        }
        /* Dispose of composites */
        mComposites.dispose()
        super.onDestroy()
    }

    /**
     * Results, including those for INFO_UPDATE, are only passed on to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Send a request to external browser to open an url
     */
    fun openUrl(url: String?) {
        try {
            // If no installed app can handle the view intent, a toast reports the failure in place
            // of a crash.
            val webIntent = Intent(Intent.ACTION_VIEW).setData(
                Uri.parse(url)
            )
            startActivity(webIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this, getString(R.string.snackbar_browser_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Start an email intent to the given address with the given subject.
     */
    fun sendSupportEmail(email: String, emailSubject: String?) {
        try {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
            emailIntent.type = "plain/text"
            startActivity(emailIntent)
        } catch (e: java.lang.RuntimeException) {
            Toast.makeText(
                this, getString(R.string.snackbar_email_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     *  Build and show a long snackbar with a dismiss action.
     */
    fun showSnackbar(v: View?, message: String?) {
        // Both the view and the message must be non-null, because the !! operators throw
        // otherwise.
        val sn = Snackbar.make(v!!, message!!, Snackbar.LENGTH_LONG)
        sn.setAction(
            "dismiss"
        ) { v -> dismissSnackbar(sn, v) }
        sn.show()
    }

    /**
     *  Dismiss a snackbar that is currently shown.
     */
    private fun dismissSnackbar(sn: Snackbar?, v: View?) {
        sn!!.dismiss()
    }

    /**
     * Handle billingResult and the list of purchases, then send the result to server if purchase was successful.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only OK is handled. Cancellations and all error codes are dropped without any feedback.
        val result = billingResult.responseCode

        when (result) {
            BillingResponseCode.OK -> {
                if (purchases == null) {
                    handlePurchase(null)
                } else {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    /**
     *  Handle a purchase and, once it is purchased, add it to the database.
     */
    private fun handlePurchase(purchase: Purchase?) {
        Log.d(
            TAG,
            "handlePurchase: " + purchase?.products
        )
        /* Then check the state of the purchase. */
        if (purchase!!.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Only the first product ID is examined, and it is compared without regard to case.
            // "ruggy_1" through "ruggy_4" map to "1" through "4", and anything else, "ruggy_5"
            // included, maps to "5". For example, "RUGGY_3" yields "3".
            val tier = when {
                purchase.products[0].equals("ruggy_1", ignoreCase = true) -> {
                    "1"
                }
                purchase.products[0].equals("ruggy_2", ignoreCase = true) -> {
                    "2"
                }
                purchase.products[0].equals("ruggy_3", ignoreCase = true) -> {
                    "3"
                }
                purchase.products[0].equals("ruggy_4", ignoreCase = true) -> {
                    "4"
                }
                else -> {
                    "5"
                }
            }
            /* Add the purchase to the database */
            val orderID = purchase.orderId
            val userId = prefs.userId

            // Sends the order ID, the user ID, the app name and the tier. A result of "0" is only
            // logged, and any other result consumes the purchase. A stream error goes to the
            // shared error subscriber and leaves the purchase unconsumed.
            mComposites.add(RemoteRepository.addPurchase(orderID, userId, getString(R.string.app_name), tier)
                    .subscribe(
                        Consumer<ServerResponseItem> { response ->
                            if (response.result.equals("0", ignoreCase = true)) {
                                Log.d(TAG, "handlePurchase: addpurchase success")
                            } else {
                                Log.d(
                                    TAG,
                                    "handlePurchase: addpurchase failure"
                                )
                                // Consuming leads to onConsumePurchaseResponse, which shows the
                                // confirmation snackbar when the consume succeeds.
                                consumePurchase(purchase)
                            }
                        },
                        DatabaseObserver.getErrorSubscriber()
                    )
            )
        }
    }

    /**
     * Called by the Billing Library when the connection setup has finished.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val result = billingResult.responseCode
        val error = billingResult.debugMessage
        Log.d(
            TAG,
            "onBillingSetupFinished: $result $error"
        )
        if (result == BillingResponseCode.OK) {

            // The details must be in skuDetailsMap before startBillingFlow can launch any product.
            queryProductDetails()
            // This coroutine runs off the main thread and consumes every unconsumed in-app
            // purchase each time a connection succeeds. None of these purchases is reported to the
            // server on this path.
            GlobalScope.launch {
                val purchases = queryInAppPurchases()
                /* Consume list of purchases, there should only be one but just in case */
                for (purchase in purchases) {
                    Log.d(
                        TAG,
                        "queryPurchases: " + purchase.skus
                    )
                    consumePurchase(purchase)
                }
            }
        }
    }


    /**
     * Consume the given purchase.
     */
    private fun consumePurchase(purchase: Purchase) {
        Log.d(
            TAG,
            "consumePurchase: " + purchase.products
        )
        // The purchase token alone identifies which purchase the consume applies to.
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // The callback forwards both the result and the token to onConsumePurchaseResponse.
        billingClient!!.consumeAsync(params) { billingResult: BillingResult, token: String ->
            onConsumePurchaseResponse(
                billingResult,
                token
            )
        }
    }

    /**
     * Called by the Billing Library when the Billing Service in Google Play disconnects from this app.
     */
    override fun onBillingServiceDisconnected() {
    }

    /**
     * Given a SKU, start the billing flow with its SkuDetails.
     */
    fun startBillingFlow(sku: String) {
        Log.d(TAG, "startBillingFlow for sku: $sku")
        /* Launch the billing flow, but only if the billing client is ready */
        if (!billingClient!!.isReady) {
            billingClient!!.startConnection(this)
        } else {
            // The SKU must already be in the map, filled after a successful setup. Otherwise the
            // !! below throws.
            val skuDetails = skuDetailsMap[sku]
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!)
                .build()
            billingClient!!.launchBillingFlow(
                this,
                billingFlowParams
            )
        }
    }

    /**
     * Called by the Billing Library with the response to the SkuDetailsParams query.
     * Populates our Map with relevant SkuDetails for use elsewhere in the app.
     */
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        // The response code selects the log level used. Only OK changes any state.
        val result = billingResult.responseCode
        val error = billingResult.debugMessage
        when (result) {
            BillingResponseCode.OK -> {
                Log.d(
                    TAG,
                    "onSkuDetailsResponse: $result $error"
                )
                // A null list leaves the map unchanged.
                if (skuDetailsList == null) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list")
                } else {
                    // A later response overwrites the entry for any SKU that is already present.
                    for (skuDetails in skuDetailsList) {
                        val sku = skuDetails.sku
                        skuDetailsMap[sku] = skuDetails
                    }
                    val count = skuDetailsList.size
                    Log.d(TAG, "onSkuDetailsResponse: count $count")
                }
            }
            // These failures are logged at debug level only. The map keeps whatever it held
            // before.
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR -> {
                Log.d(
                    TAG,
                    "onSkuDetailsResponse: $result $error"
                )
            }
            BillingResponseCode.USER_CANCELED -> {
                Log.i(
                    TAG,
                    "onSkuDetailsResponse: $result $error"
                )
            }
            else -> {
                // Any response code not listed above is logged as an unexpected condition.
                Log.wtf(
                    TAG,
                    "onSkuDetailsResponse: $result $error"
                )
            }
        }
    }

    /**
     * Handle the response from a request to consume a purchase.
     */
    private fun onConsumePurchaseResponse(result: BillingResult, token: String) {
        // On success, the snackbar is attached to the activity's content root view.
        if (result.responseCode == BillingResponseCode.OK) {
            showSnackbar(
                findViewById(android.R.id.content),
                getString(R.string.icon_premium_request_purchase_snackbar)
            )
        } else {
            Log.d(
                TAG,
                "onConsumePurchaseResponse: ${result.responseCode}"
            )
        }
    }

    /**
     * Trigger the in-app review flow.
     */
    fun requestReview() {
        // A new review manager is created on each call, and its request completes asynchronously
        // in onReviewRequest.
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            onReviewRequest(
                reviewManager,
                task
            )
        }
    }

    private fun onReviewRequest(reviewManager: ReviewManager, request: Task<ReviewInfo>) {
        if (request.isSuccessful) {
            val reviewInfo = request.result
            // The review flow is launched only when the request succeeded and returned non-null
            // review info.
            reviewInfo?.let {

                // The result of the flow is handed to ignoreReviewResult and has no effect.
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow?.addOnCompleteListener { task: Task<Void> ->
                    this.ignoreReviewResult(task)
                }
            }
        }
    }

    /*
     * The result of the review flow is not used.
     */
    private fun ignoreReviewResult(result: Task<Void>) {}


    /**
     * List in-app purchases the user has yet to consume.
     */
    private suspend fun queryInAppPurchases(): ArrayList<Purchase> {
        // The builder is built inside the query call below, limited to one-time in-app products.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.SkuType.INAPP)
        // The query runs on the IO dispatcher, and the suspending function returns once the
        // callback has delivered its result.
        return withContext(Dispatchers.IO) {
            var purchaseList = arrayListOf<Purchase>()
            val client = billingClient
            if (client != null) {
                // Wait for the asynchronous query to deliver its result
                purchaseList = suspendCoroutine { continuation ->
                    client.queryPurchasesAsync(params.build()) { billingResult: BillingResult, purchases: List<Purchase> ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            continuation.resume(purchases as ArrayList<Purchase>)
                        } else {
                            // A non-OK result becomes an empty list, so the caller's consume loop
                            // does nothing.
                            continuation.resume(arrayListOf())
                        }
                    }
                }
            }
            // If the client is null, the empty list created above is returned.
            purchaseList
        }
    }

    /**
     * Query BillingClient for SKU details and handle the response.
     */
    private fun queryProductDetails() {
        // These five IDs are the full set queried, and they match the IDs that handlePurchase maps
        // to tiers.
        val list = mutableListOf<String>()
        list.add("ruggy_1")
        list.add("ruggy_2")
        list.add("ruggy_3")
        list.add("ruggy_4")
        list.add("ruggy_5")

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(list)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        // The results are delivered asynchronously to onSkuDetailsResponse on this activity.
        billingClient!!.querySkuDetailsAsync(params, this)
    }
}
