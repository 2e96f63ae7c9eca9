/*
 * Tracks the device position in lat and lon, seeded from the first last-known location any
 * provider has. locationStart requests network updates, and every third update saves the
 * coordinates through IMain.saveText and removes the listener. getLocation returns the tracked
 * values, or the saved ones while both are still zero. The Activity passed in must implement
 * IMain, or the cast in the constructor throws.
 */
package shopping.greencode.com.guide.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import shopping.greencode.com.guide.IMain;

public class MyLocation {

    double lat = 0;
    double lon = 0;
    IMain iMain;

    private LocationManager locationManager;
    private LocationListener locationListener;

    public MyLocation(Activity activity) {
        iMain = (IMain) activity;
        locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(false) also lists disabled providers. The first non-null last-known fix
        // wins; if none exists, lat and lon stay 0.
        List<String> providers = locationManager.getProviders(false);
        for (String provider : providers) {
            Location utilLocation = locationManager.getLastKnownLocation(provider);
            if (utilLocation == null) {
                continue;
            }
            lat = utilLocation.getLatitude();
            lon = utilLocation.getLongitude();
            break;
        }
        locationListener = new LocationListener() {
            public int updateCount = 0;
            @Override
            public void onLocationChanged(Location location) {
                lat = location.getLatitude();
                lon = location.getLongitude();
                updateCount++;
                // Updates 1 and 2 only refresh lat and lon. The third saves them as strings and
                // stops listening, and the reset lets a later locationStart count from zero again.
                if (updateCount >= 3) {
                    updateCount = 0;
                    iMain.saveText("latitude", "" + lat);
                    iMain.saveText("longitude", "" + lon);
                    locationStop();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onProviderDisabled(String provider) {}
        };
    }
    public void locationStart() {
        // Uses only the network provider, with a 3000 ms minimum interval and a 10 m minimum
        // distance between updates.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
    }
    public void locationStop() {
        locationManager.removeUpdates(locationListener);
    }

    public LatLng getLocation() {
        LatLng loc;
        // A real fix at exactly 0,0 counts as unknown and is replaced by the saved latitude and
        // longitude.
        if (lat == 0 && lon == 0) {
            loc = new LatLng(iMain.loadDouble("latitude"), iMain.loadDouble("longitude"));
        } else loc = new LatLng(lat, lon);
        return loc;
    }

}
