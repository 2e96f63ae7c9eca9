/*
 * Holds one map marker's state: its id, title and discription text, an info View, the icon and
 * image bitmaps with their URLs, the MarkerOptions and the placed Marker. The constructor creates
 * MarkerOptions already positioned at the given LatLng. MarkerBilder later sets the icon and
 * anchor on that same object through getMarkerOptions, and stores bitmaps through the chaining
 * setters. Most setters return this for chaining, but setId and setMarker return nothing.
 */
package shopping.greencode.com.guide.map;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class IMarker {
    int id;
    View view;
    Bitmap icon;
    Bitmap image;
    String iconUrl;
    String imageUrl;
    MarkerOptions markerOptions;
    Marker marker;
    String title;
    String discription;

    public IMarker(int localId, String _title, String _discription,LatLng loc) {
        title = _title;
        id = localId;
        discription = _discription;
        markerOptions = new MarkerOptions().position(loc);
    }

    public int getId() {
        return id;
    }
    public void setId(int _id) {
        id = _id;
    }
    public View getView() {
        return view;
    }
    public IMarker setView(View _view) {
        view = _view;
        return this;
    }
    public IMarker setIcon(Bitmap _icon) {
        icon = _icon;
        return this;
    }
    public IMarker setImage(Bitmap _image) {
        image = _image;
        return this;
    }
    public IMarker setIconUrl(String _url) {
        iconUrl = _url;
        return this;
    }
    public IMarker setImageUrl(String _url) {
        imageUrl = _url;
        return this;
    }
    /**
     * marker stays null until this is called.
     */
    public void setMarker(Marker _marker) {
        marker = _marker;
    }
    public Marker getMarker() {
        return marker;
    }
    /**
     * Replacing the options drops the position set in the constructor, unless the new object
     * carries its own.
     */
    public IMarker setMarkerOptions(MarkerOptions _markerOptions) {
        markerOptions = _markerOptions;
        return this;
    }

    public String getTitle() {
        return title;
    }
    public String getDiscription() {
        return discription;
    }
    public Bitmap getIcon() {
        return icon;
    }
    public Bitmap getImage() {
        return image;
    }
    public String getIconUrl() {
        return iconUrl;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }
}
