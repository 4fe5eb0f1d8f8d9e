/*
 * Works out a GDPR consent status for ads and shows a dialog where the user can change it. On
 * construction it loads the stored status, asks the consent SDK for an update and starts a
 * timeout, and whichever of the three ends first calls consentReturned, only once.
 * showConsentDialog should be called only after that callback, because shouldShowConsentDialog
 * throws before then. The dialog buttons write the choice to both the SDK and ConsentPrefs through
 * saveConsentStatus, and an ad-free purchase button appears when the product details load.
 */
package com.norrifen.ads.gdpr

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.norrifen.ads.R
import com.norrifen.ads.add.ConsentPrefs
import com.norrifen.ads.application.FreeAdManager
import com.norrifen.ads.application.freeAdManager
import com.norrifen.billing.ProductType
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.util.AndroidUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Display the GDPR consent dialog and set consent on load strategy.
 *
 * @param activity The activity where the GDPR consent dialog is displayed.
 * @param consentReturned The callback called when the consent status is loaded. If no consent status loaded (un-know at on load) the reason parameter contains the failure reason.
 *
 */
class GdprConsentHelper(val activity: FragmentActivity, val consentReturned: (gdprController: GdprConsentHelper, consent: String, reason:String?) -> Unit) {
    /**
     * Set by whichever of the update, failure or timeout paths ends first, so later paths skip the
     * callback.
     */
    private var consentRetrieved = false
    /**
     * Set on failure or timeout; shouldShowConsentDialog then returns false and the dialog is
     * never shown.
     */
    private var consentFailed = false
    private val billingManager = activity.freeAdManager()
    private val consentInformation = ConsentInformation.getInstance(activity)
    /**
     * Starts from the stored value, so a status saved in an earlier session is used until the SDK
     * answers.
     */
    private var consentStatus = ConsentPrefs.loadConsent(activity)

    init {
        if (AndroidUtils.isAppDebug(activity)) Log.d(TAG, "The actual GDPR consent status is $consentStatus")

        consentInformation.requestConsentInfoUpdate(arrayOf(ADMOB_PUB_ID), object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consent: ConsentStatus) {
                if (AndroidUtils.isAppDebug(activity)) Log.d(TAG, "GDPR consent updated to $consent")
                // User's consent status successfully updated.
                saveConsentStatus(if (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) consent.name else ConsentPrefs.getNonPersonalizedValue())

                // If the timeout has already fired, this update still overwrites the stored
                // status, but the callback below is skipped.
                if (AndroidUtils.isAppDebug(activity)) Log.d(TAG, "GDPR consent updated to $consentStatus")
                if (!consentRetrieved) {
                    consentRetrieved = true
                    consentReturned.invoke(this@GdprConsentHelper, consentStatus, null)
                }
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                if (AndroidUtils.isAppDebug(activity)) Log.d(TAG, "Fail to update GDPR consent error is: $errorDescription")
                // A failure that arrives after a success or timeout changes nothing.
                if (!consentRetrieved) {
                    saveConsentStatus(ConsentPrefs.getNonPersonalizedValue())
                    consentRetrieved = true
                    consentFailed = true
                    consentReturned.invoke(this@GdprConsentHelper, consentStatus, errorDescription)
                }
            }
        })

        // Time out protection in case the consent status is not returned in time
        GlobalScope.launch(Dispatchers.Main) {
            // Runs on the main dispatcher, so consentRetrieved is checked after LoadTimeout
            // milliseconds.
            delay(LoadTimeout)
            if (!consentRetrieved) {
                if (AndroidUtils.isAppDebug(activity)) Log.d(TAG, "GDPR Time out")
                saveConsentStatus(ConsentPrefs.getNonPersonalizedValue())
                consentRetrieved = true
                consentFailed = true
                consentReturned.invoke(this@GdprConsentHelper, consentStatus, "Connection timeout to adservice.google.com")
            }
        }
    }

    private fun showBuyButton(
        view: View,
        dialog: SmartAlertDialog,
        show: Boolean
    ) {
        // When show is false the view is left as it is.
        if (show) {
            view.findViewById<Button>(R.id.btnBuy).run {
                visibility = View.VISIBLE
                setOnClickListener {
                    billingManager.requestAdFree {
                        if (it) {
                            // The dialog closes once the purchase reports success.
                            dialog.cancel()
                        }
                    }
                    // When a status was already stored, the dialog also closes at once on click,
                    // without waiting for the purchase result.
                    if (consentStatus!= ConsentPrefs.getUnknownValue())
                        dialog.cancel()
                }
            }

            view.findViewById<View>(R.id.buyLatter).run {
                visibility = View.GONE
            }

            return
        }
    }

    private fun saveConsentStatus(status: String) {
        // Skips the preference write when the status has not changed.
        if (consentStatus == status) return
        consentStatus = status

        ConsentPrefs.saveConsent(activity, status)
        if (AndroidUtils.isAppDebug(activity)) Log.d(TAG, "The GDPR consent status is set to $status")
    }

    /**
     * Displays the GDPR consent dialog.
     *
     * @param dialogCallback The callback method to be called when the GDPR consent dialog has been dismissed.
     */
    @SuppressLint("InflateParams")
    fun showConsentDialog(dialogCallback: (() -> Unit)? = null) {
        // True when a status other than unknown is stored. It is passed as showEvenIfAccepted, so
        // for example a stored personalized status still shows the dialog, and an unknown status
        // shows it through the unknown check.
        val changeConsent = consentStatus != ConsentPrefs.getUnknownValue()
        if (!shouldShowConsentDialog(changeConsent)) {
            dialogCallback?.invoke()
            return // Useless to display the GDPR consent dialog
        }

        // Inflated with a null root, as the lint suppression above allows.
        val view = LayoutInflater.from(activity).inflate(R.layout.gdpr_consent, null, false)

        val alert = SmartAlertDialog(
            activity,
            AlertStyle.CustomImage,
            changeConsent,
            changeConsent, true
        )
            .setCustomImageRes(R.drawable.dart)
            .setTitleText(activity.getString(R.string.consentDialogTitle))
            .setCustomView(view)
            .setOnDismissListener { _: SmartAlertDialog ->
                dialogCallback?.invoke()
            }

        if (AndroidUtils.hasBrowser(activity))
            alert.setNeutralButtonRes(R.string.Privacy) {
                activity.resources.getString(R.string.PrivacyURL).also { url ->
                    AndroidUtils.openBrowser(activity, url)
                }
                // The result of this lambda is changeConsent, returned to SmartAlertDialog.
                changeConsent
            }

        // The buy button is only offered when the user is changing an earlier choice and ads are
        // still shown. It becomes visible only if the SKU details come back non-null.
        if (changeConsent && billingManager.shouldShowAds()) {
            billingManager.billing.fetchSkuDetails(FreeAdManager.productId, ProductType.PRODUCT, false) {
                showBuyButton(view, alert, it != null)
            }
        }

        view.findViewById<Button>(R.id.btnConsentYes).setOnClickListener {
            // The SDK and the local preference are both updated, so the next launch starts from
            // this choice.
            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED)
            saveConsentStatus(ConsentPrefs.getPersonalizedValue())
            alert.cancel()
        }

        view.findViewById<Button>(R.id.btnConsentNo).setOnClickListener {
            consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED)
            saveConsentStatus( ConsentPrefs.getNonPersonalizedValue())
            alert.cancel()
        }

        alert.show()
    }

    /**
     * Determines whether to show the GDPR consent dialog.
     *
     * Callers should ensure that [consentRetrieved] is set to true before calling this method.
     * @param showEvenIfAccepted Determines whether the consent dialog can be displayed if the user has already accepted.
     */
    fun shouldShowConsentDialog(showEvenIfAccepted: Boolean): Boolean {
        // Throws if called before consentReturned has been invoked.
        if (!consentRetrieved) {
            throw IllegalArgumentException("Consent status not retrieved")
        }
        // The checks run in order: failed retrieval, ad-free purchase, then a location outside the
        // EEA each suppress the dialog.
        if (consentFailed) return false
        if (billingManager.isAdFree()) return false
        if (!consentInformation.isRequestLocationInEeaOrUnknown()) return false // Not european

        // Without showEvenIfAccepted, the dialog is shown only while the status is still unknown.
        return if (showEvenIfAccepted) true else consentStatus == ConsentPrefs.getUnknownValue()
    }


    companion object {
        private const val TAG = "Examplesoft"
        private const val ADMOB_PUB_ID = "pub-0000000000000000"
        /**
         * Milliseconds passed to delay in the timeout coroutine.
         */
        const val LoadTimeout : Long = 1000 // one second
    }
}
