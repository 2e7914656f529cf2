// Stand-in for Play services' ConnectionResult (Play services cannot be had here): only the SUCCESS code.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
