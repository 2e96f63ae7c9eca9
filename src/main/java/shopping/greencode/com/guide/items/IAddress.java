/*
 * A plain data holder for one place: name, address, city, coordinates, icon path, bitmap and id.
 * It starts from one of two constructors, and the chaining setters, which return this, fill in the
 * rest.
 */
package shopping.greencode.com.guide.items;

import android.graphics.Bitmap;

public class IAddress {
    String name;
    String address;
    String city;
    double latitude;
    double longitude;
    String icon;
    Bitmap bitmap;
    /**
     * Boxed, so it may be null; the int constructor and setId box their argument into it.
     */
    Integer id;

    public IAddress(int _id) {
        id = _id;
    }
    public IAddress(Integer _id, String _city, String _name) {
        id = _id;
        name = _name;
        city = _city;
    }

    public String getName() {
        return name;
    }
    public String getAddress() {
        return address;
    }
    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public String getIcon() {
        return icon;
    }
    public Integer getId() {
        return id;
    }
    public String getCity() {
        return city;
    }
    public Bitmap getBitmap(){
        return bitmap;
    }
    public IAddress setName(String _name) {
        name = _name;
        return this;
    }
    public IAddress setAddress(String _name) {
        address = _name;
        return this;
    }
    public IAddress setId(int _id) {
        id = _id;
        return this;
    }
    public IAddress setIcon(String _path) {
        icon = _path;
        return this;
    }
    public IAddress setBitmap(Bitmap _btm) {
        bitmap = _btm;
        return this;
    }
    /**
     * Latitude and longitude stay 0.0 until this sets both together.
     */
    public IAddress setLocation(double lat, double lon) {
        latitude = lat;
        longitude = lon;
        return this;
    }
}
