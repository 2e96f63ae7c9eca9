/*
 * A category entry with id, name and image URL. The loaded and loading flags start false, and
 * image stays null until assigned.
 */
package shopping.greencode.com.guide.items;

import android.graphics.Bitmap;

public class IMainCategory {
    public String name;
    public int id;
    public Boolean loaded = false;
    public String image_url;
    public Bitmap image;
    public Boolean loading = false;

    public IMainCategory(int _id, String _name, String _image_url) {
        name = _name;
        id = _id;
        image_url = _image_url;
    }
}
