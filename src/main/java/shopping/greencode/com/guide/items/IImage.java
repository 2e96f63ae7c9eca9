/*
 * An image record with a bitmap, id, id_tovar, path and position. setUrl and getUrl read and write
 * the same path field.
 */
package shopping.greencode.com.guide.items;

import android.graphics.Bitmap;

public class IImage {
    public Bitmap btm;
    public int id;
    public int id_tovar;
    public String path;
    public int position;

    public IImage(int _id, int _id_tovar, String _path, int _position) {
        id = _id;
        id_tovar = _id_tovar;
        path = _path;
        position = _position;
    }

    public void setUrl(String _path) {
        path = _path;
    }
    /**
     * Sets only path, so the int fields stay 0 and btm stays null.
     */
    public IImage(String _url) {
        path = _url;
    }
    public String getUrl() {
        return path;
    }
    public void setBitmap(Bitmap _btm) {
        btm = _btm;
    }
    public Bitmap getBtm() {
        return btm;
    }
}
