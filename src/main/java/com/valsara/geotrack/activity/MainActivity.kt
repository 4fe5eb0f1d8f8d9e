/*
 * Hosts a tabbed view pager and a drawer, and acts on the current intent each time the activity
 * resumes. A data URI starts a file import through a retained task fragment, while NewWayPoint and
 * WaypointId extras trigger a waypoint refresh or an audio or note dialog. An import that lacks
 * storage permission parks a retry in permissionCallback, which onPermissionResult fires for
 * request 315. onCreate restores the page index saved by onSaveInstanceState and re-attaches a
 * surviving task fragment, and getTask creates one on demand.
 */
package com.valsara.geotrack.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.view.GravityCompat
import com.valsara.geotrack.R
import com.valsara.geotrack.activity.ads.AdFragment
import com.valsara.geotrack.activity.dialog.AppRater
import com.valsara.geotrack.activity.errors.ImportTask
import com.valsara.geotrack.application.AppApplication
import com.valsara.geotrack.common.Assertions
import com.valsara.geotrack.maps.notes.NoteDialog
import com.valsara.geotrack.maps.notes.PlayAudioDialog
import com.valsara.geotrack.util.RatingTracker
import com.valsara.geotrack.sensor.LocationSensor
import com.valsara.geotrack.sensor.locationSensor
import com.norrifen.permission.OnPermissionListener
import com.norrifen.task.RetainedTaskFragment
import com.norrifen.task.TaskProvider
import com.norrifen.threads.waitForCondition
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : MainActivity2(), OnPermissionListener, TaskProvider {
    private var permissionCallback: ((Int, Int) -> Unit)? = null
    private var fragmentLoader: RetainedTaskFragment? = null

    private var pendingFile: File? = null
    /**
     * The callback is set before the permission check. If permission is missing, it stays armed,
     * so a granted result (1) for request 315 re-enters this method and retries.
     */
    private fun importPendingFile() {
        val file: File = pendingFile ?: return
        if (!file.exists()) return
        // Retry the import once the storage permission (request 315) has been granted
        permissionCallback = {
            request: Int, result: Int ->
            Assertions.check(request == 315, "Not the REQUEST_STORAGE_PERMISSION")
            permissionCallback = null
            if (result == 1) {
                importPendingFile()
            }
        }
        // Returning here leaves permissionCallback in place for the later permission result.
        if (!AppApplication.checkStoragePermission()) {
            return
        }
        permissionCallback = null

        // lastImportedFile lives in the companion object, so a recreated activity resuming with
        // the same intent skips the same path. File equality compares paths.
        if (file != lastImportedFile) {
            val task = getTask("com.valsara.geotrack.loadFragment")
            val retainedTask = task.executeTask(
                getString(R.string.LoadingFile),
                getString(R.string.File) + " " + file + getString(R.string.MayBeLong),
                2,
                ImportTask(file)
            )
            // A null result means the task was not started. lastImportedFile is set only on
            // success, so a later resume can retry the same file.
            if (retainedTask == null) {
                Toast.makeText(this, R.string.CantImport, Toast.LENGTH_SHORT).show()
            } else lastImportedFile = file
        }
    }

    /**
     * Returns the cached fragment, and looks it up or creates it by id only when none is cached.
     */
    override fun getTask(id: String): RetainedTaskFragment {
        Assertions.check(id == "com.valsara.geotrack.loadFragment", "Only LOAD_FRAGMENT is supported")
        return fragmentLoader ?: RetainedTaskFragment.getOrCreateTask(
            this,
            id
        ).also { fragmentLoader = it }
    }

    override fun onPermissionResult(requestCode: Int, resultCode: Int) {
        // Request 314 with result 1 turns on GPS status, and a null sensor is skipped.
        if (requestCode == 314 && resultCode == 1) {
            val locationSensor: LocationSensor? = this.locationSensor
            locationSensor?.enableGpsStatus()
        }
        // Only request 315 is forwarded, which matches the assertion inside the callback. With no
        // pending import the callback is null and nothing runs.
        if (requestCode == 315) permissionCallback?.invoke(requestCode, resultCode)
    }

    fun showFragment(fragment: AdFragment, tabIndex: Int) {
        viewPager.setPageFragment(fragment, tabIndex)
    }

    public override fun onBackPressed() {
        // With the drawer open, the default handling runs directly. On any page other than 0 the
        // map fragment is not asked; on page 0 it may consume the press and end handling here.
        if (!drawer_layout.isDrawerOpen(GravityCompat.START)) {
            if (viewPager.currentSelectedPage != 0) {
            } else if (viewPager.getMapFragment().consumeBackPress()) {
                return
            }
            if (RatingTracker.INSTANCE.shouldShowPrompt()) {
                val continuation = {super.onBackPressed()}
                // The rating dialog takes over, and the default back handling runs only if the
                // dialog invokes the continuation.
                AppRater(this).rateAppWithCallback(continuation)
                return
            }
        }
        super.onBackPressed()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabs.setupWithViewPager(viewPager)
        viewPager.tabs = tabs
        // Restores the page index written by onSaveInstanceState, defaulting to page 0.
        if (savedInstanceState != null) viewPager.currentSelectedPage = savedInstanceState.getInt("viewPagerPage", 0)

        fragmentLoader = RetainedTaskFragment.findTask(this, "com.valsara.geotrack.loadFragment")

        // A retained fragment without a job is dropped, so getTask fetches or creates one when an
        // import starts.
        if (fragmentLoader?.job == null) fragmentLoader = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("viewPagerPage", viewPager.currentSelectedPage)
    }

    protected override fun onPause() {
        super.onPause()
        viewPager.setCurrentFragmentActivationU(false)
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets onResume, which runs afterwards, act on the new data and
        // extras.
        setIntent(intent)
    }

    override protected fun onResume() {
        super.onResume()
        viewPager.setCurrentFragmentActivationU(true)

        var showMapOperationsMenu = true
        val intent = this.intent
        if (intent != null) {
            val uri = intent.data
            if (uri != null) {
                // A data URI takes precedence: clearing this flag blocks both the waypoint and the
                // dialog handling below.
                showMapOperationsMenu = false
                setResult(Activity.RESULT_OK, Intent())
                pendingFile = File(uri.path)
                importPendingFile()
            }
            if (showMapOperationsMenu) {
                val extraBundle = intent.extras
                if (extraBundle != null) {
                    val waypointOnly = extraBundle.getBoolean("NewWayPoint", false)
                    if (waypointOnly) {
                        showMapOperationsMenu = false
                        // The extra is removed so that a later resume with the same intent does
                        // not repeat this step.
                        this.intent.removeExtra("NewWayPoint")
                        val viewModel = AppApplication.trackingViewModel ?: return
                        GlobalScope.launch {
                            // The refresh runs only if tracking starts within 5000 ms, on the
                            // main thread: the new waypoint opens its edit dialog.
                            if (waitForCondition(5000L) { viewModel.isTracking }) {
                                withContext(Dispatchers.Main) {
                                    viewModel.refresh()
                                }
                            } // Wait up to 5 s for tracking to start, then refresh.
                        }
                    }
                }
            }
            val extras = intent.extras // Get the objects id
            val objId = extras?.getLong(
                "WaypointId",
                -1L
            ) ?: -1L
            // The id must be positive, and missing extras yield -1, which is ignored. Removing the
            // extra stops repeated resumes from reopening the dialog. Actions other than the two
            // listed do nothing.
            if (showMapOperationsMenu && objId > 0L) {
                this.intent.removeExtra("WaypointId")
                when (intent.action) {
                    "com.valsara.audioguide.service.audio" -> PlayAudioDialog(this).play(objId) {}
                    "com.valsara.audioguide.service.note" -> NoteDialog(this).openView(objId) {}
                }
            }
        }
    }


    companion object {
        /**
         * Shared by all instances, so it outlives activity recreation within the process.
         */
        private var lastImportedFile: File? = null
    }
}
