/*
 * Feeds a ListView of companies with their distance and a picture downloaded from the server, plus
 * a name search and an end-of-list paging hook. setSearch keeps a list of indexes into items, and
 * while search is on every row position goes through it. btm and status run parallel to items.
 * getView starts a download for an index that has no bitmap and whose status is true, and the
 * inner loader stores the result there and refreshes the list. addItems appends a page to all
 * three arrays together, so their lengths stay equal.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import shopping.greencode.com.guide.ImageManager;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.ICompany;

/**
 * Адаптер для представления списка на экране
 */
public class ACompanyShop extends BaseAdapter {

    Boolean search = false;
    ArrayList<Integer> filter = new ArrayList<Integer>();
    String sword;

    OnEndListListener onEndListListener;
    /**
     * onStart is armed after construction and each addItems. isLoading stops repeated requests
     * until the next page arrives. fullList, set from outside, ends paging.
     */
    Boolean onStart = true;
    public Boolean fullList = false;
    Boolean isLoading = false;

    /**
     * Per-item picture state, indexed like items. status true means no download is in progress for
     * that item. btm holds the downloaded bitmap, or null.
     */
    Boolean[] status;
    Bitmap[] btm;

    Context ctx;
    LayoutInflater lInflater;
    ImageLoader imageLoader;
    public ICompany[] items;

    public ACompanyShop(Context context, ICompany[] _items){

        ctx = context;
        lInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        items = _items;

        status = new Boolean[items.length];
        btm = new Bitmap[items.length];

        Arrays.fill(btm, null);
        Arrays.fill(status, true);
    }

    public void setSearch(String w){

        sword = w.toLowerCase();

        if (w.length() > 0) {

            // Turned off before filtering so that getItem(i) reads items directly instead of going
            // through the old filter.
            search = false;
            filter.clear();

            for (int i = 0, t = items.length; t > i; i++){

                String name = getItem(i).name.toLowerCase();

                // Matches names that begin with the word or contain it after a space. For example,
                // "park" finds "park hotel" and "city park" but not "skypark".
                if (name.contains(" " + sword) || name.indexOf(sword) == 0){

                    filter.add(i);
                }
            }

            search = true;

        } else {

            // An empty word switches the filter off and shows the whole list.
            search = false;
        }

        notifyDataSetChanged();
    }

    public void addItems(ICompany[] c){

        // Appending keeps old indexes valid, which matters because downloads still running report
        // back by index.
        items = joinArrays(items, c);
        onStart = true;

        Bitmap[] nbtm = new Bitmap[c.length];
        Arrays.fill(nbtm, null);
        // btm and status grow by the page size so they stay as long as items.
        btm = joinArrays(btm, nbtm);

        Boolean[] nstatus = new Boolean[c.length];
        Arrays.fill(nstatus, true);
        status = joinArrays(status, nstatus);

        notifyDataSetChanged();

        // Reset after the refresh so the next scroll near the end can request another page.
        isLoading = false;
    }

    /** интерфейс по загрузке с динамическим подключением **/
    public interface OnEndListListener {
        void onEndList();
    }

    public void setOnEndListListener(OnEndListListener onEndListListener) {
        this.onEndListListener = onEndListListener;
    }

    /**
     * Concatenates into a new array, first's entries then second's; lengths 4 and 2 give 6. A null
     * on either side returns the other array itself.
     */
    public ICompany[] joinArrays(ICompany[] first, ICompany[] second){

        if (first != null){
            if (second == null){
                second = first;
            } else {
                ICompany[] answer = new ICompany[first.length + second.length];
                System.arraycopy(first, 0, answer, 0, first.length);
                System.arraycopy(second, 0, answer, first.length, second.length);
                second = answer;
            }
        }

        return second;
    }

    public Bitmap[] joinArrays(Bitmap[] first, Bitmap[] second){

        if (first != null){
            if (second == null){
                second = first;
            } else {
                Bitmap[] answer = new Bitmap[first.length + second.length];
                System.arraycopy(first, 0, answer, 0, first.length);
                System.arraycopy(second, 0, answer, first.length, second.length);
                second = answer;
            }
        }

        return second;
    }

    public Boolean[] joinArrays(Boolean[] first, Boolean[] second){

        if (first != null){
            if (second == null){
                second = first;
            } else {
                Boolean[] answer = new Boolean[first.length + second.length];
                System.arraycopy(first, 0, answer, 0, first.length);
                System.arraycopy(second, 0, answer, first.length, second.length);
                second = answer;
            }
        }

        return second;
    }

    /**
     * Returns the ids of the shown rows in order, following the filter while a search is on.
     * Returns null when there are no rows.
     */
    public long[] getLongArray(){

        long[] arr = null;

        if (getCount() > 0) {

            if (search) {

                arr = new long[filter.size()];

            } else {

                arr = new long[items.length];
            }

            for (int i = 0, t = search ? filter.size() : getCount(); t > i; i++) {

                if (search) {

                    arr[i] = items[filter.get(i)].id;

                } else {

                    arr[i] = items[i].id;
                }
            }
        }

        return arr;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return search ? filter.size() : items.length;
    }

    // элемент по позиции
    @Override
    public long getItemId(int position) {
        return search ? items[filter.get(position)].id : items[position].id;
    }

    @Override
    public ICompany getItem(int position) {
        return search ? items[filter.get(position)] : items[position];
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.list_favorite_shop, parent, false);
        }

        ICompany company = getItem(position);

        ((TextView) view.findViewById(R.id.name_company)).setText(company.name);
        ((TextView) view.findViewById(R.id.city)).setText(company.city);
        ((TextView) view.findViewById(R.id.address)).setText(company.address);
        ((TextView) view.findViewById(R.id.len)).setText(Math.round(company.dis) + " км");

        // индекс в полном списке (при поиске позиция указывает на отфильтрованный элемент)
        int index = search ? filter.get(position) : position;
        // A reused row drops the picture it showed until this company's picture is loaded.
        if (btm[index] == null) ((ImageView) view.findViewById(R.id.image)).setImageDrawable(null);

        // Starts at most one download per item: status is set false here and back to true only by
        // LoadComplete with a bitmap. Otherwise any stored bitmap is shown. With search off the
        // index equals position; with it on, filter.get(position) gives that same index.
        if (status[index] && btm[index] == null) {

            status[index] = false;
            // The tag is the full-list index, not the row position, so the result reaches the
            // right item even while a search is active.
            imageLoader.loadImage(MainActivity.URL + company.image_url, index);

        } else {

            if (!search) {

                if (btm[position] != null) {
                    Bitmap bm = btm[position];
                    ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bm);
                }

            } else {

                if (btm[filter.get(position)] != null) {
                    Bitmap bm = btm[filter.get(position)];
                    ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bm);
                }
            }
        }

        return view;
    }

    /**
     * Lets the owner stop pending downloads through the loader's stopLoad.
     */
    public void stopImageLoader() {
        imageLoader.stopLoad();
    }

    /** отдельный класс по подключению изображений динамически **/
    class ImageLoader extends ImageManager {

        /**
         * Treats the tag as the full-list index given in getView. A bitmap is stored under that
         * index, status is set true, and the list is redrawn so getView can show it.
         */
        @Override
        public void LoadComplete(Object Tag, Bitmap result) {

            if (result != null) {

                status[(int) Tag] = true;
                btm[(int) Tag] = result;
                notifyDataSetChanged();
            }
        }
    }
}
