/*
 * Stand-in for Google Play Services, a host program on the phone that can't run here (see README).
 * Only the members this app calls are here.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Issues this install's push token: a random one, made on first use and kept in the app's own
 * preferences, so it stays the same until the app's data is cleared.
 */
public class InstanceID {
    final SharedPreferences store;

    InstanceID(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key, token).commit();
        }
        return token;
    }
}
