/*
 * Fetches map points from the server and turns each into an IMarker through MarkerBilder, then
 * forwards finished markers to one registered listener. getItem, getShop and getCompany all post
 * to the same map endpoint and parse the reply as a JSON array of objects with id, title,
 * discription, icon and coordinates. For each entry they call a MarkerBilder factory. MarkerBilder
 * loads the images and calls back onResult, which this class relays. stop halts both the image
 * loads and the HTTP object.
 */
package shopping.greencode.com.guide.map;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.MainActivity;

public class MapManager implements MarkerBilder.OnResult {
    HTTP http;
    MarkerBilder markerBilder;
    Activity activity;
    OnResult listener;

    /**
     * Registers itself as MarkerBilder's listener, so markers flow from MarkerBilder through
     * onResult here to this class's listener.
     */
    public MapManager(Activity _activity) {
        http = new HTTP(_activity);
        markerBilder = new MarkerBilder(_activity);
        markerBilder.setListener(this);
        activity = _activity;
    }

    /**
     * Set this before starting any request, because onResult calls the listener without a null
     * check.
     */
    public void setListener(OnResult _listener) {
        listener = _listener;
    }

    public void stop() {
        markerBilder.stop();
        http.stopHTTP();
    }

    /**
     * The caller supplies every POST field. Each entry becomes an item marker with an empty image
     * URL, so MarkerBilder reports it once its icon alone is ready.
     */
    public void getItem(String[][] data) {
        // Each fetch first calls stopHTTP on the one HTTP instance that all three fetch methods
        // share.
        http.stopHTTP();
        http.Post(data, MainActivity.URL_API + MainActivity.URL_GET_MAP, new HTTP.OnAnswerListener() {
            @Override
            public void onAnswer(final Boolean _error, final String _body) {
                if (!_error) {
                    try {
                        JSONArray arr = new JSONArray(_body);
                        int l = arr.length();
                        for (int i = 0; l > i; i++) {
                            JSONObject j = arr.getJSONObject(i);
                            // Icon paths get MainActivity.URL prefixed. An exception on any entry
                            // ends the loop, and markers from earlier entries keep loading.
                            markerBilder.createItemMarker(j.getInt("id"), j.getString("title"), j.getString("discription"), MainActivity.URL + j.getString("icon"), "", new LatLng(j.getDouble("latitude"), j.getDouble("longitude")));
                        }
                    } catch (Exception e) {}
                } else Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as getItem, but it builds shop markers, which use a fixed-size panel and wait only
     * for the icon.
     */
    public void getShop(String[][] data) {
        http.stopHTTP();
        http.Post(data, MainActivity.URL_API + MainActivity.URL_GET_MAP, new HTTP.OnAnswerListener() {
            @Override
            public void onAnswer(final Boolean _error, final String _body) {
                if (!_error) {
                    try {
                        JSONArray arr = new JSONArray(_body);
                        int l = arr.length();
                        for (int i = 0; l > i; i++) {
                            JSONObject j = arr.getJSONObject(i);
                            markerBilder.createShopMarker(j.getInt("id"), j.getString("title"), j.getString("discription"), MainActivity.URL + j.getString("icon"), new LatLng(j.getDouble("latitude"), j.getDouble("longitude")));
                        }
                    } catch (Exception e) {}
                } else Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the request fields from the location, so latitude 55.75 is sent as the string
     * "55.75", together with type company and the given company_id.
     */
    public void getCompany(String _company, LatLng location) {
        http.stopHTTP();
        http.Post(new String[][]{{"latitude", "" +location.latitude},{"longitude", "" +location.longitude},{"type", "company"},{"company_id", _company}},
                MainActivity.URL_API + MainActivity.URL_GET_MAP, new HTTP.OnAnswerListener() {
            @Override
            public void onAnswer(final Boolean _error, final String _body) {
                if (!_error) {
                    try {
                        JSONArray arr = new JSONArray(_body);
                        int l = arr.length();
                        for (int i = 0; l > i; i++) {
                            JSONObject j = arr.getJSONObject(i);
                            // Also passes an image URL, so each marker is reported only after both
                            // its icon and its image have loaded.
                            markerBilder.createItemMarker(j.getInt("id"), j.getString("title"), j.getString("discription"), MainActivity.URL + j.getString("icon"), MainActivity.URL + j.getString("image"), new LatLng(j.getDouble("latitude"), j.getDouble("longitude")));
                        }
                    } catch (Exception e) {}
                } else Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Passes each ready marker on unchanged.
     */
    @Override
    public void onResult(IMarker _item) {
        listener.onResult(_item);
    }

    public interface OnResult {
        void onResult(IMarker marker);
    }

    public class Content {
        ArrayList<IMarker[]> items;

        public void addItem() {}

        public void loadItem() {}
    }
}
