// Stand-in for Google Play services' ConnectionResult (the Play services app is not on these
// machines): only the member the app calls.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
