/*
 * Reports the gate as unlocked exactly when the record-audio permission check from
 * PermissionRequestFragment returns true for the given context.
 */
package com.norrifen.audio;

import android.content.Context;

import com.norrifen.permission.PermissionRequestFragment;

public final class PremiumGate {
    public static final PremiumGate INSTANCE = new PremiumGate();

    private PremiumGate() {
    }

    public final boolean isUnlocked(Context context) {
        return PermissionRequestFragment.Companion.isRecordAudioGranted(context);
    }
}
