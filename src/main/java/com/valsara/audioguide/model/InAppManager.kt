/*
 * Tracks whether the in-app product has been bought. It keeps the flag in private
 * SharedPreferences and uses BillingManager for price lookup, purchase and restore. Instances come
 * from the companion's getOrCreate. The companion's onCreated decodes a license key from four
 * string resources on a background coroutine, keeps the key and a failure flag in shared volatile
 * fields, then calls restorePurchase on the main thread. verifyPurchase launches the purchase flow
 * only while that key is non-empty, and it writes the outcome to the flag isUnlocked reads.
 */
package com.valsara.audioguide.model

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.valsara.audioguide.R
import com.norrifen.billing.BillingManager
import com.norrifen.billing.ProductType
import com.norrifen.crypto.CryptUtil
import com.norrifen.lazy.SingleArgLazy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InAppManager private constructor(
        private val application: Application
) {
    private val billing = BillingManager.getOrCreate(application)

    private fun productId(): String {
        return "com.valsara.inapp.unlimited"
    }
    /**
     * Re-fetched on every access; storeUnlocked and isUnlocked share its single boolean entry.
     */
    private val prefs: SharedPreferences
        get() = application.getSharedPreferences("com.valsara.inapp", Context.MODE_PRIVATE)

    private fun storeUnlocked(unlocked: Boolean) {
        prefs.edit().putBoolean("AudioGuide", unlocked).apply()
    }
    fun isUnlocked(): Boolean {
            // Defaults to false, so the product counts as locked until a purchase or restore
            // stores true.
            return prefs.getBoolean("AudioGuide", false)
        }

    /**
     * The callback receives the product's price string, or null when no details come back.
     */
    fun fetchPurchaseToken(callBack: (String?) -> Unit) {
        billing.fetchSkuDetails(productId(), ProductType.PRODUCT, false) { details ->
            callBack.invoke(details?.price)
        }
    }

    fun verifyPurchase(callBack: (Boolean) -> Unit) {
        // An empty key means decoding has not finished, decoding failed, or restorePurchase
        // cleared it. In that case no billing call is made, and the callback gets
        // !purchaseUnavailable directly.
        if (licenseKey != "") {
            billing.fetchSkuDetails(productId(), ProductType.PRODUCT, true) { details ->
                if (details != null) {
                    billing.launchPurchaseFlow(details, licenseKey) { success, _ ->
                        storeUnlocked(success)
                        callBack.invoke(success)
                    }
                }
            }
        } else {
            callBack.invoke(!purchaseUnavailable)
        }
    }

    /**
     * Called by the coroutine started in onCreated once it has decoded the key (not from the
     * constructor, where the key is still empty and the restore would be skipped).
     */
    private fun restorePurchase() {
        // Restore an earlier purchase once the license key is known
        if (!isUnlocked() 
                && licenseKey != ""
        ) {
            if (!purchaseUnavailable) {
                // Ownership is checked only after the product type is reported valid; otherwise
                // nothing is stored.
                billing.checkPurchaseType(ProductType.PRODUCT) { valid ->
                    if (valid) {
                        billing.checkProductOwned(productId(), ProductType.PRODUCT) { owned ->
                            storeUnlocked(owned)
                            // Clearing the key after a confirmed restore sends later
                            // verifyPurchase calls down the branch that skips billing.
                            if (owned) {
                                licenseKey = ""
                            }
                        }
                    }
                }
            }

        }
    }

    companion object : SingleArgLazy<InAppManager, Application>(::InAppManager) {
        private var ready = false

        @Volatile
        private var licenseKey = ""

        /**
         * Becomes true only when decoding throws; verifyPurchase then reports false.
         */
        @Volatile
        private var purchaseUnavailable = false

        private fun setUnavailable(unavailable: Boolean) {
            purchaseUnavailable = unavailable
        }

        @Volatile
        private var initialized = false

        /**
         * Resource strings are read on the calling thread. The coroutine runs on
         * Dispatchers.Default, because GlobalScope.launch is given no dispatcher.
         */
        override fun onCreated(arg: Application) {
            with (arg.applicationContext) {
                with (resources) {
                    ready = getBoolean(R.bool.agu)
                    val kAdMob = getString(R.string.KAdmob)
                    val rFree = getString(R.string.RFree)
                    val sFree = getString(R.string.SFree)
                    val mFree = getString(R.string.MFree)
                    GlobalScope.launch {
                        // Any exception yields an empty key plus the unavailable flag, so billing
                        // is never asked to verify with a half-decoded key.
                        licenseKey = try {
                            CryptUtil.decode(
                                    kAdMob,
                                    rFree,
                                    sFree,
                                    mFree
                            )
                        } catch (e: Exception) {
                            setUnavailable(true)
                            ""
                        }
                        initialized = true
                        // This must follow the licenseKey assignment, because restorePurchase
                        // skips the restore while the key is empty.
                        withContext(Dispatchers.Main) { getOrCreate(arg).restorePurchase() }
                    }
                }
            }
        }
    }
}
