/*
 * Adapts the caller's result-code callback to the dismiss listener shape of the read-only note
 * dialog. When the dialog closes, it forwards the dialog's result code and returns Unit.
 */
package com.valsara.geotrack.maps.notes;

import com.norrifen.smartalert.SmartAlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ViewDismissListener extends Lambda<Unit> implements Function1<SmartAlertDialog, Unit> {
    final Function1<? super Integer, Unit> onDismiss;

    ViewDismissListener(Function1<? super Integer, Unit> param) {
        super(1);
        this.onDismiss = param;
    }

    public final Unit invoke(SmartAlertDialog it) {
        // A null dialog throws here, before the caller's callback can run.
        Intrinsics.checkParameterIsNotNull(it, "it");
        this.onDismiss.invoke(it.getResultCode());
        return Unit.INSTANCE;
    }
}
