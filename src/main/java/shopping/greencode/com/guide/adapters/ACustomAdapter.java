/*
 * Generic list adapter over maps of strings. It either builds each row itself from a layout,
 * copying map values into TextViews and wiring click handlers, or leaves row creation entirely to
 * an OnCreateViewListener. The constructor used and the chained setters decide which path applies.
 * The template-only constructor needs setData before the list is shown, because getCount reads
 * items.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ACustomAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    int template;
    /**
     * from and to are parallel: the value under from[i] goes into the TextView with id to[i].
     * buttons and buttonListeners are parallel in the same way.
     */
    int to[];
    String from[];
    ArrayList<HashMap<String, String>> items;
    OnButtonListener buttonListeners[];
    OnCreateViewListener viewListener;
    int buttons[];

    public ACustomAdapter(Context context, ArrayList<HashMap<String, String>> items, int template, String[] from, int[] to) {
        ctx = context;
        this.items = items;
        this.from = from;
        this.to = to;
        this.template = template;

        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ACustomAdapter(Context context, int template) {
        ctx = context;
        this.template = template;

        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ACustomAdapter(Context context, ArrayList<HashMap<String, String>> items, OnCreateViewListener listener) {
        ctx = context;
        this.items = items;
        this.viewListener = listener;

        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the adapter so the setters can be chained after a constructor.
     */
    public ACustomAdapter setData(ArrayList<HashMap<String, String>> items, String[] from, int[] to) {
        this.items = items;
        this.from = from;
        this.to = to;
        return this;
    }

    public ACustomAdapter setButtonListener(int[] buttons, OnButtonListener[] listeners){
        this.buttons = buttons;
        this.buttonListeners = listeners;
        return this;
    }

    public ACustomAdapter setOnCreateViewListener(OnCreateViewListener listener){
        this.viewListener = listener;
        return this;
    }

    public ArrayList<HashMap<String, String>> getItems() {
        return items;
    }

    /**
     * Removes the map and redraws, so every later row moves up one position.
     */
    public void removeItem(int position){
        items.remove(position);
        notifyDataSetChanged();
    }

    public interface OnButtonListener {
        void onClick(ACustomAdapter adapter, View main, View view, int position);
    }

    public interface OnCreateViewListener {
        View onCreateView(ACustomAdapter adapter, LayoutInflater inflater, int position);
    }

    /**
     * кол-во элементов
     */

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * элемент по позиции
     */

    @Override
    public long getItemId(int position) {
        // Each map must hold an integer string under "id"; otherwise Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt(getItem(position).get("id"));
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    /**
     * пункт списка
     */

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        // A view listener takes over the whole row. The template, the from/to mapping and the
        // buttons are then not applied.
        if (viewListener != null){

            view = viewListener.onCreateView(ACustomAdapter.this, lInflater, position);

        } else {

            // A fresh row is inflated on every call, so each click listener below keeps the
            // position of the row it was built for.
            view = lInflater.inflate(template, parent, false);
            HashMap<String, String> table = getItem(position);

            for (int i = 0; from.length > i; i++) {
                ((TextView) view.findViewById(to[i])).setText(table.get(from[i]));
            }

            if (buttons != null) {
                for (int i = 0; buttons.length > i; i++) {
                    setListener(buttonListeners[i], buttons[i], view, position);
                }
            }
        }

        return view;
    }

    // слушатель для кнопок
    private void setListener(final OnButtonListener listener, int id, final View main, final int position) {

        main.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the whole row as main and the clicked child as view, so a handler can
                // reach other fields of the same row.
                listener.onClick(ACustomAdapter.this, main, v, position);
            }
        });
    }
}
