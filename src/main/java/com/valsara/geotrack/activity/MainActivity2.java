/*
 * Abstract main-screen activity that wires a navigation drawer, an options menu for map sources,
 * ads and rating, and a consent helper. onCreate sets the layout, toolbar and drawer toggle, and
 * registers a consent callback that stores the result in consentGiven. onStart and onStop attach
 * and detach the activity itself as a drawer listener. Each time the drawer settles,
 * onDrawerStateChanged recomputes which drawer entries are visible from the ad state, that flag
 * and the storage volumes and permissions. Drawer taps open dialogs or activities and then close
 * the drawer, and map-source taps store a key that onPrepareOptionsMenu reads back to tick the
 * matching item.
 */
package com.valsara.geotrack.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valsara.geotrack.ActivityContextKt;
import com.valsara.geotrack.R;
import com.valsara.geotrack.ResourceIds;
import com.valsara.geotrack.activity.dialog.AboutDialog;
import com.valsara.geotrack.activity.dialog.AppRater;
import com.valsara.geotrack.activity.dialog.CalibrationDialog;
import com.valsara.geotrack.application.AppApplication;
import com.valsara.geotrack.application.AppApplicationKt;
import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.maps.MapPreferencesKt;
import com.valsara.geotrack.util.RatingTracker;
import com.norrifen.ads.activity.AdActivity;
import com.norrifen.ads.gdpr.GdprConsentHelper;
import com.norrifen.permission.PermissionRequestFragment;
import com.norrifen.storagemanager.activity.GrantSDCardPermissionActivity;
import com.norrifen.storagemanager.volumes.VolumeManager;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public abstract class MainActivity2 extends AdActivity
        implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set only by the consent callback registered in onCreate and by setConsentGiven. It is read
     * when the drawer settles, and the GDPR drawer entry is shown only while it is true and ads
     * are enabled.
     */
    private boolean consentGiven;
    /**
     * Maps view ids to views found by findCachedView. It is created lazily on the first lookup and
     * kept for the life of the activity.
     */
    private HashMap viewCache3;

    @Override
    public void onDrawerStateChanged(int flags) {
        // 2 is the settling state: refresh the drawer entries before it is shown
        if (flags == 2) {
            // The remove-ads entry is shown and given a click listener only while ads are enabled.
            // Each settle replaces that listener rather than adding another.
            if (AppApplicationKt.getAppApplication(this).getFreeAdManager2().areAdsEnabled()) {
                TextView view = (TextView) findCachedView(ResourceIds.ViewIds.removeAd);
                view.setVisibility(View.VISIBLE);
                TextView removeAd = (TextView) findCachedView(ResourceIds.ViewIds.removeAd);
                removeAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        DrawerLayout drawer_layout = (DrawerLayout) findCachedView(ResourceIds.ViewIds.drawer_layout);
                        // Closes the drawer before the purchase request starts.
                        drawer_layout.closeDrawer(8388611);
                        // Asks for the ad-free purchase, with no callback.
                        AppApplicationKt.getAppApplication(MainActivity2.this).observePermissions(null);
                    }
                });
            } else {
                TextView view = (TextView) findCachedView(ResourceIds.ViewIds.removeAd);
                view.setVisibility(View.GONE);
            }
            NavigationView nav_view = (NavigationView) findCachedView(ResourceIds.ViewIds.nav_view);
            Menu menu = nav_view.getMenu();
            MenuItem findItem = menu.findItem(R.id.nav_gdpr);
            // Both conditions must hold. For example, with consentGiven false the GDPR entry stays
            // hidden even when ads are enabled.
            findItem.setVisible(consentGiven && AppApplicationKt.getAppApplication(this).getFreeAdManager2().areAdsEnabled());
            MenuItem findItem2;
            if (Build.VERSION.SDK_INT >= 21) {
                VolumeManager instance = VolumeManager.INSTANCE;
                Context context = this;
                int count = instance.getVolumeCount(context);
                // The storage-permission entries are managed only on API 21+ with at least two
                // volumes. For example, with 2 volumes, storage permission and SD-card write
                // access, expr is true, so "revoke" is shown and "grant" is hidden. If either
                // permission is missing, the reverse holds.
                if (count >= 2) {
                    boolean expr = (PermissionRequestFragment.Companion.hasStoragePermissions(context) &&
                            VolumeManager.INSTANCE.hasSdCardWritePermission(context, null));
                    MenuItem findItem3 = menu.findItem(R.id.nav_grant_perm);
                    findItem3.setVisible(!expr);
                    findItem2 = menu.findItem(R.id.nav_rev_perm);
                    findItem2.setVisible(expr);

                    // Returns early so the nav_security line below runs only when the volume
                    // branch was not taken.
                    return ;
                }
            }
            findItem2 = menu.findItem(R.id.nav_security);
            findItem2.setVisible(false);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Unmatched ids fall to default and still close the drawer below, so every tap returns
        // true.
        switch (item.getItemId()) {
            case R.id.nav_about:
                new AboutDialog(this, ActivityContextKt.getAppVersion(this)).show();
                break;
            case R.id.nav_calib:
                new CalibrationDialog(this).showAndStartClock();
                break;
            case R.id.nav_gdpr:
                // The helper gets the shared GdprCallback, whose invoke calls
                // showConsentDialog(null) on the helper it receives.
                GdprCallback callback = GdprCallback.INSTANCE;
                new GdprConsentHelper(this, callback);
                break;
            case R.id.nav_grant_perm:
                // The SD-card grant screen opens only when checkStoragePermission returns true.
                // Otherwise the tap just closes the drawer.
                if (AppApplication.Companion.checkStoragePermission()) {
                    Intent intent = new Intent(this, GrantSDCardPermissionActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.nav_rate:
                new AppRater(this).openStorePage();
                break;
            case R.id.nav_rev_perm:
                VolumeManager instance = VolumeManager.INSTANCE;
                Context context = this;
                // Releases the stored tree URI before the toast confirms the removal.
                instance.releaseTreeUri(context);
                Toast.makeText(context, R.string.RightsRemoved, Toast.LENGTH_LONG).show();
                break;
            case R.id.nav_setting:
                // Declared here, in the whole switch's scope: nav_stat reuses it.
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.thisAppRocks));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                break;
            case R.id.nav_stat:
                intent = new Intent(this, StatActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Runs after every case, including the ones that start another activity.
        DrawerLayout drawer_layout = (DrawerLayout) findCachedView(ResourceIds.ViewIds.drawer_layout);
        drawer_layout.closeDrawer(8388611);
        return true;

    }

    @Override
    public View findCachedView(int id) {
        // A HashMap with boxed int keys. The first call for an id runs findViewById and stores the
        // view, and later calls return the stored view. A null result is stored too, but because
        // get then returns null, the next call searches again.
        if (viewCache3 == null) {
            viewCache3 = new HashMap();
        }

        View view = (View) viewCache3.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache3.put(id, view);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer_layout = (DrawerLayout) findCachedView(ResourceIds.ViewIds.drawer_layout);
        // Back first closes an open drawer. Only when the drawer is already closed does it reach
        // the default back handling.
        if (drawer_layout.isDrawerOpen(8388611)) {
            DrawerLayout drawer_layout2 = (DrawerLayout) findCachedView(ResourceIds.ViewIds.drawer_layout);
            drawer_layout2.closeDrawer(8388611);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findCachedView call, because the lookups below search this layout.
        setContentView( R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findCachedView(ResourceIds.ViewIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                (DrawerLayout) findCachedView(ResourceIds.ViewIds.drawer_layout),
                (Toolbar) findCachedView(ResourceIds.ViewIds.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        DrawerLayout drawer_layout = (DrawerLayout) findCachedView(ResourceIds.ViewIds.drawer_layout);
        drawer_layout.addDrawerListener(toggle);
        // Brings the toggle's toolbar icon in line with the drawer's current open or closed state.
        toggle.syncState();
        NavigationView nav_view = (NavigationView) findCachedView(ResourceIds.ViewIds.nav_view);
        nav_view.setNavigationItemSelectedListener(this);


        // The callback stores shouldShowConsentDialog(true) in consentGiven. The drawer reads that
        // value the next time it settles.
        new GdprConsentHelper(this, new Function3() {
            @Override
            public Object invoke(Object helper, Object first, Object second) {
                this.invoke((GdprConsentHelper) helper, (String) first, (String) second);
                return Unit.INSTANCE;
            }

            public final void invoke(GdprConsentHelper helper, String first, String second) {
                consentGiven = helper.shouldShowConsentDialog(true);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only inflates the menu. Item visibility and check marks are set in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // Each map-source item stores its own string key. For example, tapping Mapnik saves
            // getString(R.string.PrefKeyMapnik), and the next onPrepareOptionsMenu matches that
            // key and ticks Mapnik.
            case R.id.PrefKeyGoogle:
                String key = getString(R.string.PrefKeyGoogle);
                MapPreferencesKt.mapPreferences(this).setMapSource(key);
                break;
            case R.id.PrefKeyHikeBike:
                key = getString(R.string.PrefKeyHikeBike);
                MapPreferencesKt.mapPreferences(this).setMapSource(key);
                break;
            case R.id.PrefKeyMapnik:
                key = getString(R.string.PrefKeyMapnik);
                MapPreferencesKt.mapPreferences(this).setMapSource(key);
                break;
            case R.id.PrefKeyTerrain:
                key = getString(R.string.PrefKeyTerrain);
                MapPreferencesKt.mapPreferences(this).setMapSource(key);
                break;
            case R.id.PrefKeyTopo:
                key = getString(R.string.PrefKeyTopo);
                MapPreferencesKt.mapPreferences(this).setMapSource(key);
                break;
            case R.id.action_ads:
                // The callback invalidates the options menu, so onPrepareOptionsMenu runs again
                // and sets action_ads visibility from the current ad state.
                AppApplicationKt.getAppApplication(this).observePermissions(new Function1() {
                    @Override
                    public Object invoke(Object value) {
                        this.invoke(((Boolean) value).booleanValue());
                        return Unit.INSTANCE;
                    }

                    public final void invoke(boolean it) {
                        MainActivity2.this.invalidateOptionsMenu();
                    }
                });
                break;
            case R.id.action_rate:
                new AppRater(this).openStorePage();
                break;
            default:
                // Ids not handled here go to the superclass, and its result is returned.
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu == null) {
            return true;
        } else {
            MenuItem findItem;
            findItem = menu.findItem(R.id.action_rate);
            // The rate and ads items are null-checked before use. The map-source items below are
            // used without a check.
            if (findItem != null) {
                findItem.setVisible(RatingTracker.INSTANCE.isNotRated());
            }

            findItem = menu.findItem(R.id.action_ads);
            if (findItem != null) {
                findItem.setVisible(AppApplicationKt.getAppApplication(this).getFreeAdManager2().areAdsEnabled());
            }

            // The stored map source is compared, in this order, with the Google, Mapnik, HikeBike,
            // Topo and Terrain keys, and the first match is ticked. For example, a stored Topo key
            // leaves findItem on the Topo item.
            findItem = menu.findItem(R.id.PrefKeyGoogle);
            findItem.setChecked(false);
            findItem = menu.findItem(R.id.PrefKeyMapnik);
            findItem.setChecked(false);
            findItem = menu.findItem(R.id.PrefKeyHikeBike);
            findItem.setChecked(false);
            findItem = menu.findItem(R.id.PrefKeyTopo);
            findItem.setChecked(false);
            String key = MapPreferencesKt.mapPreferences(this).getMapSource();
            if (Intrinsics.areEqual(key, getString(R.string.PrefKeyGoogle))) {
                findItem = menu.findItem(R.id.PrefKeyGoogle);
            } else if (Intrinsics.areEqual(key, getString(R.string.PrefKeyMapnik))) {
                findItem = menu.findItem(R.id.PrefKeyMapnik);
            } else if (Intrinsics.areEqual(key, getString(R.string.PrefKeyHikeBike))) {
                findItem = menu.findItem(R.id.PrefKeyHikeBike);
            } else if (Intrinsics.areEqual(key, getString(R.string.PrefKeyTopo))) {
                findItem = menu.findItem(R.id.PrefKeyTopo);
            } else {
                if (!Intrinsics.areEqual(key, getString(R.string.PrefKeyTerrain))) {
                    // A key that matches none of the five is reported through Assertions.check,
                    // and the method returns without ticking any item.
                    Assertions.check(false, "Menu item not found");
                    return true;
                }

                findItem = menu.findItem(R.id.PrefKeyTerrain);
            }
            findItem.setChecked(true);
            return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DrawerLayout drawer_layout = (DrawerLayout) findCachedView(ResourceIds.ViewIds.drawer_layout);
        // Paired with removal in onStop, so this activity gets drawer callbacks only between
        // onStart and onStop. The toggle added in onCreate stays registered.
        drawer_layout.addDrawerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DrawerLayout drawer_layout = (DrawerLayout) findCachedView(ResourceIds.ViewIds.drawer_layout);
        drawer_layout.removeDrawerListener(this);
    }

    /**
     * Static setter that lets code outside this class write the private consentGiven flag of the
     * given activity.
     */
    public static final void setConsentGiven(MainActivity2 consentGiven, boolean value) {
        consentGiven.consentGiven = value;
    }
}
