/*
 * Hands every row of an AdapterView to a caller-supplied OnCreateViewListener, with a row count
 * fixed at construction. getItem and getItems always return null and ids equal positions, so the
 * listener builds each row from the position alone.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MyAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    int itemCount;

    // лиснер создание view
    OnCreateViewListener viewListener;

    public interface OnCreateViewListener {
        View onCreateView(MyAdapter adapter, LayoutInflater lInflater, int position);
    }

    /**
     * Replaces any listener given to the constructor and returns the adapter so calls can be
     * chained.
     */
    public MyAdapter setOnCreateViewListener(OnCreateViewListener viewListener) {
        this.viewListener = viewListener;

        return this;
    }

    public MyAdapter(Context _ctx, int _itemCount, OnCreateViewListener _viewListener) {

        ctx = _ctx;
        viewListener = _viewListener;
        itemCount = _itemCount;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Object getItems() {
        return null;
    }

    // количество елементов
    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a listener every position yields null; convertView is not passed on, so the
        // listener creates each row anew.
        View view = null;
        if (viewListener != null)
            view = viewListener.onCreateView(this, lInflater, position);
        return view;
    }

}
