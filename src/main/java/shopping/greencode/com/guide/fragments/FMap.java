/*
 * Shows places on a Google map inside a fragment and opens a detail screen when a marker's info
 * window is tapped. On the first onCreateView it builds the map, asks MapManager for shops, items
 * or companies according to the "type" argument, and adds each returned IMarker to both the map
 * and items. A marker's snippet is its index in items, which the info window adapter and the click
 * listeners use to find that IMarker again. getIds turns items into the exclusion list sent with
 * later requests, and the lifecycle overrides forward to the MapView.
 */
package shopping.greencode.com.guide.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.map.IMarker;
import shopping.greencode.com.guide.map.MapManager;

public class FMap extends MyFragment {
    MapView mMapView;
    private GoogleMap googleMap;

    /**
     * Every IMarker shown, in the order MapManager returned them; their positions are the numbers
     * stored in the marker snippets.
     */
    ArrayList<IMarker> items;

    /**
     * User position taken from iMain when the view is built; requests are centred on it and the
     * user's own marker is drawn at it.
     */
    LatLng location;
    LatLng locCam;

    MapManager mapManager;
    /**
     * Read once in onCreate; onCreateView needs it to hold type and, depending on type, local_id,
     * item_id or companies_id.
     */
    Bundle arguments;

    View view;

    static String LOG="FMap";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = this.getArguments();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The map is built only on the first call; later calls return the same view, so markers
        // and items survive the fragment coming back, while the title is still set every time.
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_map, container, false);
            mapManager=new MapManager(getActivity());
            location = iMain.getLocation();
            Log.d(LOG, "Create map type = " + arguments.getString("type"));
            // Stays null unless the switch below picks a listener for the type.
            GoogleMap.OnInfoWindowClickListener mapListener=null;
            // googleMap is assigned further down, before the switch sends the first request that
            // can produce a result here.
            mapManager.setListener(new MapManager.OnResult() {
                @Override
                public void onResult(IMarker marker) {
                    marker.setMarker(googleMap.addMarker(marker.getMarkerOptions()));
                    // the snippet holds the marker's index in items
                    marker.getMarker().setSnippet("" + items.size());
                    // Adding after the snippet is set keeps both in step: with 3 items already
                    // stored the snippet is "3" and the marker lands at items.get(3).
                    items.add(marker);
                    // The first marker moves the camera to the user's location at zoom 12 again.
                    // Later results leave the view where the user put it.
                    if (items.size() == 1) {
                        CameraPosition cameraPosition = new CameraPosition.Builder().
                                target(location).zoom(12).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            });
            mMapView = (MapView) view.findViewById(R.id.mapView);
            // A MapView must receive its host's lifecycle calls; onCreate and an immediate
            // onResume start it here, and the overrides below forward the later ones.
            mMapView.onCreate(savedInstanceState);

            mMapView.onResume();

            try {
                // A failure is only printed, so setup continues.
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Created before the switch sends any request, so the result listener and getIds find
            // a list.
            items = new ArrayList<IMarker>();
            googleMap = mMapView.getMap();
            // mapListener is still null here; the listener the switch chooses replaces it once the
            // switch has run.
            googleMap.setOnInfoWindowClickListener(mapListener);
            // Returning null from getInfoWindow keeps the default window frame and lets
            // getInfoContents supply what goes inside.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {

                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // The user's own marker has no snippet, so it gets null and the map falls back
                    // to its default contents.
                    String snippet = marker.getSnippet();
                    if(snippet!=null)
                        return items.get(Integer.parseInt(snippet)).getView();
                    return null;

                }
            });
            // Every opener passes a "type"; one without a case here shows only the user's marker.
            switch (arguments.getString("type")) {
                case "normal":
                    // On first load items is empty, so getIds sends an empty ids value.
                    mapManager.getShop(new String[][]{{"type", "normal"},
                            {"local_id", ""+arguments.getLong("local_id")},
                            {"latitude",""+location.latitude},{"longitude",""+location.longitude},
                            {"ids",getIds()}});
                    // Whichever marker is tapped, the company page opened is the one for this
                    // map's own local_id argument.
                    mapListener=new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            String snippet = marker.getSnippet();
                            if (snippet != null) {
                                FCompanyPage fCompanyPage = new FCompanyPage();
                                Bundle bnd = new Bundle();
                                bnd.putLong("local_id", arguments.getLong("local_id"));
                                fCompanyPage.setArguments(bnd);
                                iMain.getFragManager().setFragment(fCompanyPage, true);
                            }
                        }
                    };
                break;
                case "all":
                    // Tapping an item opens FItem with the map's local_id and the tapped marker's
                    // id as item_id.
                    mapManager.getItem(new String[][]{{"latitude", "" + location.latitude}, {"longitude", "" + location.longitude},
                     {"ids", getIds()}, {"type", "all"}});
                    mapListener=new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            String snippet = marker.getSnippet();
                            if (snippet != null) {
                                IMarker m = items.get(Integer.parseInt(snippet));
                                FItem fItem = new FItem();
                                Bundle bnd = new Bundle();
                                bnd.putLong("local_id", arguments.getLong("local_id"));
                                bnd.putLong("item_id", m.getId());
                                fItem.setArguments(bnd);
                                iMain.getFragManager().setFragment(fItem, true);
                            }
                        }
                    };
                    // Acts only above zoom 12. The first such change just records loc. A later
                    // change whose rounded distance from loc is under 5 moves loc and asks for
                    // more shops. The request is centred on the camera, so the viewed area loads,
                    // and excludes ids already shown.
                    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        // Held in the anonymous listener, so it lasts across camera moves for as
                        // long as this map exists.
                        LatLng loc=null;
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            if(cameraPosition.zoom>12) {
                                if (loc == null)
                                    loc = cameraPosition.target;
                                else {
                                    // Example: loc at (55.0, 37.0) and a new target of (55.3,
                                    // 37.4) give distance 1, so loc moves there and a request goes
                                    // out.
                                    if (distance(loc,cameraPosition.target)<5) {
                                        loc = cameraPosition.target;
                                        mapManager.getShop(new String[][]{{"type", "normal"}, {"latitude", "" + loc.latitude},
                                                {"longitude", "" + loc.longitude}, {"ids", getIds()}});
                                    }
                                }
                            }
                        }
                        // Euclidean distance over raw latitude and longitude degrees, not metres,
                        // rounded to the nearest int; the 0.5 from the example above rounds up to
                        // 1.
                        private int distance(LatLng l1,LatLng l2){
                            return (int) Math.round(Math.sqrt(Math.pow(l1.latitude - l2.latitude, 2) + Math.pow(l1.longitude - l2.longitude, 2)));
                        }
                    });
                    break;
                case "shop":
                    // No ids exclusion here, and a tap opens the company whose id the tapped
                    // marker carries, not the argument's local_id.
                    mapManager.getShop(new String[][]{{"type","shop"},{"local_id",""+arguments.getLong("local_id")},
                            {"latitude",""+location.latitude},{"longitude",""+location.longitude}});
                    mapListener=new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(final Marker marker) {
                            String snippet=marker.getSnippet();
                            if(snippet!=null){
                                IMarker m=items.get(Integer.parseInt(snippet));
                                FCompanyPage fCompanyPage = new FCompanyPage();
                                Bundle bnd = new Bundle();
                                bnd.putLong("local_id", m.getId());
                                fCompanyPage.setArguments(bnd);
                                iMain.getFragManager().setFragment(fCompanyPage, true);
                            }
                        }
                    };break;
                case "item":
                    // mapListener stays null for this type, so tapping the info window opens
                    // nothing.
                    mapManager.getItem(new String[][]{{"latitude", "" + location.latitude}, {"longitude", "" + location.longitude},
                        {"local_id", "" + arguments.getLong("local_id")},{"item_id", "" + arguments.getLong("item_id")},{"type", "item"}});
                    break;
                case "companies":
                    long[] companyId = arguments.getLongArray("companies_id");
                    // A missing companies_id array sends no request, leaving only the user's
                    // marker.
                    if (companyId != null) {
                        String companiesStr = "";
                        // Joins ids with commas: {4, 9} gives "4,9," and the substring below drops
                        // the final comma to send "4,9".
                        for (int i = 0; companyId.length > i; i++) {
                            companiesStr += companyId[i] + ",";
                        }
                        mapManager.getCompany(companiesStr.substring(0, companiesStr.length() - 1), location);
                    }
                    break;
            }
            // For item, companies or an unmatched type this installs null.
            googleMap.setOnInfoWindowClickListener(mapListener);

            // latitude and longitude
            if(location.latitude!=0 && location.longitude!=0) {
                // Drawn only when both coordinates are nonzero. It has no snippet and is not in
                // items. Its colour is the rose hue.
                MarkerOptions marker = new MarkerOptions().position(location).title("Я");

                marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
                googleMap.addMarker(marker);
                // Centres on the user at zoom 12 right away; the first result from MapManager
                // repeats this move.
                CameraPosition cameraPosition = new CameraPosition.Builder().
                        target(location).zoom(12).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
        iMain.setTitle("Карта");
        return view;
    }
    /**
     * Builds the ids of all shown markers after a leading space: ids 3 and 8 give " 3,8," trimmed
     * to " 3,8"; with no items " " trims to "".
     */
    public String getIds(){
        String ids=" ";
        for(int i=0;items.size()>i;i++)
            ids+=items.get(i).getId()+",";
        return ids.substring(0,ids.length()-1);
    }
    @Override
    public Boolean onBackPress(){
        // Returns true without calling MyFragment's onBackPress.
        mapManager.stop();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mMapView is set only in onCreateView, which the fragment lifecycle runs before onResume.
        mMapView.onResume();
    }

    /** The map is paused with the screen; onResume resumes it. */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
