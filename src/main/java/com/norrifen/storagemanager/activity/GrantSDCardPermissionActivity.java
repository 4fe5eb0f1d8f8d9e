/*
 * Lets the user pick a storage tree in the system document tree picker and checks that the chosen
 * tree gives SD card write access, finishing with result -1 on success and 0 otherwise.
 * triggerStorageAccessFramework starts the picker with request code 466. onActivityResult then
 * persists the returned URI through VolumeManager and tests write permission on it. When the test
 * fails, an error dialog offers to retry, which starts the picker again, or to give up with result
 * 0. Back and the action bar item matched in onOptionsItemSelected also finish with result 0.
 */
package com.norrifen.storagemanager.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;
import com.norrifen.storagemanager.AppResources;
import com.norrifen.storagemanager.volumes.VolumeManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class GrantSDCardPermissionActivity extends AppCompatActivity {

    /**
     * Builds the non-cancellable error dialog shown after a failed write check; the positive
     * button reopens the picker so another tree can be chosen, and the negative button ends the
     * activity with result 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final void showPermissionDeniedDialog() {
        (new SmartAlertDialog(this, AlertStyle.Error, false, false, false))
                .setTitleRes(AppResources.StringRes.SDPermFailure)
                .setMessageRes(AppResources.StringRes.SDPermMsg)
                .setPositiveButtonRes(AppResources.StringRes.SDPermYes, new Function1<SmartAlertDialog, Boolean>() {
                    final public Boolean invoke(SmartAlertDialog alert) {
                        Intrinsics.checkParameterIsNotNull(alert, "it");
                        // Passes null because triggerStorageAccessFramework never reads its view
                        // argument.
                        GrantSDCardPermissionActivity.this.triggerStorageAccessFramework((View)null);
                        return true;
                    }
                })
                .setNegativeButtonRes(AppResources.StringRes.SDPermNo, new Function1<SmartAlertDialog, Boolean>() {
                    final public Boolean invoke(SmartAlertDialog alert) {
                        Intrinsics.checkParameterIsNotNull(alert, "it");
                        GrantSDCardPermissionActivity.this.setResult(0);
                        GrantSDCardPermissionActivity.this.finish();
                        return true;
                    }
                })
                .show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 466 is the request code of the document tree picker
        if (requestCode == 466 && resultCode == -1) {
            Uri treeUri;
            // The picker may return no intent; treeUri then stays null and control falls through
            // to the result 0 exit.
            if (data != null) {
                treeUri = data.getData();
            } else {
                treeUri = null;
            }

            if (treeUri != null) {
                // The URI is persisted before the write check, and on failure releaseTreeUri is
                // called before the retry dialog opens.
                VolumeManager.INSTANCE.persistTreeUri((Context)this, treeUri);
                if (!VolumeManager.INSTANCE.hasSdCardWritePermission((Context)this, treeUri)) {
                    VolumeManager.INSTANCE.releaseTreeUri((Context)this);
                    this.showPermissionDeniedDialog();
                    // Returning here keeps the activity alive under the dialog instead of
                    // finishing it.
                    return;
                }
                this.setResult(-1);
                this.finish();
                return;
            }
        }

        // Also reached for any other request code, a cancelled picker or a missing URI, and all of
        // these finish with result 0.
        this.setResult(0);
        this.finish();
    }

    public void onBackPressed() {
        this.setResult(0);
        this.finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(AppResources.LayoutRes.activity_grant_sdcard_permission);
        androidx.appcompat.app.ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            // Enabled only when the theme provides an action bar; a null bar is skipped.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        // Any other item id goes to the superclass, and the matched id is handled like Back,
        // finishing with result 0.
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        } else {
            this.onBackPressed();
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void triggerStorageAccessFramework(View view) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");

        try {
            // With no app to handle the tree picker, the activity stays open and shows a toast
            // instead of crashing.
            this.startActivityForResult(intent, 466);
        } catch (ActivityNotFoundException exception) {
            CharSequence text = (CharSequence)"Cannot launch Activity";
            Toast toast = Toast.makeText((Context)this, text, Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Single shared Companion instance; the class declares nothing but its constructors.
     */
    public static final GrantSDCardPermissionActivity.Companion Companion = new GrantSDCardPermissionActivity.Companion(null);

    public static final class Companion {

        private Companion() {
        }

        /**
         * Ignores the marker and only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
