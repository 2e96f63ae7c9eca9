/*
 * Builds IMarker objects for the map. Each factory creates the marker with an info view from
 * getView and starts asynchronous bitmap loads through one shared ImageManager. It then draws the
 * loaded icon onto the location_panel background and sets that bitmap as the MarkerOptions icon. A
 * marker goes to the listener only after the bitmaps it needs are in place, so the IMarker a
 * factory returns is not yet finished. stop calls stopLoad on the shared ImageManager.
 */
package shopping.greencode.com.guide.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import shopping.greencode.com.guide.ImageManager;
import shopping.greencode.com.guide.R;

public class MarkerBilder {
    OnResult listener;
    Activity activity;
    ImageManager imageManager;

    public MarkerBilder(Activity _activity) {
        activity = _activity;
        imageManager = new ImageManager();
    }

    public void setListener(OnResult _listener) {
        listener = _listener;
    }

    public void stop() {
        imageManager.stopLoad();
    }

    /**
     * The icon and image callbacks each check whether the other bitmap is already present, so the
     * marker is reported once both are in place. With an empty imageUrl, only the icon is awaited.
     */
    public IMarker createItemMarker(int itemId ,final String title, final String discription, String iconUrl, final String imageUrl,LatLng location) {
        final IMarker item = new IMarker(itemId, title, discription, location)
                .setIconUrl(iconUrl).setImageUrl(imageUrl).setView(getView(title, discription));

        if (iconUrl.length() > 0)
            imageManager.loadImageL(iconUrl, new ImageManager.OnLoadListener() {
                @Override
                public void onComplete(Bitmap btm) {
                    Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.location_panel);
                    double h = btm.getHeight();
                    double w = btm.getWidth();
                    Bitmap newBtm;
                    // Scales the shorter side to 100 and keeps the aspect ratio: 200x100 becomes
                    // 200x100, 100x200 becomes 100x200, 50x50 becomes 100x100. Squares take the
                    // else branch.
                    if (w > h) newBtm = Bitmap.createScaledBitmap(btm, (int)(100 / (h / w)), 100, true);
                    else newBtm = Bitmap.createScaledBitmap(btm, 100, (int)(100 / (w / h)), true);
                    // The panel is 20 px wider and 40 px taller than the icon. Drawing the icon at
                    // (10,10) leaves 10 px on the left, top and right and 30 px below; a 200x100
                    // icon gives a 220x140 panel.
                    bitmap = Bitmap.createScaledBitmap(bitmap, newBtm.getWidth()+20,newBtm.getHeight()+40,true);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(newBtm, 10, 10, paint);

                    // Anchor (0.5, 1.0) puts the panel's bottom centre on the marker position.
                    item.getMarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 1.0f);
                    item.setIcon(bitmap);
                    // Report now only if the image already arrived or none is expected; otherwise
                    // the image callback reports it.
                    if (item.getImage() != null || imageUrl.length() == 0) {
                        if (imageUrl.length() == 0)
                            ((ImageView)item.getView().findViewById(R.id.image)).setImageBitmap(newBtm);
                        listener.onResult(item);
                    }
                }
            });
        if (imageUrl.length() > 0)
            imageManager.loadImageL(imageUrl, new ImageManager.OnLoadListener() {
                @Override
                public void onComplete(Bitmap btm) {
                    // The image is stored first, so an icon callback that finishes later sees it
                    // and reports the marker.
                    item.setImage(btm);
                    ((ImageView)item.getView().findViewById(R.id.image)).setImageBitmap(btm);
                    if (item.getIcon() != null)
                        listener.onResult(item);
                }
            });
        return item;
    }


    /**
     * Shop markers need only the icon and are reported as soon as it has been drawn onto the
     * panel.
     */
    public IMarker createShopMarker(int localId ,final String title, final String discription, String iconUrl, LatLng location) {
        final IMarker item = new IMarker(localId, title, discription, location)
                .setIconUrl(iconUrl).setView(getView(title, discription));

        if (iconUrl.length() > 0)
            imageManager.loadImageL(iconUrl, new ImageManager.OnLoadListener() {
                @Override
                public void onComplete(Bitmap btm) {
                    // A fixed 90x100 panel. The 70x70 icon drawn at (10,10) leaves 10 px on the
                    // left, top and right and 20 px below.
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.location_panel), 90, 100, true);
                    ((ImageView)item.getView().findViewById(R.id.image)).setImageBitmap(btm);
                    btm = Bitmap.createScaledBitmap(btm,70,70,true);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(btm, 10, 10, paint);
                    // Anchor (1.0, 0.5) puts the panel's right-edge midpoint on the position, so
                    // the panel sits to the left of it.
                    item.getMarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(1.0f, 0.5f);
                    item.setIcon(bitmap);
                    listener.onResult(item);
                }
            });
        return item;
    }


    /**
     * Builds a horizontal row: a 200x200 FIT_CENTER image view, then a column with the title and
     * the text. Keep the R.id.image id, because the load callbacks look up the image view by it.
     */
    public View getView(String _title, String _text) {
        LinearLayout hll = new LinearLayout(activity);
        hll.setOrientation(LinearLayout.HORIZONTAL);
        hll.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView iv = new ImageView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200, 200);
        lp.bottomMargin = 5; lp.rightMargin = 10;
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setId(R.id.image);
        hll.addView(iv);

        LinearLayout vll = new LinearLayout(activity);
        vll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(activity);
        tv.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat_Small);
        tv.setId(R.id.name);tv.setText(_title);
        vll.addView(tv);

        TextView tv1 = new TextView(activity);
        tv1.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat_Small);
        tv1.setId(R.id.text);tv1.setText(_text);
        vll.addView(tv1);

        hll.addView(vll);
        return hll;
    }
    public interface OnResult {
        void onResult(IMarker _item);
    }

}
