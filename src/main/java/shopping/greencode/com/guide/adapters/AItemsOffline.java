/*
 * Feeds an AdapterView with rows built from an IItems array. Each row is a list or grid layout
 * filled with text, prices and a picture loaded from local storage. addItems appends a new batch,
 * and getView asks the OnEndListListener for more as the user nears the end. onStart, isLoading
 * and fullList gate that request: it fires at most once per batch, only after the batch's last row
 * has been drawn, and never once the caller sets fullList.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;

import shopping.greencode.com.guide.Cache;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.IItems;

public class AItemsOffline extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    IItems[] items;
    Cache cache;
    /**
     * When true, each row shows the item's distance rounded to whole kilometres, e.g. 3.6 becomes
     * "4 км"; when false that text is blank.
     */
    Boolean withLength;

    /**
     * Chooses between list_item and grid_item for every row inflated after it changes.
     */
    public Boolean isList = true;
    /**
     * Stays true after each new batch until getView has drawn the last position, so laying out a
     * fresh batch cannot trigger the end-of-list request early.
     */
    Boolean onStart = true;
    public Boolean fullList = false;
    /**
     * Set when the end-of-list request fires and cleared in addItems, so only one request is
     * pending at a time.
     */
    Boolean isLoading = false;

    OnEndListListener onEndListListener;

    public interface OnEndListListener {
        void onEndList();
    }

    public AItemsOffline(Context _ctx, IItems[] _items, Boolean _withLength) {
        Log.d(MainActivity.LOG, "AItemList onCreate");
        ctx = _ctx;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getCount reads items.length directly, so the array given here must not be null.
        items = _items;
        cache = new Cache();
        withLength = _withLength;
        this.onEndListListener = null;
    }

    // лиснер
    public void setOnEndListListener(OnEndListListener eventListener) {
        this.onEndListListener = eventListener;
    }

    // добавление новых данных
    public void addItems(IItems[] items2) {
        items = joinArrays(items, items2);
        // Resetting onStart means the enlarged list must again be drawn down to its last row
        // before another request can fire.
        onStart = true;

        notifyDataSetChanged();
        isLoading = false;
    }

    // функция для соединения масивов
    public IItems[] joinArrays(IItems[] first, IItems[] second) {
        // Two nulls give null; one null gives the other array unchanged. Otherwise the result is a
        // new array, e.g. lengths 3 and 2 give length 5 with second's elements starting at index
        // 3.
        if (first != null) {
            if (second == null) {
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

    // количество елементов
    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public IItems getItem(int position) {
        return items[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutId = (isList == true)?R.layout.list_item:R.layout.grid_item;
        // A fresh row is inflated on every call, so the visibility and colour changes below never
        // carry over between positions.
        View vi = lInflater.inflate(layoutId, parent, false);
        IItems item = getItem(position);

        // вставка расстояния
        ((TextView) vi.findViewById(R.id.city)).setText(withLength ? Math.round(item.dist)+" км" : "");
        // вставка просмотров
        ((TextView) vi.findViewById(R.id.views)).setText(item.views+" просмотров");
        // name
        ((TextView) vi.findViewById(R.id.key)).setText(item.name);
        // company
        ((TextView) vi.findViewById(R.id.company)).setText(item.company);
        // category
        ((TextView) vi.findViewById(R.id.category)).setText(item.category);

        // цена без скидку
        if (item.discount == 0) {
            // With no discount the percentage, strike line, struck price and its currency are
            // hidden, and the rounded price alone is shown in price_text_color1, e.g. 99.6 shows
            // as 100.
            vi.findViewById(R.id.discount).setVisibility(View.GONE);
            vi.findViewById(R.id.strike_line).setVisibility(View.GONE);
            vi.findViewById(R.id.price_strike).setVisibility(View.GONE);
            vi.findViewById(R.id.currency2).setVisibility(View.GONE);
            ((TextView) vi.findViewById(R.id.price_end)).setTextColor(ctx.getResources().getColor(R.color.price_text_color1));
            ((TextView) vi.findViewById(R.id.currency1)).setTextColor(ctx.getResources().getColor(R.color.price_text_color1));
            ((TextView) vi.findViewById(R.id.price_end)).setText("" + Math.round(item.price));

        // с скидкой
        } else {
            ((TextView) vi.findViewById(R.id.discount)).setText(Math.round(item.discount) + " %");
            ((TextView) vi.findViewById(R.id.price_end)).setText("" + Math.round(item.priceDisc));
            ((TextView) vi.findViewById(R.id.price_strike)).setText("" + Math.round(item.price));
        }

        // вставка изображений
        items[position].isLoading = true;
        // Picasso loads the image asynchronously into this row's ImageView, and the path depends
        // only on the item id.
        ImageView img = (ImageView) vi.findViewById(R.id.image);
        // The first picture FavoriteManager saved under "favorite" on external storage, for example
        // item_0_42.jpg for id 42.
        Picasso.with(ctx).load(new File(Environment.getExternalStorageDirectory() + "/favorite/item_0_" + item.id + ".jpg")).into(img);

        // Example with 20 items: drawing position 19 clears onStart, and in the same call 19 >= 15
        // fires the request; positions 15 to 19 cannot fire again until addItems clears isLoading.
        if (onStart == true) {
            if (position >= getCount() - 1)
                onStart = false;
        }

        // With fewer than five items, getCount() - 5 is negative, so any position qualifies once
        // onStart is false.
        if (onStart == false && fullList == false && isLoading == false && getCount() - 5 <= position) {
            // isLoading is set even with no listener, so without one no request is ever made.
            if (onEndListListener != null) onEndListListener.onEndList();
            isLoading = true;
            Log.d(MainActivity.LOG, "post");
        }

        return vi;
    }

}
