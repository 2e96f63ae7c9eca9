/*
 * Shows a shop's products from a list, each row with name, price, an optional discount and a
 * picture. Pictures are cached by their URL. On a miss a placeholder is shown, and the inner
 * loader downloads the picture, caches it and redraws. The loader keeps one in-flight flag per
 * position.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import shopping.greencode.com.guide.Cache;
import shopping.greencode.com.guide.ImageManager;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.IItems;

/** Адаптер для отображения продуктов на странице магазина **/
public class AItemsCompanyPage extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<IItems> arr;
    ImageLoader imageLoader;
    Cache cache;

    public AItemsCompanyPage(Context ctx, ArrayList<IItems> parr) {
        Log.d(MainActivity.LOG, "AItemCompanyPage onCreate");

        this.ctx = ctx;
        lInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arr = parr;
        // Must come after arr is set, because the loader sizes its loading array from arr.size()
        // when it is created.
        imageLoader = new ImageLoader();
        cache = new Cache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return arr.size();
    }

    // элемент по позиции
    @Override
    public long getItemId(int position) {
        return arr.get(position).id;
    }

    @Override
    public IItems getItem(int position) {
        return arr.get(position);
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.fragment_company_page_item, parent, false);
        }

        IItems p = getItem(position);

        ((TextView) view.findViewById(R.id.textName)).setText(p.name);
        ((TextView) view.findViewById(R.id.textPrice)).setText("" + p.price);

        Double discount = p.discount;
        // Unboxes the Double. A discount of 0 hides the label; any other value is rounded, so 12.5
        // shows "13 %".
        if (discount == 0){
            view.findViewById(R.id.textDiscount).setVisibility(View.GONE);

        } else {
            ((TextView) view.findViewById(R.id.textDiscount)).setText(Math.round(discount) + " %");
        }

        Bitmap btm = cache.getBitmap(p.img);

        if (btm != null){

            ((ImageView) view.findViewById(R.id.image)).setImageBitmap(btm);
        } else {

            ((ImageView) view.findViewById(R.id.image)).setImageDrawable(ctx.getResources().getDrawable(R.mipmap.img_null));
            imageLoader.loadImage(p.img, position);
        }

        return view;
    }

    public void stopImageLoader(){
        imageLoader.stopLoad();
    }

    // отдельный класс по подключению изображений динамически
    class ImageLoader extends ImageManager {
        /**
         * One flag per position of arr. Entries start null, which loadImage treats as not loading.
         */
        public Boolean[] loading = new Boolean[arr.size()];

        @Override
        public void loadImage(String imageUrl, Object viewTag){
            int position = (int) viewTag;

            // Starts a download only when none is running for this position, so redraws while
            // waiting do not queue duplicates.
            if (loading[position] == null || !loading[position]){
                loading[position] = true;
                super.loadImage(imageUrl, viewTag);
            }
        }

        @Override
        public void LoadComplete(Object Tag, Bitmap result) {

            // On success, the bitmap is cached under the product's image URL and the flag is
            // cleared; the redraw then finds the bitmap in the cache.
            if (result != null){
                int position = (int) Tag;
                IItems p = getItem(position);
                cache.putBitmap(p.img, result);
                loading[position] = false;
                notifyDataSetChanged();
            }
        }
    }
}
