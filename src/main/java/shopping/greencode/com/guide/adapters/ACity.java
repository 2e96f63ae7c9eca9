/*
 * Lists cities with check flags and an optional search filter. The filter holds indices into
 * items, and getItem, getItemId and setItem map positions through it, so a flag set on a filtered
 * row lands on the city that row shows. A check on items[0] marks every row as checked.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.ICity;

public class ACity extends BaseAdapter {
    Context ctx;
    Boolean search = false;
    LayoutInflater lInflater;
    ArrayList<Integer> filter = new ArrayList<>();
    /**
     * Public, so callers can read the check flags after the user picks cities.
     */
    public ICity[] items;
    String sword;

    public ACity( Context context, ICity[] _items ){
        ctx = context;
        lInflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        items = _items;
    }

    public void setSearch( String w ){
        sword = w.toLowerCase();
        if ( w.length() > 0 ){
            // Cleared before the loop so getItem(i) reads items[i] directly and not through the
            // old filter.
            search = false;
            filter.clear();
            for (int i = 0, length = items.length; length > i; i++){
                String temp = getItem(i).name.toLowerCase();
                // Same match rule as the category search: the word starts the name or follows a
                // space.
                if ( ( temp.contains( " " + sword ) ) || ( temp.indexOf( sword ) == 0 ) ){
                    filter.add( i );
                }
            }
            search = true;
        } else {
            search = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return search ? filter.size() : items.length;
    }

    @Override
    public long getItemId(int position) {
        // Returns the city's index in items, not its row position.
        return search ? filter.get( position ) : position;
    }

    @Override
    public ICity getItem(int position) {
        return search ? items[filter.get( position )] : items[position];
    }

    public void setItem( int position, Boolean flag ){
        if ( search ){
            items[filter.get( position )].check= flag;
        } else {
            items[position].check= flag;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call; convertView is not reused.
        View view = lInflater.inflate( R.layout.item_list_city, parent, false );
        ICity item = getItem( position );
        ( (TextView) view.findViewById( R.id.text ) ).setText( item.name );
        // items[0] is read unfiltered, so when it is checked every row shows checked, also during
        // a search.
        if ( item.check || items[0].check ) {
            view.setBackgroundResource( R.color.city_list_checked );
            ((CheckBox) view.findViewById(R.id.checkBox)).setChecked(true);
        } else {
            // Fully transparent, which clears the checked highlight.
            view.setBackgroundColor( Color.argb( 0,0,0,0 ) );
            ((CheckBox) view.findViewById(R.id.checkBox)).setChecked(false);
        }
        return view;
    }
}
