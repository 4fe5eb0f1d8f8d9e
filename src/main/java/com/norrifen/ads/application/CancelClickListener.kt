/*
 * Turns the purchase dialog itself into a closing notice when cancel is pressed, dropping the
 * purchase view; its close button reports false to the callback.
 */
package com.norrifen.ads.application

import android.view.View

import com.norrifen.ads.R
import com.norrifen.smartalert.SmartAlertDialog

class CancelClickListener(private val dialog: SmartAlertDialog,
                          private val callback: ((Boolean)->Unit)?
): View.OnClickListener {

    override fun onClick(view: View) {
        dialog.setTitleRes(R.string.later)
            .setCustomView(null)
            .setMessageRes(R.string.freeAdCancelMsg)
            .setPositiveButtonRes(R.string.close) { dialog -> callback?.invoke(false); true }
    }

}
