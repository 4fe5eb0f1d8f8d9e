/*
 * Wraps the Play Billing client behind one shared connection that is counted by connectClient and
 * releaseConnection, so overlapping operations reuse one client and the last one to finish ends
 * it. The init block opens the first connection, records whether products and subscriptions are
 * supported, acknowledges outstanding purchases and then sets initialized. Public checks and
 * queries first wait through whenInitialized or checkPurchaseType, then connect, do their work and
 * release. A purchase stores its pending state in fields that onPurchasesUpdated reads back to
 * report through the caller's callback, after which that state is cleared and the connection
 * released. User-facing messages go through AlertManager, which also supplies the activity used to
 * launch the billing flow.
 */
package com.norrifen.billing

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.norrifen.billing.alert.AlertManager
import com.norrifen.billing.alert.SignatureVerifier
import com.norrifen.smartalert.AlertStyle
import com.norrifen.threads.waitForCondition
import com.norrifen.lazy.SingleArgLazy
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private and the class is its own PurchasesUpdatedListener, so every client
 * built in connectClient delivers purchase results to onPurchasesUpdated of this instance.
 */
class BillingManager private constructor(application: Application) : PurchasesUpdatedListener {
    /**
     * The companion is built on SingleArgLazy with the private constructor reference, so outside
     * code obtains instances only through it by passing an Application.
     */
    companion object : SingleArgLazy<BillingManager, Application>(::BillingManager) {
        /**
         * Returns the first cached purchase of the given type whose skus contain productId, for
         * example a purchase with skus ["a", "b"] matches "b". It returns null when the response
         * code is not OK, the list is null or nothing matches.
         */
        private fun BillingClient.findPurchase(productId: String, purchaseType: ProductType): Purchase? {
            val result = queryPurchases(purchaseType.apiType)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val purchases = result.purchasesList
                val purchase = purchases?.firstOrNull { productId in it.skus }
                return purchase
            }
            return null
        }
    }

    /**
     * Set once in init from client.isReady and used as the support flag for ProductType.PRODUCT.
     */
    private var ready = false
    private var subscriptionsSupported = false

    private val appContext: Context = application.applicationContext
    /**
     * This is a getter with no backing field, so reading alertPresenter, which is declared below,
     * is fine because it runs only on access. It is null when no activity is tracked, and
     * launchPurchaseFlow then does nothing.
     */
    val activity: AppCompatActivity? get() = alertPresenter.currentActivity
    /**
     * Registered for the application's activity lifecycle callbacks, and its currentActivity backs
     * the activity property.
     */
    private val alertPresenter = AlertManager(application).also {
        application.registerActivityLifecycleCallbacks(it)
    }

    /**
     * Number of operations currently holding the shared client. connectClient increments it and
     * releaseConnection decrements it, and the client is ended only when it returns to zero, so
     * each connectClient has to be paired with one releaseConnection or the client stays open.
     */
    private var connectionCount = 0
    /**
     * True from the start of startConnection until setup finishes or the service disconnects.
     */
    private var connecting = false
    /**
     * Set only after a successful setup and cleared when the count drops to zero.
     */
    private var billingClient: BillingClient? = null

    /**
     * Non-null while a purchase flow is in progress. launchPurchaseFlow rejects a second purchase
     * while it is set, and onPurchasesUpdated ignores updates while it is null.
     */
    private var pendingSkuDetails: SkuDetails? = null
    private var purchaseCallback: ((Boolean, Boolean) -> Unit)? = null
    private var pendingKey: String? = null

    /**
     * Set in init's finally block after the support flags are written, so whenInitialized callers
     * read their final values.
     */
    private var initialized = false

    /**
     * Acknowledges each unacknowledged purchase of the given type without showing result alerts. A
     * response code other than OK or a null list leaves everything untouched.
     */
    private fun queryPurchases(
        client: BillingClient,
        purchaseType: ProductType
    ) {
        val result = client.queryPurchases(purchaseType.apiType)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            val purchases: List<Purchase>? = result.purchasesList
            if (purchases != null) {
                for (purchase in purchases) {
                    if (!purchase.isAcknowledged) {
                        acknowledgePurchase(client, purchase, false)
                    }
                }
            }
        }
    }

    /**
     * Sends the purchase token for acknowledgement. A failure is shown to the user only when
     * showResult is true, and the callback sets finished whatever the outcome.
     */
    private fun acknowledgePurchase(
        client: BillingClient,
        purchase: Purchase,
        showResult: Boolean,
    ) {
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        var finished = false
        client.acknowledgePurchase(acknowledgeParams) { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                if(showResult)
                    alertPresenter.enqueueAlert(
                        R.string.ErrorTitleSorry,
                        R.string.ErrorAcknoledgeMessage,
                        AlertStyle.Error
                    )
            }
            else if (showResult) {
            }
            finished = true
        }
        GlobalScope.launch(Dispatchers.Main) {
            waitForCondition(1000) { finished }
        }
    }

    /**
     * The caller whose increment makes the count 1 builds a new client and runs block only after a
     * successful setup. Any later caller reuses billingClient. If that field is still null, for
     * example while init's connection is still starting, the caller gives back its own count and
     * block is not run.
     */
    private fun connectClient(
        block: (BillingClient) -> Unit
    ) {
        connectionCount++
        if (connectionCount > 1) {
            if (connecting) {
                // Waits for connection to complete
                GlobalScope.launch(Dispatchers.Main) {
                    waitForCondition(1000) { !connecting }
                }
            }
            val cachedClient = billingClient
            if (cachedClient == null) {
                releaseConnection() // Abort operation due to not connected
                return
            }
            block(cachedClient)
            return
        }
        connecting = true
        // setListener(this) routes purchase results to onPurchasesUpdated.
        val client = BillingClient.newBuilder(appContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        client.startConnection(object: BillingClientStateListener {
            // Clears connecting, gives back this operation's count and warns the user. The pending
            // block is not run.
            override fun onBillingServiceDisconnected() {
                connecting = false
                releaseConnection() // Disconnected, abort operation
                alertPresenter.enqueueAlert(
                    R.string.ErrorTitleSorry,
                    R.string.ErrorClientDisconnectedMessage,
                    AlertStyle.Warning
                )
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The client is cached before block runs, so operations that start while block
                    // holds the count reuse it instead of building another.
                    billingClient = client
                    connecting = false
                    block(client)
                } else {
                    connecting = false
                    releaseConnection() // Connection failed, abort operation
                    alertPresenter.enqueueAlert(
                        R.string.ErrorTitleSorry,
                        R.string.ErrorConnectingClientMessage,
                        AlertStyle.Error
                    )
                }
            }
        })
    }

    /**
     * Does nothing at zero, so an extra release cannot push the count below zero. Only the step
     * from 1 to 0 ends a ready client and clears the cache, so the next connectClient builds a
     * fresh one. For example, going from 2 to 1 keeps the client.
     */
    private fun releaseConnection() {
        if (connectionCount > 0) {
            connectionCount--
            if (connectionCount == 0) {
                val client = billingClient
                if (client != null) {
                    if (client.isReady) {
                        client.endConnection()
                    }
                    billingClient = null
                }
            }
        }
    }

    /**
     * Returns early, without releasing, when no client is cached or no purchase is pending.
     * Otherwise it calls the stored callback with (purchased, signatureFailed), alerts on
     * failures, clears the pending state and gives back the count held since launchPurchaseFlow.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        val client = billingClient ?: return
        val skuDetails = pendingSkuDetails ?: return
        val callback = purchaseCallback!!
        val key = pendingKey
        var signatureValid = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only the purchase whose skus include the pending SKU is considered.
            val purchase = purchases.firstOrNull { skuDetails.sku in it.skus }
            if (purchase != null) {
                // Without a key a found purchase counts as valid. With a key it is valid only if
                // SignatureVerifier accepts the token and signature.
                signatureValid = true
                if (key != null) {
                    val payload = purchase.purchaseToken
                    val signature = purchase.signature
                    // Verify the purchase signature when a key is given
                    if (!SignatureVerifier.verify(key, payload, signature)) {
                        signatureValid = false
                    }
                }
            }
            // Shows the signature outcome only on test builds.
            if (alertPresenter.isTestBuild) {
                alertPresenter.enqueueAlert(
                    R.string.TestTitle,
                    if (signatureValid) R.string.SignatureOK else R.string.SignatureKO,
                    AlertStyle.Success
                )
            }
            // Confirm purchase
            if (purchase != null) {
                acknowledgePurchase(client, purchase, true)
            }
            // An OK response with no matching purchase leaves signatureValid false, so the
            // callback receives (true, true).
            callback(true, !signatureValid)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            callback(false, false)
            alertPresenter.enqueueAlert(
                R.string.ErrorCancelledTitle,
                R.string.ErrorCancelledMessage,
                AlertStyle.Warning
            )
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned is reported as purchased with no signature failure.
            callback(true, false)
            alertPresenter.enqueueAlert(
                R.string.ErrorTitleHoops,
                R.string.ErrorAlreadyBroughtMessage,
                AlertStyle.Warning
            )
        } else {
            callback(false, false)
            alertPresenter.enqueueAlert(
                R.string.ErrorCancelledTitle,
                R.string.ErrorInterruptedMessage,
                AlertStyle.Error
            )
        }
        // Cleared after the callback so a following launchPurchaseFlow is accepted.
        pendingSkuDetails = null
        purchaseCallback = null
        pendingKey = null

        releaseConnection()
    }

    /**
     * The count taken by connectClient stays held after launchBillingFlow returns and is given
     * back in onPurchasesUpdated once the result arrives.
     */
    fun launchPurchaseFlow(
        skuDetails: SkuDetails,
        key: String?,
        onPurchase: (purchased: Boolean, signatureFailed: Boolean) -> Unit
    ) {
        connectClient { client ->
            val activity = activity ?: return@connectClient
            try {
                if (pendingSkuDetails != null) {
                    alertPresenter.enqueueAlert(
                        R.string.ErrorTitleSorry,
                        R.string.ErrorAPurchaseIsGoingOn,
                        AlertStyle.Warning
                    )
                    onPurchase(false, false)
                    return@connectClient
                }
                // Stored before launching so that onPurchasesUpdated can match the result to this
                // SKU, callback and key.
                pendingSkuDetails = skuDetails
                purchaseCallback = onPurchase
                pendingKey = key
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
                client.launchBillingFlow(activity, flowParams)
            } catch (_: Exception) {
                // Fail silently
                releaseConnection()
            }
        }
    }

    /**
     * Waits for initialization, then reports ready for PRODUCT and subscriptionsSupported for
     * SUBSCRIPTION, both recorded in init.
     */
    fun checkPurchaseType(purchaseType: ProductType, onChecked: (Boolean) -> Unit) {
        whenInitialized {
            val support = when (purchaseType) {
                ProductType.PRODUCT -> ready
                ProductType.SUBSCRIPTION -> subscriptionsSupported
            }
            onChecked(support)
        }
    }

    /**
     * Reports false for unsupported types and when the lookup throws. Otherwise it reports whether
     * findPurchase found the product, and it releases the connection in finally on every path.
     */
    fun checkProductOwned(
        productId: String,
        purchaseType: ProductType,
        onResult: (Boolean) -> Unit
    ) {
        checkPurchaseType(purchaseType) { supported ->
            if (!supported) {
                onResult(false)
                return@checkPurchaseType
            }
            connectClient { client ->
                try {
                    val result = client.findPurchase(productId, purchaseType)
                    onResult(result != null)
                } catch (_: Exception) {
                    onResult(false)
                } finally {
                    releaseConnection()
                }
            }
        }
    }

    /**
     * Queries the details of one product id and passes null when the type is unsupported, the
     * response code is not OK or no entry has that sku. Alerts appear only when showError is true.
     */
    fun fetchSkuDetails(
        productId: String,
        purchaseType: ProductType,
        showError: Boolean,
        onSkuDetails: (SkuDetails?) -> Unit
    ) {
        checkPurchaseType(purchaseType) { supported ->
            if (!supported) {
                onSkuDetails(null)
                if (showError)
                    alertPresenter.enqueueAlert(
                        R.string.ErrorTitleSorry,
                        R.string.ErrorBillNotSupportedMessage,
                        AlertStyle.Error
                    )
                return@checkPurchaseType
            }

            connectClient { client ->
                try {
                    val productList = listOf(productId)
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(productList)
                        .setType(purchaseType.apiType)
                        .build()

                    // The release happens inside this asynchronous callback, so the client stays
                    // connected until the answer arrives. The catch below releases only when
                    // building or sending the query throws.
                    client.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            val skuDetails = skuDetailsList?.firstOrNull { it.sku == productId }
                            if (skuDetails != null) {
                                onSkuDetails(skuDetails)
                            } else {
                                onSkuDetails(null)
                                if (showError)
                                    alertPresenter.enqueueAlert(
                                        R.string.ErrorTitleSorry,
                                        R.string.ErrorNotAvailableMessage,
                                        AlertStyle.Warning
                                    )
                            }
                        } else {
                            onSkuDetails(null)
                            if (showError)
                                alertPresenter.enqueueAlert(
                                    R.string.ErrorTitleSorry,
                                    R.string.ErrorNotAvailableMessage,
                                    AlertStyle.Warning
                                )
                        }
                        releaseConnection()
                    }
                } catch (_: Exception) {
                    releaseConnection()
                }
            }
        }
    }

    /**
     * If already initialized, onInit runs at once on the caller's thread. Otherwise it runs on the
     * main dispatcher after waitForCondition returns, with no further check of initialized.
     */
    fun whenInitialized(onInit: () -> Unit) {
        if (!initialized) {
            // Attendiamo in background senza bloccare
            GlobalScope.launch(Dispatchers.Main) {
                waitForCondition(2000) { initialized }
                onInit()
            }
        } else {
            onInit()
        }
    }

    /**
     * Runs after the properties above are set, since connectClient needs appContext,
     * alertPresenter and the counters. If setup fails the block never runs and initialized stays
     * false.
     */
    init {
        connectClient { client ->
            try {
                ready = client.isReady

                //Verifica subscriptions supbort
                val subsResult = client.isFeatureSupported("subscriptions")
                subscriptionsSupported = subsResult.responseCode == BillingClient.BillingResponseCode.OK
                // When neither flag is set, acknowledging is skipped, but finally still marks
                // initialization done and releases.
                if (!ready && !subscriptionsSupported) return@connectClient

                queryPurchases(client, ProductType.PRODUCT)
                queryPurchases(client, ProductType.SUBSCRIPTION)
            } finally {
                // Set before the release so waiting callers are unblocked even when the block
                // throws.
                initialized = true
                releaseConnection()
            }
        }
    }
}
