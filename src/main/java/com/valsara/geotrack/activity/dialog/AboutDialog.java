package com.valsara.geotrack.activity.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.valsara.geotrack.R;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;
import com.norrifen.util.AndroidUtils;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

public final class AboutDialog {

    private final SmartAlertDialog dialog;

    public AboutDialog(final AppCompatActivity context, String version) {
        String text = String.format(Locale.getDefault(), context.getString(R.string.Copyright), version);
        dialog = new SmartAlertDialog((Context) context, AlertStyle.CustomImage, true, true, false)
                .setCustomImageRes(R.drawable.about)
                .setTitleRes(R.string.AboutTitle)
                .setMessageText((CharSequence) text).setPositiveButtonRes(R.string.AboutOKButton, null);
        // The Privacy button is added only when a browser can be found, so its click always has
        // something to open the link with.
        if (AndroidUtils.hasBrowser((Context) context)) {
            dialog.setNeutralButtonRes(R.string.Privacy, new Function1<SmartAlertDialog, Boolean>() {
                @Override
                public Boolean invoke(SmartAlertDialog it) {
                    String privacyUrl = context.getResources().getString(R.string.PrivacyURL);
                    AndroidUtils.openBrowser((Context) context, privacyUrl);
                    return true;
                }
            });
        }
    }

    public final void show() {
        dialog.show();
    }
}
