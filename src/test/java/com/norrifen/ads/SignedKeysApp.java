package com.norrifen.ads;

import android.content.res.Resources;

import com.norrifen.ads.application.FreeAdApp;
import com.norrifen.crypto.TestSigner;

import java.util.Arrays;
import java.util.List;

/**
 * The app's FreeAdApp with its licence key strings replaced by a text signed with TestSigner's
 * test key, so that the decode succeeds and the ads are on (the app's own strings are no key).
 */
public class SignedKeysApp extends FreeAdApp {
    private Resources keyed;

    @Override
    public Resources getResources() {
        if (keyed == null) {
            Resources base = super.getResources();
            String[] signed = TestSigner.signedStrings("test licence");
            List<Integer> ids = Arrays.asList(R.string.KAdmob, R.string.RFree, R.string.SFree, R.string.MFree);
            keyed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return ids.contains(id) ? signed[ids.indexOf(id)] : super.getString(id);
                }
            };
        }
        return keyed;
    }
}
