/*
 * A record for a company with id, name, image_url, address, city and dis. The id-only constructor
 * leaves the other fields null, for the chaining setName and setIcon to fill.
 */
package shopping.greencode.com.guide.items;

public class ICompany {
    public long id;
    public String name;
    public String image_url;
    public String address;
    public String city;
    public Double dis;

    public ICompany(long _id) {
        id = _id;
    }

    public ICompany(long _id, String _name, String _image_url, String _address, String _city, Double _dis) {
        id = _id;
        name = _name;
        image_url = _image_url;
        address = _address;
        city = _city;
        dis = _dis;
    }

    public ICompany setName(String _name) {
        name = _name;
        return this;
    }
    /**
     * Writes image_url; there is no separate icon field.
     */
    public ICompany setIcon(String _url) {
        image_url = _url;
        return this;
    }
}
