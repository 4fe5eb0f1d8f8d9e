/*
 * Starts SplashActivity with no location service, to check that the no-GPS warning shows and that,
 * once its don't-show box is ticked, a second start shows no such warning.
 */
package com.valsara.geotrack.activity;

import static com.valsara.geotrack.activity.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.norrifen.smartalert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

/** A device without GPS: the splash warns, and no more once the don't-show box is ticked. */
@RunWith(RobolectricTestRunner.class)
public class NoGpsStartTest {
    @Test
    public void splashWarnsUntilTheBoxIsTicked() {
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.LOCATION_SERVICE);

        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("No GPS signal", ((TextView) warning.findViewById(R.id.title_text)).getText().toString());
        warning.findViewById(R.id.dont_ask_again_chk).performClick();
        warning.findViewById(R.id.positive_button).performClick();
        idle(1500);

        // Only dialogs shown after this count belong to the second start.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(500);
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            TextView title = dialog.findViewById(R.id.title_text);
            // Dialogs without a title view pass; any dialog that has one must not be the warning.
            assertTrue(title == null || !"No GPS signal".contentEquals(title.getText()));
        }
    }
}
