/*
 * Wraps a runtime permission request in a fragment with no view that a FragmentActivity hosts and
 * that reports back through OnPermissionListener, which the activity must implement. newInstance
 * finds or adds the fragment by tag and stores the request code, permission list and optional
 * dialog texts in its arguments, and onCreate reads and checks them. requestPermissions chooses
 * between answering at once, asking the system, showing a rationale dialog first, or showing a
 * sorry dialog. onRequestPermissionsResult maps the system's answer to 1, 0 or -1. The companion's
 * group checks count a group as held when any one of its permissions is granted.
 */
package com.norrifen.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norrifen.smartalert.AlertStyle
import com.norrifen.smartalert.SmartAlertDialog

class PermissionRequestFragment : Fragment() {
    /**
     * The host activity implements this, and onAttach throws for any context that does not.
     */
    interface OnPermissionListener {
        companion object Holder

        // result: 1 granted, 0 denied but may be asked again, -1 denied
        fun onPermissionResult(requestId: Int, result: Int)
    }

    companion object {
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        private val STORAGE_PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Returns on the first granted permission, so one granted member is enough for the whole
         * group; an empty array gives false.
         */
        fun hasAnyPermissionGranted(context: Context, permissions: Array<String>) : Boolean  {
            permissions.forEach {
                if (isPermissionGranted(context, it)) {
                    return true
                }
            }
            return false
        }

        fun isPermissionGranted(context: Context, permission: String) : Boolean  {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        fun isRecordAudioGranted(context: Context) : Boolean {
            return isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)
        }

        /**
         * Because the check is any-of, either fine or coarse location alone satisfies it, and
         * likewise either storage permission.
         */
        fun hasLocationPermissions(context: Context) = hasAnyPermissionGranted(context, LOCATION_PERMISSIONS)
        fun hasStoragePermissions(context: Context) = hasAnyPermissionGranted(context, STORAGE_PERMISSIONS)

        /**
         * Looks up an existing fragment under the tag made by appending requestCode to id, so "A."
         * with 7 gives "A.7". If one is found it is returned unchanged, and the permissions and
         * texts passed here are ignored in favour of its stored arguments.
         */
        fun newInstance(context: FragmentActivity, id: String, permissions: Array<String>, requestCode: Int, rationale: Array<String>?, sorry: Array<String>? ) : PermissionRequestFragment {
            val fm = context.supportFragmentManager
            val tag = "$id$requestCode"
            var fragment = fm.findFragmentByTag(tag) as PermissionRequestFragment?
            if (fragment == null) {
                fragment = PermissionRequestFragment()
                val tran = fm.beginTransaction()
                tran.add(fragment, tag).commit()
                val args = Bundle()
                args.putInt("RequestCode", requestCode)
                args.putStringArray("Permissions", permissions)
                // Text arrays with fewer than three entries are dropped here without error, so the
                // fragment then behaves as if no dialog text was given.
                if (rationale != null && rationale.size >= 3) {
                    args.putStringArray("DialogRationale", rationale)
                }
                if (sorry != null && sorry.size >= 3) {
                    args.putStringArray("DialogSorry", sorry)
                }
                fragment.arguments = args
            }
            return fragment
        }

        fun newLocationInstance(context: FragmentActivity, requestCode: Int, rationale: Array<String>?, sorry: Array<String>? ) : PermissionRequestFragment
            = newInstance(context,"com.valsara.androidperm.LOCATION." , LOCATION_PERMISSIONS, requestCode, rationale, sorry)

        fun newStorageInstance(context: FragmentActivity, requestCode: Int, rationale: Array<String>?, sorry: Array<String>? ) : PermissionRequestFragment
                = newInstance(context,"com.valsara.androidperm.STORAGE." , STORAGE_PERMISSIONS, requestCode, rationale, sorry)
    }

    private lateinit var permissions: Array<String>
    private var listener: OnPermissionListener? = null
    private var rationale: Array<String>? = null  //[title, message, close text]
    private var sorry: Array<String>? = null //[title, message, close text]
    /**
     * -1 means unset, and onCreate throws for any negative code.
     */
    private var requestCode: Int = -1

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (!(context is FragmentActivity)) {
            throw IllegalArgumentException("Fragment should be attached to an FragmentActivity")
        }
        if (!(context is PermissionRequestFragment.OnPermissionListener)) {
            throw IllegalArgumentException("The fragment activity should implements RequestPermissionFragment.OnPermission")
        }
        // The listener is set only between attach and detach; requestPermissions and
        // onRequestPermissionsResult return early while it is null.
        listener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so its fields stay in place and
        // newInstance can find it again by tag.
        retainInstance = true

        val args = arguments ?: throw IllegalArgumentException("Arguments should be provided")

        requestCode = args.getInt("RequestCode", -1)
        if (requestCode < 0) {
            throw IllegalArgumentException("A request code should be provided")
        }

        val perms = args.getStringArray("Permissions")
        if (perms == null || perms.isEmpty()) {
            throw IllegalArgumentException("Permissions should be provided")
        }
        permissions = perms

        rationale = args.getStringArray("DialogRationale")
        rationale?.let {
            if (it.size < 3)
                throw IllegalArgumentException("The rationale text strings should have a length of 3")
        }

        sorry = args.getStringArray("DialogSorry")
        sorry?.let {
            if (it.size < 3)
                throw IllegalArgumentException("The sorry text strings should have a length of 3")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Call only while attached; before attach or after detach the listener is null and nothing
     * happens.
     */
    fun requestPermissions() {
        val ctx = listener as Context? ?: return
        // If any permission is already granted, this reports 1 without any system prompt.
        if (hasAnyPermissionGranted(ctx, permissions)) {
            listener!!.onPermissionResult(requestCode, 1)
            return
        }

        var firstTimeRequest = false
        // If at least one permission is not yet marked in PermissionRequests, it is marked and the
        // system dialog is shown directly. Before any request the rationale check returns false,
        // which would otherwise look like a permanent denial.
        permissions.forEach {
            if (!PermissionRequests.isRequested(ctx, it)) {
                PermissionRequests.markRequested(ctx, it)
                firstTimeRequest = true
            }
        }
        if (firstTimeRequest) {
            requestPermissions(permissions, requestCode)
        } else {
            // prompted becomes true if the system wants a rationale for any permission; if it
            // wants none, the code treats the denial as permanent and takes the sorry path.
            var prompted = false
            permissions.forEach {
                if (shouldShowRequestPermissionRationale(it)) {
                    prompted = true
                    return@forEach
                }
            }
            if (prompted) {
                // With rationale texts, the system request waits until the dialog's button is
                // pressed; without them the request is made at once.
                rationale?.let { rationale ->
                    SmartAlertDialog(ctx, AlertStyle.Warning, false, false)
                        .setTitleText(rationale[0])
                        .setMessageText(rationale[1])
                        .setNegativeButton(rationale[2]) {
                            requestPermissions(permissions, requestCode)
                            true
                        }
                        .show()
                } ?: requestPermissions(permissions, requestCode)
            } else {
                showSorryDialog(ctx)
            }
        }
    }

    /**
     * Reports -1 after the user closes the error dialog, or right away when no sorry texts were
     * given.
     */
    private fun showSorryDialog(context: Context) {
        sorry?.let {
            SmartAlertDialog(context, AlertStyle.Error, false, false)
                .setTitleText(it[0])
                .setMessageText(it[1])
                .setNegativeButton(it[2]) {
                    listener?.onPermissionResult(requestCode, -1)
                    true
                }
                .show()
        } ?: listener?.onPermissionResult(requestCode, -1)
    }

    override fun onRequestPermissionsResult(rc: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes go to the base class.
        if (rc == requestCode) {
            val ctx = listener as Context? ?: return
            // Checks the current grant state through the checker instead of reading grantResults.
            if (hasAnyPermissionGranted(ctx, permissions)) {
                listener!!.onPermissionResult(rc, 1)
            } else {
                // If a rationale is still wanted, the user declined but can be asked again,
                // reported as 0; if none is wanted after a request, the denial is treated as
                // permanent and the sorry dialog is shown.
                var prompted = false
                permissions.forEach {
                    if (shouldShowRequestPermissionRationale(it)) {
                        prompted = true
                        return@forEach
                    }
                }
                if (prompted) {
                    listener!!.onPermissionResult(rc, 0)
                } else {
                    showSorryDialog(ctx)
                }
            }
        } else {
            super.onRequestPermissionsResult(rc, permissions, grantResults)
        }
    }
}
