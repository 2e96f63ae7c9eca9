/*
 * Feeds a list or grid of products from an IItems array, showing name, company, category, price
 * with an optional discount, and a picture. Pictures are looked up in a Cache by their first URL.
 * On a miss a placeholder is shown, and the inner loader fetches the picture, stores it in the
 * cache and redraws. Paging is armed once the last row has been drawn, and onEndList is called
 * near the end; addItems appends the next page and re-arms it.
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

import shopping.greencode.com.guide.Cache;
import shopping.greencode.com.guide.ImageManager;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.IItems;

/** Адаптер для представления списка на экране **/
public class AItems extends BaseAdapter {

    OnEndListListener onEndListListener;

    /**
     * Public switch between the list and grid layouts; getView reads it each time it builds a row.
     */
    public Boolean isList = true;
    Boolean onStart = true;
    public Boolean fullList = false;
    Boolean isLoading = false;

    Context ctx;
    LayoutInflater lInflater;
    ImageLoader imageLoader;
    IItems[] items;
    Cache cache;
    /**
     * In list mode, true shows the item's distance and false hides the city button.
     */
    Boolean withLength;

    public AItems(Context context, IItems[] _items, Boolean withLength){
        Log.d(MainActivity.LOG, "AItemList onCreate");

        ctx = context;
        lInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        items = _items;
        cache = new Cache();
        this.withLength = withLength;
        onEndListListener = null;
    }

    public void setOnEndListListener(OnEndListListener onEndListListener) {
        this.onEndListListener = onEndListListener;
    }

    public void addItems(IItems[] c){

        items = joinArrays(items, c);
        // Re-arms paging, so onEndList waits until the new last row has been drawn.
        onStart = true;
        notifyDataSetChanged();

        isLoading = false;
    }

    /** интерфейс по загрузке с динамическим подключением **/
    public interface OnEndListListener {
        void onEndList();
    }

    public IItems[] joinArrays(IItems[] first, IItems[] second){

        if (first != null){
            if (second == null){
                second = first;
            } else {
                IItems[] answer = new IItems[first.length + second.length];
                System.arraycopy(first, 0, answer, 0, first.length);
                System.arraycopy(second, 0, answer, first.length, second.length);
                second = answer;
            }
        }

        return second;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return items.length;
    }

    // элемент по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public IItems getItem(int position) {
        return items[position];
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call, so a change to isList takes effect at the next
        // redraw.
        int template = isList ? R.layout.list_item : R.layout.grid_item;
        View view = lInflater.inflate(template, parent, false);

        IItems item = getItem(position);

        if (!isList) {
            // Odd positions get 6 px of left padding and even ones 6 px of right padding, each
            // with 6 px below, keeping a gap between neighbouring grid cells.
            if (position % 2 != 0 ){
                view.setPadding(6, 0, 0, 6);
            } else {
                view.setPadding(0, 0, 6, 6);
            }

        } else {

            if (!withLength) {
                view.findViewById(R.id.city_btn).setVisibility(View.INVISIBLE);

            } else {
                ((TextView) view.findViewById(R.id.city)).setText(Math.round(item.dist) + " км");
            }

            ((TextView) view.findViewById(R.id.views)).setText(item.views + " просмотров");
        }

        ((TextView) view.findViewById(R.id.key)).setText(item.name);
        ((TextView) view.findViewById(R.id.company)).setText(item.company);
        ((TextView) view.findViewById(R.id.category)).setText(item.category);

        // With no discount, the discount views are hidden and the plain price is shown rounded, in
        // its own colour; a price of 499.5 shows "500".
        if (item.discount == 0){

            view.findViewById(R.id.discount).setVisibility(View.GONE);
            view.findViewById(R.id.strike_line).setVisibility(View.GONE);
            view.findViewById(R.id.price_strike).setVisibility(View.GONE);
            view.findViewById(R.id.currency2).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.price_end)).setTextColor(ctx.getResources().getColor(R.color.price_text_color1));
            ((TextView) view.findViewById(R.id.currency1)).setTextColor(ctx.getResources().getColor(R.color.price_text_color1));
            ((TextView) view.findViewById(R.id.price_end)).setText(""+ Math.round(item.price));

        } else {

            ((TextView) view.findViewById(R.id.discount)).setText(Math.round(item.discount) + " %");
            ((TextView) view.findViewById(R.id.price_end)).setText(""+ Math.round(item.priceDisc));
            ((TextView) view.findViewById(R.id.price_strike)).setText(""+ Math.round(item.price));
        }

        // Only the item's first URL is used, both for the lookup and for caching.
        Bitmap btm = cache.getBitmap(item.image_url[0]);

        if (btm != null) {

            ((ImageView) view.findViewById(R.id.image)).setImageBitmap(btm);

        } else {

            ((ImageView) view.findViewById(R.id.image)).setImageDrawable(ctx.getResources().getDrawable(R.mipmap.img_null));

            // The item's isLoading flag keeps later redraws from starting a second download of the
            // same picture while one is running.
            if (!items[position].isLoading) {

                // The tag is the position in items. Because pages are only appended, it still
                // names the same item when the result arrives.
                imageLoader.loadImage(item.image_url[0], position);
                items[position].isLoading = true;
            }
        }

        // динамические подключение списка (закидка элементов при переходе вниз)
        if (onStart) {

            if (position >= getCount() - 1) {

                onStart = false;
            }
        }

        if (!onStart) {
            // Any row within five of the end triggers onEndList once per page. With 30 rows, that
            // is position 25 or later; isLoading then blocks further calls until addItems.
            if (!fullList && !isLoading && ((getCount() - 5 <= position))) {
                if (onEndListListener != null) {
                    onEndListListener.onEndList();
                }

                isLoading = true;

                Log.d(MainActivity.LOG, "post");
            }
        }

        return view;
    }

    public void stopImageLoader(){
        imageLoader.stopLoad();
    }

    // отдельный класс по подключению изображений динамически
    class ImageLoader extends ImageManager {

        /**
         * Caches the bitmap under the item's first URL, clears its loading flag, and redraws so
         * getView finds the bitmap in the cache.
         */
        @Override
        public void LoadComplete(Object Tag, Bitmap result) {

            if (result != null){
                cache.putBitmap(items[(int)Tag].image_url[0], result);
                items[(int)Tag].isLoading = false;
                notifyDataSetChanged();
            }
        }
    }
}
