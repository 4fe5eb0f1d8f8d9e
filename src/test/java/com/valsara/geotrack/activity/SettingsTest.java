/*
 * Drives the settings activity through Robolectric and checks what it shows. The static helpers
 * pref, tap and choose work as a chain: pref looks a preference up in the fragment placed at
 * android.R.id.content, tap clicks that preference's row in the list, and choose then picks an
 * entry in the choice dialog that opens; SettingsUnitsTest reuses pref and choose. The tests fill
 * the tile database and clear it, and open several screens to see that only one stays. They also
 * remove device services to see options disabled and, under a debug-build shadow, toggle the guide
 * options.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.activity.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.norrifen.ads.AdHostActivity;
import com.valsara.geotrack.R;
import com.valsara.geotrack.host.DebugBuild;
import com.valsara.geotrack.maps.osm.tiledb.TileBDDManagerKt;
import com.valsara.geotrack.maps.osm.tiledb.TileDatabase;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContextImpl;

/** The settings screen: the tile cache, one screen at a time, options the device cannot support. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when the key is not in the fragment's preference hierarchy, which is how the
     * tests check that an option is absent; the key is a string resource id, resolved to its text
     * first.
     */
    static Preference pref(Activity settings, int key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(settings.getString(key));
    }

    /** Taps the preference's row in the settings list. */
    static void tap(Activity settings, int key) {
        Preference p = pref(settings, key);
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity against the adapter's items, so only a preference the
            // list actually holds can be clicked; one missing from it falls through to the
            // AssertionError below.
            if (adapter.getItem(i) == p) {
                // The click goes through the list's item-click path, as a tap would; the idle
                // afterwards lets the work it posts run before the caller checks the result.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("not listed: " + p.getKey());
    }

    /** Taps a list preference's row, then the named entry of its choice dialog. */
    static void choose(Activity settings, int key, String entry) {
        tap(settings, key);
        // The latest alert dialog is whichever opened last, so this must follow straight after tap
        // has opened the list preference's dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            // Entries are compared by text, so "Miles" matches only the item labelled exactly
            // Miles; no match throws below.
            if (entry.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String cacheSummary(long bytes) {
        // Builds the summary the screen is expected to show, in binary megabytes with one decimal
        // and the default locale's separator: 2,621,440 bytes gives "Tile cache: 2.5 MB".
        return String.format(Locale.getDefault(), "Tile cache: %.1f MB", bytes / (1024.0 * 1024));
    }

    @Test
    public void clearingTheTileCacheEmptiesTilesDbAndShowsTheNewSize() throws InterruptedException {
        SQLiteDatabase tiles = TileDatabase.Companion.getOrCreate(app).getWritableDatabase();
        // Forty rows of 64 KiB blobs add 2,621,440 bytes of tile data, so the database size
        // checked below passes 2 MiB.
        for (int i = 0; i < 40; i++) {
            ContentValues row = new ContentValues();
            row.put("key", i);
            row.put("tile", new byte[64 * 1024]);
            row.put("expires", 0L);
            row.put("download", 1);
            tiles.insert("tiles", null, row);
        }
        // The size is read before the screen opens, so the summary must show exactly this figure.
        long full = TileBDDManagerKt.tileBDDManager(app).getDbSize();
        assertTrue(full > 2 * 1024 * 1024);
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        Activity settings = screen.get();
        Preference clear = pref(settings, R.string.prefClearCacheKey);
        assertEquals(cacheSummary(full), clear.getSummary().toString());

        tap(settings, R.string.prefClearCacheKey);
        // While the clear runs, the summary shows a question mark and a dialog with the title
        // below is open.
        assertEquals("?", clear.getSummary().toString());
        assertEquals("Clearing the tile cache", ((TextView) ShadowDialog.getLatestDialog().findViewById(com.norrifen.smartalert.R.id.title_text)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Waits until the summary leaves "?", which marks the end of the clear; the dialog must
        // have closed by then.
        AdHostActivity.idleUntil(() -> !"?".contentEquals(clear.getSummary()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The row count proves the table is empty; the size shown is then compared with a fresh
        // reading from the manager.
        try (android.database.Cursor c = tiles.rawQuery("SELECT count(*) FROM tiles", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        assertEquals(cacheSummary(TileBDDManagerKt.tileBDDManager(app).getDbSize()), clear.getSummary().toString());
        // Pausing finishes the settings screen, as the next test shows.
        screen.pause();
    }

    @Test
    public void oneSettingsScreenAtATimeAndNoGuideOptionsOutsideDebugBuilds() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        assertFalse(first.get().isFinishing());
        // Outside debug builds the guide preferences are absent altogether, so pref returns null
        // for each.
        assertNull(pref(first.get(), R.string.KeyAudioGuidePref));
        assertNull(pref(first.get(), R.string.prefAudioGuideActiveKey));
        assertNull(pref(first.get(), R.string.prefConfirmAudioExistsKey));
        assertTrue(pref(first.get(), R.string.prefConfirmDelPointKey).isEnabled());

        // a second screen resumed beside the first closes itself, and so does a third
        ActivityController<SettingActivity> second = Robolectric.buildActivity(SettingActivity.class).setup();
        // The second screen is already finishing right after setup; it is taken through pause,
        // stop and destroy before a third is tried.
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        assertTrue(Robolectric.buildActivity(SettingActivity.class).setup().get().isFinishing());

        // leaving the first ends it, and the next screen opens
        first.pause();
        // Pausing the first screen finishes it, and only then does a new screen stay open.
        assertTrue(first.get().isFinishing());
        ActivityController<SettingActivity> next = Robolectric.buildActivity(SettingActivity.class).setup();
        assertFalse(next.get().isFinishing());
        next.pause();
    }

    @Test
    public void optionsTheDeviceCannotSupportAreDisabled() {
        // no compass, no step counter: GPS mode and step recording are off, the GPS options stay
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        // No compass and no step counter are registered in this test, so these two options are
        // disabled while the GPS-based ones stay enabled.
        assertFalse(pref(screen.get(), R.string.prefGPSModeKey).isEnabled());
        assertFalse(pref(screen.get(), R.string.prefRecordStepKey).isEnabled());
        for (int key : new int[] {R.string.prefRecordFineKey, R.string.prefRecordWeakKey, R.string.prefFollowMyPositionKey}) {
            assertTrue(pref(screen.get(), key).isEnabled());
        }
        screen.pause();

        // no GPS either: every option that needs a location is off
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.LOCATION_SERVICE);
        // After LOCATION_SERVICE is removed from the application's base context, a fresh screen
        // disables all five location options while the offline option stays enabled.
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        for (int key : new int[] {R.string.prefRecordFineKey, R.string.prefRecordWeakKey, R.string.prefFollowMyPositionKey, R.string.prefGPSModeKey, R.string.prefRecordStepKey}) {
            assertFalse(pref(screen.get(), key).isEnabled());
        }
        assertTrue(pref(screen.get(), R.string.prefOfflineKey).isEnabled());
        screen.pause();
    }

    @Test
    @Config(shadows = DebugBuild.class, instrumentedPackages = "com.valsara.geotrack.common.Assertions")
    public void debugBuildsOfferTheGuideOptionsOnceTheGuideIsSwitchedOn() {
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        Activity settings = screen.get();
        // In a debug build the guide preferences exist, and the confirm option is enabled from the
        // start.
        assertTrue(pref(settings, R.string.prefConfirmAudioExistsKey).isEnabled());
        int[] guideOptions = {R.string.prefPlayAudioKey, R.string.prefPopupNoteKey, R.string.prefBeepNearKey};
        for (int key : guideOptions) assertFalse(pref(settings, key).isEnabled());
        // Each tap flips the guide switch; the three options follow its state, enabled after the
        // first tap and disabled again after the second.
        tap(settings, R.string.prefAudioGuideActiveKey);
        for (int key : guideOptions) assertTrue(pref(settings, key).isEnabled());
        tap(settings, R.string.prefAudioGuideActiveKey);
        for (int key : guideOptions) assertFalse(pref(settings, key).isEnabled());
        screen.pause();
    }
}
