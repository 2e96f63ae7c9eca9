/*
 * Stand-in for Google Play Services, a host program on the phone that can't run here (see README).
 * Only the members this app calls are here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
