// Stand-in for Google Play services' Api token (the Play services app is not on these machines).
package com.google.android.gms.common.api;

public final class Api {
}
