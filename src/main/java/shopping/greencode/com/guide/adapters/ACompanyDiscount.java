/*
 * Shows a company's discounts, each described by a map of string fields, as rows with name,
 * description, percentage, dates and an optional time window. Each row's menu icon opens a popup
 * menu. The change action opens FCategory with the discount's fields in a bundle; the delete
 * action reports the discount id and row position to the SendPost listener.
 */
package shopping.greencode.com.guide.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import shopping.greencode.com.guide.IMain;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.fragments.FCategory;

public class ACompanyDiscount extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Each map must hold id, name, description, discount, start_date, end_date, from_time and
     * to_time, since every one is read without a null check.
     */
    ArrayList<HashMap<String, Object>> items;
    /**
     * Set through setListener; it must be set before a delete is chosen, as it is called without a
     * null check.
     */
    SendPost sendPost;

    public interface SendPost{
        void onSendPost( int id, int position );
    }

    public ACompanyDiscount( Context ctx, ArrayList<HashMap<String, Object>> items ) {
        this.ctx = ctx;
        this.items = items;
        lInflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public void setListener( SendPost listener ){
        this.sendPost = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return items.get( position );
    }

    @Override
    public View getView( final int position, View view, ViewGroup parent) {
        // Inflates a new row on every call; the passed view is replaced.
        view = lInflater.inflate( R.layout.company_discount_item, parent, false );
        final HashMap<String, Object> item = getItem( position );
        ( ( TextView ) view.findViewById( R.id.name ) ).setText( item.get( "name" ).toString() );

        // An empty description hides its whole block.
        if ( item.get( "description" ).equals( "" ) ) view.findViewById( R.id.linerDescription ).setVisibility( View.GONE );
        else ( ( TextView ) view.findViewById( R.id.description ) ).setText( item.get( "description" ).toString() );

        ( ( TextView ) view.findViewById( R.id.discount ) ).setText( item.get( "discount" ).toString() + "%" );

        ( ( TextView ) view.findViewById( R.id.start_date ) ).setText( item.get( "start_date" ).toString() );
        ( ( TextView ) view.findViewById( R.id.end_date ) ).setText( item.get( "end_date" ).toString() );

        // Both times at 00:00 mean no time window, and both time rows are hidden; 00:00 to 18:00
        // is still shown.
        if ( item.get( "from_time" ).equals( "00:00" ) && item.get( "to_time" ).equals( "00:00" ) ){
            view.findViewById( R.id.linerStartTime ).setVisibility( View.GONE );
            view.findViewById( R.id.linerEndTime ).setVisibility( View.GONE );
        } else {
            ( ( TextView ) view.findViewById( R.id.from_time ) ).setText( item.get( "from_time" ).toString() );
            ( ( TextView ) view.findViewById( R.id.to_time ) ).setText( item.get( "to_time" ).toString() );
        }

        final ImageView menu = ( ImageView ) view.findViewById( R.id.menu );
        // The tag holds the discount id, which the delete action reads back from the clicked view.
        menu.setTag( item.get( "id" ) );
        menu.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu( ctx, menu );
                popup.getMenuInflater().inflate( R.menu.company_discount_menu, popup.getMenu() );
                popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem ) {
                        if ( menuItem.getItemId() == R.id.change ){
                            Bundle bnd = new Bundle();
                            // The string array keeps the order id, name, description, discount,
                            // start_date, end_date, from_time, to_time.
                            bnd.putBoolean( "type", true );
                            bnd.putStringArray( "discount", new String[]{ item.get( "id" ).toString(), item.get( "name" ).toString(), item.get( "description" ).toString(), item.get( "discount" ).toString(), item.get( "start_date" ).toString(), item.get( "end_date" ).toString(), item.get( "from_time" ).toString(), item.get( "to_time" ).toString() } );
                            FCategory fragment = new FCategory();
                            fragment.setArguments( bnd );
                            ((IMain)ctx).getFragManager().setFragment( fragment, true );
                        }
                        if ( menuItem.getItemId() == R.id.delete ){
                            // The cast needs the id stored as an Integer in the map.
                            sendPost.onSendPost( ( Integer ) v.getTag(), position );
                        }
                        // Returning true marks every click as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
        return view;
    }
}
