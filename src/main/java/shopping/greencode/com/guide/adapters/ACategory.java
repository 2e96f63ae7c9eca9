/*
 * Shows a fixed array of categories in a grid and can narrow it with a search word. filter holds
 * the indices of matching items; while search is true, every positional getter maps the position
 * through filter into items. Rows show the name and image, and a divider that is hidden on every
 * third cell.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.IMainCategory;

public class ACategory extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    IMainCategory[] items;
    /**
     * Indices into items, in items order; rebuilt by every non-empty search.
     */
    ArrayList<Integer> filter;
    String sword;
    Boolean search;

    public ACategory( Context context, IMainCategory[] _items, String search ){
        ctx = context;
        lInflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        items = _items;
        filter = new ArrayList<>();
        setSearch( search );
    }

    /**
     * w must not be null. An empty word turns the filter off and shows every item.
     */
    public void setSearch( String w ){
        sword = w.toLowerCase();
        if ( w.length() > 0 ){
            // Cleared before the loop so getItem(i) reads items[i] directly and not through the
            // old filter.
            search = false;
            filter.clear();
            for (int i = 0, length = items.length; length > i; i++){
                String temp = getItem(i).name.toLowerCase();
                // A name matches when it starts with the word or has it right after a space.
                // Example: "sports shoes" matches "spo" and "sho" but not "hoes".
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

    public int getCount() {
        return search ? filter.size() : items.length;
    }

    public long getItemId(int position) {
        // Returns the category's own id, not its position.
        return search ? items[ filter.get( position ) ].id : getItem( position ).id;
    }

    public IMainCategory getItem(int position) {
        return search ? items[filter.get( position )] : items[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate( R.layout.list_category, parent, false );
        }
        IMainCategory item = getItem( position );
        ((TextView) view.findViewById( R.id.key )).setText( item.name );
        ((ImageView) view.findViewById( R.id.image )).setImageBitmap( item.image );
        // Positions 2, 5, 8… (each third cell) hide the divider; INVISIBLE keeps its space.
        if ( (position + 1)%3 == 0 ){
            view.findViewById( R.id.liner ).setVisibility( View.INVISIBLE );
        } else {
            view.findViewById( R.id.liner ).setVisibility( View.VISIBLE );
        }
        return view;
    }
}
