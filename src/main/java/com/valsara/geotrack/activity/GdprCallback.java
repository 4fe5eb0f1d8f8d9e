package com.valsara.geotrack.activity;

import com.norrifen.ads.gdpr.GdprConsentHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Stateless singleton used by the nav_gdpr drawer entry. Both string arguments are ignored.
 */
final class GdprCallback extends Lambda implements Function3 {
    public static final GdprCallback INSTANCE = new GdprCallback();

    GdprCallback() {
        // Arity 3, matching Function3.
        super(3);
    }

    @Override
    public Object invoke(Object helper, Object first, Object second) {
        this.invoke((GdprConsentHelper) helper, (String) first, (String) second);
        return Unit.INSTANCE;
    }

    public final void invoke(GdprConsentHelper helper, String first, String second) {
        // Shows the consent dialog again so the choice can be changed (no callback when it closes).
        helper.showConsentDialog(null);
    }
}
