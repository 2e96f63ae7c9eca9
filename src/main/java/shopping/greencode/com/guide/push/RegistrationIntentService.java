/*
 * Fetches the device's instance ID token off the main thread and always sends a local
 * REGISTRATION_COMPLETE broadcast afterwards. It records in the default shared preferences whether
 * a token was obtained.
 */
package shopping.greencode.com.guide.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import shopping.greencode.com.guide.MainActivity;

/**
 * Получает push token устройства и сообщает о нем Push через REGISTRATION_COMPLETE
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        try {
            // getToken can block on the network, which is why this runs on the IntentService
            // worker thread. The package name is the authorized entity and "GCM" the scope.
            String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
            registrationComplete.putExtra("token", token);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(MainActivity.LOG, "Failed to get token", e);
            // On any failure the broadcast below still goes out, only without the "token" extra. A
            // receiver must therefore treat a missing extra as the error case.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Push's receiver hears both outcomes: it posts the token or shows "Token error".
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
