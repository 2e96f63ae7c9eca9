/*
 * Registers the device's push token with the server on behalf of MainActivity. The constructor
 * builds a broadcast receiver and, only if Google Play services check out, starts
 * RegistrationIntentService. Between onResume and onPause the receiver listens for the
 * REGISTRATION_COMPLETE local broadcast. When the SENT_TOKEN_TO_SERVER preference is true, it
 * posts the intent's token, the getDeviceId value and any known user id to the set-token URL.
 * FHTTP reads the JSON reply and, if it has no error, stores and saves the returned user_id
 * through AuthorizeClass.
 */
package shopping.greencode.com.guide.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;

import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.MainActivity;

public class Push {

    /**
     * Request code handed to the Play services error dialog so the activity can tell its result
     * apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    MainActivity main;
    FHTTP http;

    public Push(MainActivity _main) {
        main = _main;
        http = new FHTTP(main);

        // Built here rather than in onResume so that the same instance is registered and later
        // unregistered.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                // A false or missing flag means the token did not reach the server, so nothing is
                // posted and a toast is shown instead.
                if (sentToken) {
                    final TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);

                    // The id is the one AuthorizeClass keeps under user_settings; 0 means none yet.
                    String user_id = main.getAuthorizeClass().getUserId() == 0 ? "" : "" + main.getAuthorizeClass().getUserId();
                    String[][] data = null;
                    // The user_id pair is sent only for a nonzero id: with id 42 three pairs go
                    // out, with id 0 only token and imei, and the reply's user_id then fills the
                    // id in.
                    if (!"".equals(user_id)) {
                        data = new String[][] {{"user_id", user_id},
                                {"token", intent.getStringExtra("token")},
                                {"imei", tm.getDeviceId()}
                        };
                    } else {
                        data = new String[][] {{"token", intent.getStringExtra("token")},
                                {"imei", tm.getDeviceId()}
                        };
                    }
                    // PostAnswer never reads the tag, so 0 only fills the slot.
                    http.Post(0, data, MainActivity.URL_API + MainActivity.URL_SET_TOKEN);
                } else {
                    Toast.makeText(main.getApplication(), "Token error", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // When the check fails no service starts, so no token broadcast arrives.
        if (checkPlayServices()) {
            Intent intent = new Intent(main, RegistrationIntentService.class);
            main.startService(intent);
        }

    }


    /**
     * Returns true only on SUCCESS; a recoverable error shows the resolution dialog, any other
     * error finishes the activity, and both cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(main);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, main,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(MainActivity.LOG, "This device is not supported.");
                main.finish();
            }
            return false;
        }
        return true;
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    public void onResume() {
        LocalBroadcastManager.getInstance(main).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    /**
     * Must follow a matching onResume, since it unregisters the same receiver.
     */
    public void onPause() {
        LocalBroadcastManager.getInstance(main).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    class FHTTP extends HTTP {
        public FHTTP(Context context) {
            super(context);
        }
        @Override
        public void PostAnswer(Object tag, String html) {
            Log.d(MainActivity.LOG, "MainActivity PostAnswer = " + html);
            if (html != null && !html.isEmpty()) {
                try {
                    JSONObject obj = new JSONObject(html);
                    // isNull is true when the key is absent or JSON null, and that counts as
                    // success; a missing or non-integer user_id then throws into the catch below.
                    if (obj.isNull("error")) {
                        Log.d(MainActivity.LOG, "Push PostAnswer: send token user_id = " + obj.getInt("user_id"));
                        main.getAuthorizeClass().setUserId(obj.getInt("user_id"));
                        main.getAuthorizeClass().saveSettings();
                    } else {
                        Toast.makeText(main, obj.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e) {
                }

            } else {
                // A null or empty reply shows a fixed message and changes no stored id.
                Toast.makeText(main, "Ошибка", Toast.LENGTH_SHORT).show();
            }
        }
    }



}
