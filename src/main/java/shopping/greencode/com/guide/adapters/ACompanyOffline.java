/*
 * Feeds a ListView of saved companies from an ICompany array, with a name search and a hook that
 * asks for more rows near the end. setSearch builds a list of indexes into items. While search is
 * on, getCount, getItem, getItemId and getLongArray all read through that list, so row positions
 * then point at filtered entries. addItems appends a page and resets the paging flags that getView
 * sets as the user scrolls down. Pictures are read from files on external storage, named by
 * company id.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.ICompany;

/**
 * Адаптер для представления списка на экране
 */
public class ACompanyOffline extends BaseAdapter {

    /**
     * While true, filter holds the indexes into items whose names match sword, and row positions
     * index filter instead of items.
     */
    Boolean search = false;
    ArrayList<Integer> filter = new ArrayList<Integer>();
    String sword;

    OnEndListListener onEndListListener;
    /**
     * Paging flags: onStart holds until the last row has been drawn once. isLoading blocks repeat
     * onEndList calls until addItems runs. fullList, set from outside, stops paging entirely.
     */
    Boolean onStart = true;
    public Boolean fullList = false;
    Boolean isLoading = false;

    /**
     * Kept as long as items: the constructor sizes them from the first array, and addItems extends
     * them by each new page.
     */
    Boolean[] status;
    Bitmap[] btm;

    Context ctx;
    LayoutInflater lInflater;
    public ICompany[] items;

    public ACompanyOffline(Context context, ICompany[] _items){

        ctx = context;
        lInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = _items;

        status = new Boolean[items.length];
        btm = new Bitmap[items.length];

        Arrays.fill(btm, null);
        Arrays.fill(status, true);
    }

    public void setSearch(String w){

        sword = w.toLowerCase();

        if (w.length() > 0) {

            // Turned off first so that getItem(i) in the loop reads the full items array, not the
            // previous filter.
            search = false;
            filter.clear();

            for (int i = 0, t = items.length; t > i; i++){

                String name = getItem(i).name.toLowerCase();

                // A name matches when it starts with the word or has it right after a space. For
                // the word "mar", "super market" and "market" match but "dmart" does not.
                if (name.contains(" " + sword) || name.indexOf(sword) == 0){
                    filter.add(i);
                }
            }

            search = true;

        } else {

            // An empty word ends the search, and every item is shown again.
            search = false;
        }
        notifyDataSetChanged();
    }

    public void addItems(ICompany[] c){

        // New companies go at the end, so existing positions and filter indexes keep their
        // meaning.
        items = joinArrays(items, c);
        onStart = true;

        Bitmap[] nbtm = new Bitmap[c.length];
        Arrays.fill(nbtm, null);
        btm = joinArrays(btm, nbtm);

        Boolean[] nstatus = new Boolean[c.length];
        Arrays.fill(nstatus, true);
        status = joinArrays(status, nstatus);

        notifyDataSetChanged();

        // Cleared last, which lets getView ask for the next page once rows near the new end are
        // drawn.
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
     * Returns a new array with first's entries followed by second's. For example, lengths 2 and 3
     * give 5, with second starting at index 2. If either side is null the other array itself is
     * returned, and two nulls give null.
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
     * Collects the ids of the rows now shown, in row order, honouring the filter. Returns null
     * rather than an empty array when there are no rows.
     */
    public long[] getLongArray(){

        long[] arr = null;

        if (getCount() > 0) {

            if (search) {

                arr = new long[filter.size()];

            } else {

                arr = new long[items.length];
            }

            for (int i = 0, t = search ? filter.size(): getCount(); t > i; i++) {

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

        ImageView img = (ImageView) view.findViewById(R.id.image);
        // The picture comes from a file named after the company id in the favorite folder of
        // external storage.
        Picasso.with(ctx).load(new File(Environment.getExternalStorageDirectory()+"/favorite/company"+company.id+".jpg")).into(img);

        // Hides the divider on every third shown row, that is positions 2, 5, 8 and so on.
        if ((position+1) % 3 == 0) {
            view.findViewById(R.id.liner).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.liner).setVisibility(View.VISIBLE);
        }

        // динамические подключение списка (закидка элементов при переходе вниз)
        if (onStart) {
            // The first time the last row is drawn after construction or addItems, paging is
            // armed.
            if (position >= getCount() - 1) onStart = false;
        }

        if (!onStart) {
            // Once armed, any row within the last five positions asks for more, and does so once
            // per page. With 20 rows, drawing position 15 or later calls onEndList and sets
            // isLoading until addItems clears it. With five rows or fewer, every position
            // qualifies.
            if (!fullList && !isLoading && ((getCount() - 5 <= position))) {

                if (onEndListListener != null) {
                    onEndListListener.onEndList();
                }

                isLoading = true;
            }
        }

        return view;
    }
}
