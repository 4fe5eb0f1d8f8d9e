/*
 * Shows a dialog with a QR code and the current date and time in both GMT and the local zone,
 * redrawn once a second. showAndStartClock shows the dialog and starts a main-thread loop stored
 * in clockJob. Dismissing the dialog or destroying the owning activity cancels that loop. The QR
 * payload is the number of whole seconds since a fixed offset, wrapped in angle brackets.
 */
package com.valsara.geotrack.activity.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.zxing.BarcodeFormat
import com.valsara.geotrack.R
import com.valsara.geotrack.util.QrCodeGenerator
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.util.AndroidUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CalibrationDialog(context: AppCompatActivity) {

    private var clockJob: Job? = null

    /**
     * Follows the user's 12/24-hour setting. It must be declared before the SimpleDateFormat
     * fields, because property initializers run in order and those fields read this value.
     */
    private val timeFormatPattern =
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            "HH:mm:ss"
        } else {
            "hh:mm:ss a"
        }

    /**
     * The GMT and local formatters are separate instances because init changes the time zone of
     * the GMT pair only. The local pair keeps the default zone.
     */
    private val gmtDateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(context)
    private val gmtTimeFormat = SimpleDateFormat(timeFormatPattern, Locale.getDefault())

    private val localDateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(context)
    private val localTimeFormat = SimpleDateFormat(timeFormatPattern, Locale.getDefault())

    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(context)
        .inflate(R.layout.calibration, null)

    private val barcodeView: ImageView = contentView.findViewById(R.id.barcode)
    private val gmtDateView: TextView = contentView.findViewById(R.id.gmtDate)
    private val gmtTimeView: TextView = contentView.findViewById(R.id.gmtTime)
    private val localDateView: TextView = contentView.findViewById(R.id.localDate)
    private val localTimeView: TextView = contentView.findViewById(R.id.localTime)

    private val dialog: SmartAlertDialog = SmartAlertDialog(context, AlertStyle.Normal, true, true)
        .setTitleRes(R.string.calibrationTitle)
        .setCustomView(contentView)
        .setPositiveButtonRes(R.string.calibrationOk)

    private companion object {
        private const val BARCODE_UPDATE_IN_MILLISECONDS = 1000L
        // These seconds are subtracted from the current time before encoding. The next line
        // multiplies by a Long because the millisecond value exceeds the Int range.
        private const val SECONDS_OFFSET = 1483228800
        private const val MILLIS_OFFSET = SECONDS_OFFSET * 1000L
    }

    init {
        // TimeZone.getTimeZone returns GMT for IDs it does not recognise, so these formatters
        // print GMT either way.
        gmtTimeFormat.timeZone = TimeZone.getTimeZone("gmt")
        gmtDateFormat.timeZone = TimeZone.getTimeZone("gmt")

        // ---- Neutral button if browser exists ----
        if (AndroidUtils.hasBrowser(context)) {
            dialog.setNeutralButton("PicaGeoTag") {
                AndroidUtils.openBrowser(
                    context,
                    context.getString(R.string.calibrationPicaGeoTagURL)
                )
                true
            }
        }

        dialog.setOnDismissListener(DialogInterface.OnDismissListener {
            // Dismissing stops the refresh loop, as does destroying the activity. Without this
            // line, the loop would keep redrawing hidden views once a second.
            clockJob?.cancel()
            clockJob = null
        })

        context.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                clockJob?.cancel()
                clockJob = null
            }
        })
    }

    private fun updateClockViews() {
        val now = System.currentTimeMillis()
        // Integer division truncates to whole seconds. For example, if now is MILLIS_OFFSET plus
        // 12,345 ms, the string is "<12>".
        val barcodeString = "<" + (now - MILLIS_OFFSET) / 1000 + ">"
        // The bitmap is sized to the image view's current width and height.
        val barcodeBitmap = QrCodeGenerator.INSTANCE.encode(
            barcodeView.width,
            barcodeView.height,
            barcodeString,
            BarcodeFormat.QR_CODE
        )
        barcodeView.setImageBitmap(barcodeBitmap)

        val nowDate = Date(now)
        gmtDateView.text = gmtDateFormat.format(nowDate)
        gmtTimeView.text = gmtTimeFormat.format(nowDate)
        localDateView.text = localDateFormat.format(nowDate)
        localTimeView.text = localTimeFormat.format(nowDate)
    }

    fun showAndStartClock() {
        dialog.show()
        // Drawn immediately so the dialog does not show empty views for the first second.
        updateClockViews()

        clockJob?.cancel() // prevent duplicate loops

        // The loop runs on the main thread because it updates views. Cancellation ends it either
        // through the isActive check or by interrupting delay.
        clockJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(BARCODE_UPDATE_IN_MILLISECONDS)
                updateClockViews()
            }
        }
    }

}
