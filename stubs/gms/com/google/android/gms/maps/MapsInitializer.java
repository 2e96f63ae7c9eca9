/*
 * Stand-in for Google Play Services, a host program on the phone that can't run here (see README).
 * Only the members this app calls are here.
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    /** Nothing to load here; answers ConnectionResult.SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
