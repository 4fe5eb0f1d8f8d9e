/*
 * Queues alert dialogs described by resource ids and shows them one at a time on the
 * AppCompatActivity resumed most recently. As lifecycle callbacks it records each resumed
 * activity, clears it on destruction and retries the queue on resume, so alerts enqueued with no
 * activity wait until one appears. The constructor reads the version name once to set the
 * test-build flag.
 */
package com.norrifen.billing.alert;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norrifen.billing.ResourceIds;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AlertManager implements Application.ActivityLifecycleCallbacks {
    private AppCompatActivity currentActivity;
    /**
     * Pending alerts in first-in, first-out order; an entry leaves from index 0 when it is shown.
     */
    private final ArrayList<QueuedAlert> queue = new ArrayList(2);
    /**
     * True while a dialog from this queue is on screen; it keeps a second alert from opening over
     * the first.
     */
    private boolean showing;
    private boolean testBuild;

    private final class QueuedAlert {
        private final AlertStyle dialogType;
        private final int messageRes;
        private final int titleRes;

        public QueuedAlert(int titleRes, int messageRes, AlertStyle dialogType) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.dialogType = dialogType;
        }

        public final int getTitleRes() {
            return this.titleRes;
        }

        public final int getMessageRes() {
            return this.messageRes;
        }

        public final AlertStyle getDialogType() {
            return this.dialogType;
        }
    }

    public AlertManager(Application application) {
        Context context = application.getApplicationContext();
        try {
            // If the package lookup or the check below throws, the exception is swallowed and
            // testBuild stays false.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A "-T" marker in the version name flags a test build
            if (StringsKt.endsWith(versionName, "-T", false)) {
                this.testBuild = true;
            }
        } catch (Exception error) {
        }
    }

    public final AppCompatActivity getCurrentActivity() {
        return this.currentActivity;
    }

    /**
     * Adds the alert at the end of the queue and tries to show it at once; with no resumed
     * activity or another alert showing, it waits in the queue.
     */
    public final void enqueueAlert(int titleRes, int messageRes, AlertStyle dialogType) {
        this.queue.add(new QueuedAlert(titleRes, messageRes, dialogType));
        showNextAlert();
    }

    // Shows one queued alert at a time; dismissing it shows the next one
    private final void showNextAlert() {
        AppCompatActivity activity = this.currentActivity;
        if (!this.showing && activity != null && (queue.isEmpty() ^ true)) {
            this.showing = true;
            // Because showing is set first, calls made before this dialog is dismissed leave the
            // queue alone.
            QueuedAlert alert = (QueuedAlert) this.queue.remove(0);
            new SmartAlertDialog(activity, alert.getDialogType(), true, true, false).setTitleRes(alert.getTitleRes()).setMessageRes(alert.getMessageRes()).setPositiveButtonRes(ResourceIds.StringIds.close, null).setOnDismissListener((Function1<SmartAlertDialog, Unit>) dialog -> {
                // Clearing the flag before recursing lets the next queued alert, if any, open on
                // the current activity at dismiss time.
                this.showing = false;
                showNextAlert();
                return Unit.INSTANCE;
            }).show();
        }
    }

    public final boolean isTestBuild() {
        return this.testBuild;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only AppCompatActivity instances are tracked; resuming any other activity keeps the
        // previous one as current.
        if (activity instanceof AppCompatActivity) {
            this.currentActivity = (AppCompatActivity) activity;
            showNextAlert();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity clears the reference, so destroying an older activity after a
        // newer one resumed leaves the newer one in place.
        if (Intrinsics.areEqual(activity, this.currentActivity)) {
            this.currentActivity = null;
        }
    }
}
