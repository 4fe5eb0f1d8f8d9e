/*
 * Manages a one-time purchase that removes ads and keeps the ad-free state in ConsentPrefs.
 * Construction decodes a key in the background, then asks BillingManager on the main thread
 * whether the product is owned, stores the answer and sets initialized. requestAdFree checks that
 * no purchase is running and that ads still show, then fetches product details for
 * showPurchaseDialog, whose buy button starts the billing flow with the decoded key.
 * purchaseInProgress is cleared when the dialog cannot be shown, when it is dismissed and when
 * billing reports back.
 */
package com.norrifen.ads.application

import android.app.Application
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.SkuDetails
import com.norrifen.ads.R
import com.norrifen.ads.add.ConsentPrefs
import com.norrifen.billing.BillingManager
import com.norrifen.billing.ProductType
import com.norrifen.crypto.CryptUtil
import com.norrifen.lazy.DoubleArgLazy
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.util.AndroidUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class FreeAdManager private constructor (private val application: Application, testing: Boolean) {
    /**
     * getOrCreate, used by Context.freeAdManager, builds the manager through ::FreeAdManager, and
     * onCreated receives the same application and testing flag.
     */
    companion object : DoubleArgLazy<FreeAdManager, Application, Boolean>(::FreeAdManager) {
        var productId = "com.valsara.premium.ad"
            private set

        override fun onCreated(arg1: Application, arg2: Boolean) {
            // Uses Google Play's reserved test product ID only when testing is requested and the
            // app is a debug build.
            if (arg2 && AndroidUtils.isAppDebug(arg1)) productId = "android.test.purchased"
        }
    }

    val billing: BillingManager
    private lateinit var appKeyBase64: String
    /**
     * Set when key decoding throws, after which shouldShowAds returns false for the life of this
     * instance.
     */
    private var initFailed = false
    private var disabled = false
    /**
     * Blocks a second purchase dialog and is set in requestAdFree just before product details are
     * fetched.
     */
    private var purchaseInProgress = false
    /**
     * Becomes true once ownership is settled, on any of the three init paths below.
     */
    private var initialized = false

    init {
        if (testing) Log.d("Examplesoft", "Instance is for testing purpose")

        billing = BillingManager.getOrCreate(application)
        val context = application.applicationContext
        // A stored ad-free state skips key decoding and the billing checks.
        if (ConsentPrefs.instance.isFreeAd(context)) {
            appKeyBase64 = ""
            initialized = true
        } else {
            // Resources are read on the constructing thread before the work moves to a background
            // coroutine.
            val resources = context.resources
            val kAdmob = resources.getString(R.string.KAdmob)
            val rFree = resources.getString(R.string.RFree)
            val sFree = resources.getString(R.string.SFree)
            val mFree = resources.getString(R.string.MFree)

            // Do heavy initialization in background.
            // Since we use global scope, coroutine never cancels.
            GlobalScope.launch {
                appKeyBase64 = try {
                    CryptUtil.decode(kAdmob, rFree, sFree, mFree)
                } catch (e: Exception) {
                    // A failure here does not stop the ownership check below, so initialized still
                    // becomes true.
                    initFailed = true
                    ""
                }

                // Billing queries run on the main thread, and the saved result lets isAdFree
                // answer later without billing.
                withContext(Dispatchers.Main) {
                    billing.checkPurchaseType(ProductType.PRODUCT) { available ->
                        if (available) {
                            billing.checkProductOwned(productId, ProductType.PRODUCT) { purchased ->
                                ConsentPrefs.instance.saveFreeAd(context, purchased)
                                initialized = true
                            }
                        } else
                            initialized = true
                    }
                }
            }
        }
    }

    private fun showPurchaseDialog(skuDetails: SkuDetails?,  callback: ((Boolean)->Unit)?) {
        // Fail early in-case the prerequisites are not satisfied.
        if (skuDetails == null) {
            // Each early exit clears the flag set by requestAdFree so later requests are not
            // refused.
            purchaseInProgress = false
            callback?.invoke(false)
            return
        }
        val activity: AppCompatActivity? = billing.activity
        if (activity == null) {
            purchaseInProgress = false
            callback?.invoke(false)
            return
        }

        val view = activity.layoutInflater.inflate(R.layout.free_ad_purchase, null)
        view.findViewById<TextView>(R.id.price).text = skuDetails.price

        val context: Context = activity
        // The privacy link needs a browser, so it is hidden when none is available.
        if (AndroidUtils.hasBrowser(context)) {
            val privacyBtn = view.findViewById<TextView>(R.id.privacy)
            privacyBtn.setOnClickListener(PrivacyClickListener(activity))
        } else
            view.findViewById<TextView>(R.id.privacy).visibility= View.GONE

        // Not cancelable, so the user leaves through cancel or buy, and any dismissal clears
        // purchaseInProgress.
        val dialog: SmartAlertDialog = SmartAlertDialog(context, AlertStyle.CustomImage,
            cancelable = false, colorFullIcon = false)
            .setCustomImageRes(R.drawable.ad_free)
            .setTitleRes(R.string.purchaseDialogTitle)
            .setCustomView(view)
            .setOnDismissListener { _: SmartAlertDialog -> purchaseInProgress = false }

        view.findViewById<Button>(R.id.cancel).setOnClickListener(CancelClickListener(dialog, callback))
        view.findViewById<Button>(R.id.buy).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The result arrives later, after the dialog below has already been cancelled.
                billing.launchPurchaseFlow(skuDetails, key = appKeyBase64) { success, isOwned ->
                    purchaseInProgress = false
                    if (success == false) {
                        callback?.invoke(false)
                        return@launchPurchaseFlow
                    }
                    else {
                        // Persisting the flag makes isAdFree and shouldShowAds report the new
                        // state at once.
                        ConsentPrefs.instance.saveFreeAd(application, true)
                        callback?.invoke(true)
                        billing.activity?.let { SmartAlertDialog(it, AlertStyle.Success,
                            colorFullIcon = true, cancelable = true)
                            .setTitleRes(R.string.purchaseTitle)
                            .setMessageRes(R.string.congratulationMessage)
                            .setPositiveButtonRes(R.string.close)
                            .setAutoDismiss(2000)
                            .show()
                        }
                    }
                }
                dialog.cancel()
            }
        })
        dialog.show()
    }

    private fun waitForInit() {
        if (initialized)
            return

        // Polls on a separate global coroutine until initialization has completed.
        runBlocking {
            GlobalScope.launch(Dispatchers.Main) {
                while (initialized == false) {
                    delay(10)
                }
            }
        }
    }

    fun requestAdFree(callback: ((Boolean)->Unit)?) {
        waitForInit()
        // A purchase already underway makes a duplicate request fail with false.
        if (purchaseInProgress) {
            callback?.invoke(false)
            return
        }
        // Being ad-free already, a failed key decode or the disabled flag each refuse the request.
        if (!shouldShowAds()) {
            callback?.invoke(false)
            return
        }
        billing.checkPurchaseType(ProductType.PRODUCT) { isAvailable ->
            if (!isAvailable) {
                callback?.invoke(false)
                return@checkPurchaseType
            } else {
                // Marked before the fetch so a request arriving meanwhile is refused.
                purchaseInProgress = true
                billing.fetchSkuDetails(productId, ProductType.PRODUCT, true)  { skuDetails ->
                    showPurchaseDialog(skuDetails, callback)
                }
            }
        }
    }

    fun isAdFree(): Boolean {
        waitForInit()
        return ConsentPrefs.instance.isFreeAd(application)
    }

    fun shouldShowAds() = !isAdFree() && !initFailed && !disabled

    fun areAdsEnabled() = shouldShowAds()

    /**
     * Delegates to requestAdFree, so calling it starts the same purchase request.
     */
    fun addObserver(callback: ((Boolean)->Unit)?) = requestAdFree(callback)

}
