/*
 * Opens MainActivity and runs each navigation drawer entry through the drawer menu, checking the
 * dialog, toast or started intent it produces. select fires an entry, idles 1 s and returns the
 * next started activity intent; for entries that only show a dialog or a toast that intent goes
 * unused. The second test picks a map source from the options menu and checks that it is saved in
 * the map preferences and shown as checked.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.activity.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.norrifen.storagemanager.activity.GrantSDCardPermissionActivity;
import com.valsara.geotrack.R;
import com.valsara.geotrack.maps.MapPreferencesKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's drawer entries and options menu, each doing what it names. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private MainActivity main;

    /**
     * Fires the entry with flags 0 and returns whatever intent the activity started, or null when
     * it started none.
     */
    private Intent select(int id) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(id, 0);
        idle(1000);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads the title TextView of the latest dialog, found through the alert library's title id.
     */
    private String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(com.norrifen.smartalert.R.id.title_text)).getText().toString();
    }

    @Test
    public void drawerEntriesOpenTheirScreenDialogOrIntent() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri store = Uri.parse(app.getString(R.string.store_uri_g));
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "market";
        market.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), market);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);

        select(R.id.nav_about);
        assertEquals("About GeoTrack", dialogTitle());
        select(R.id.nav_calib);
        assertEquals("Calibration clock", dialogTitle());
        assertFalse(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.gmtTime)).getText().toString().isEmpty());
        select(R.id.nav_gdpr);
        // The consent dialog shown by the GDPR entry is answered before the next entry is
        // selected.
        ShadowDialog.getLatestDialog().findViewById(com.norrifen.ads.R.id.btnConsentYes).performClick();
        assertEquals(GrantSDCardPermissionActivity.class.getName(), select(R.id.nav_grant_perm).getComponent().getClassName());
        select(R.id.nav_rev_perm);
        // The revoke entry reports through a toast, not a started activity.
        assertEquals("SD card rights removed", ShadowToast.getTextOfLatestToast());
        assertEquals(store, select(R.id.nav_rate).getData());
        assertEquals(SettingActivity.class.getName(), select(R.id.nav_setting).getComponent().getClassName());
        Intent share = select(R.id.nav_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.thisAppRocks), share.getStringExtra(Intent.EXTRA_TEXT));
        Intent stats = select(R.id.nav_stat);
        assertEquals(StatActivity.class.getName(), stats.getComponent().getClassName());
        // The started intent is given to a new StatActivity, so that screen must set up from it.
        Robolectric.buildActivity(StatActivity.class, stats).setup();
    }

    @Test
    public void mapSourceChoiceIsStoredAndChecked() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.PrefKeyTopo);
        assertEquals("Topo", MapPreferencesKt.mapPreferences(main).getMapSource());
        Menu menu = shadowOf(main).getOptionsMenu();
        // Calling onPrepareOptionsMenu on the recorded menu recomputes the checked states from the
        // stored source.
        main.onPrepareOptionsMenu(menu);
        assertEquals(true, menu.findItem(R.id.PrefKeyTopo).isChecked());
        assertEquals(false, menu.findItem(R.id.PrefKeyGoogle).isChecked());
    }
}
