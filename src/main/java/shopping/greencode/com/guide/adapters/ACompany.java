/*
 * Shows companies in a grid that grows page by page and loads each company's logo asynchronously.
 * btm and status run parallel to items: btm keeps loaded logos and status says whether a load may
 * still be started. addItems appends a page and grows both arrays to match. getView starts logo
 * loads and, once the list has been drawn to its end, calls onEndList when a row within the last
 * five is drawn. The flags onStart, fullList and isLoading control that callback, and a search
 * filter maps row positions to indices in items as in the other adapters.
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

public class ACompany extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    Boolean search = false;
    ArrayList<Integer> filter = new ArrayList<>();
    public ICompany[] items;
    String sword;
    ImageLoader imageLoader;
    /**
     * Indexed like items; addItems keeps both arrays the same length as items.
     */
    Bitmap[] btm;
    Boolean[] status;
    /**
     * True until the last row is drawn after construction or addItems; the end callback waits for
     * it.
     */
    Boolean onStart = true;
    /**
     * Set by the caller when no more pages exist, which stops further end callbacks.
     */
    public Boolean fullList = false;
    /**
     * True from an end callback until addItems delivers the next page.
     */
    Boolean isLoading = false;
    OnEndListListener onEndListListener;

    public interface OnEndListListener{
        void onEndList();
    }

    class ImageLoader extends ImageManager {
        /**
         * Tag is the items index passed to loadImage. On a null result status stays false, so that
         * logo is not requested again.
         */
        public void LoadComplete( Object Tag,Bitmap result ) {
            if ( result != null ) {
                status[(Integer) Tag] = true;
                btm[(Integer) Tag] = result;
                notifyDataSetChanged();
            }
        }
    }

    public ACompany( Context context, ICompany[] _items ){
        ctx = context;
        lInflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        imageLoader = new ImageLoader();
        items = _items;
        status = new Boolean[items.length];
        btm = new Bitmap[items.length];
        Arrays.fill( btm,null );
        // Every company starts eligible for one logo load.
        Arrays.fill( status,true );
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

    /**
     * Appends a page. The new logo slots start empty and eligible, and isLoading is cleared so the
     * next end callback can fire.
     */
    public void addItems( ICompany[] c ){
        items = joinArrays(items, c);
        // Waits again until the new last row is drawn before another page is requested.
        onStart = true;
        Bitmap[] nbtm = new Bitmap[c.length];
        Arrays.fill( nbtm,null );
        btm = joinArrays( btm, nbtm );
        Boolean[] nstatus = new Boolean[c.length];
        Arrays.fill( nstatus, true );
        status = joinArrays( status, nstatus );
        notifyDataSetChanged();
        isLoading = false;
    }

    public void setOnEndListListener(OnEndListListener onEndListListener) {
        this.onEndListListener = onEndListListener;
    }

    /**
     * Returns first followed by second. If either is null the other is returned as is, so two
     * nulls give null.
     */
    public ICompany[] joinArrays( ICompany[] first, ICompany[] second ) {
        if ( first != null ) {
            if ( second == null ) {
                second = first;
            } else {
                ICompany[] answer = new ICompany[first.length + second.length];
                System.arraycopy(first, 0, answer, 0, first.length );
                System.arraycopy(second, 0, answer, first.length, second.length);
                second = answer;
            }
        }

        return second;
    }

    /**
     * Same joining rules as the ICompany version.
     */
    public Bitmap[] joinArrays( Bitmap[] first, Bitmap[] second ) {
        if ( first != null ) {
            if ( second == null ) {
                second = first;
            } else {
                Bitmap[] answer = new Bitmap[first.length + second.length];
                System.arraycopy(first, 0, answer, 0, first.length );
                System.arraycopy(second, 0, answer, first.length, second.length);
                second = answer;
            }
        }

        return second;
    }

    /**
     * Same joining rules as the ICompany version.
     */
    public Boolean[] joinArrays( Boolean[] first, Boolean[] second ) {
        if ( first != null ) {
            if ( second == null ) {
                second = first;
            } else {
                Boolean[] answer = new Boolean[first.length + second.length];
                System.arraycopy(first, 0, answer, 0, first.length );
                System.arraycopy(second, 0, answer, first.length, second.length);
                second = answer;
            }
        }

        return second;
    }

    /**
     * Returns the ids of the shown companies in row order, or null when no row is shown.
     */
    public long[] getLongArray(){
        long[] arr = null;
        if ( getCount() > 0 ){
            if ( search ) arr = new long[ filter.size() ];
            else arr = new long[ items.length ];

            for ( int i = 0, length = search ? filter.size(): getCount(); length > i; i++ ){
                if ( search ){
                    arr[i] = items[ filter.get( i ) ].id;
                } else {
                    arr[i] = items[i].id;
                }
            }
        }
        return arr;
    }

    @Override
    public int getCount() {
        return search ? filter.size() : items.length;
    }

    @Override
    public long getItemId(int position) {
        return search ? items[ filter.get( position ) ].id : items[position].id;
    }

    @Override
    public ICompany getItem(int position) {
        return search ? items[filter.get( position )] : items[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate( R.layout.list_company, parent, false );
        }
            ICompany item = getItem( position );
            ((TextView) view.findViewById( R.id.name_company )).setText( item.name );
            // The first draw requests the logo and shows none. LoadComplete's refresh then redraws
            // the row with the bitmap.
            // The slot is the item's index in items, also while a search filters the grid.
            int index = search ? filter.get( position ) : position;
            // A reused row drops the logo it showed until this company's logo is loaded.
            if ( btm[ index ] == null ) (( ImageView ) view.findViewById( R.id.image )).setImageDrawable( null );
            // status is cleared before loading, so a redraw during the request does not start a
            // second load for the same logo.
            if ( status[ index ] && ( btm[ index ] == null ) ) {
                status[index] = false;
                imageLoader.loadImage( MainActivity.URL + item.image_url, index );
            } else {
                // position maps through filter, so this reads the same slot as index.
                if ( !search ) {
                    if ( btm[position] != null  ) (( ImageView ) view.findViewById( R.id.image )).setImageBitmap( btm[position] );
                } else {
                    if ( btm[filter.get( position )] != null ) (( ImageView ) view.findViewById( R.id.image )).setImageBitmap( btm[filter.get( position )] );
                }
            }
        // GONE, unlike the category grid, also removes the divider's space.
        if ( (position + 1)%3 == 0 ){
            view.findViewById( R.id.liner ).setVisibility( View.GONE );
        } else {
            view.findViewById( R.id.liner ).setVisibility( View.VISIBLE );
        }
        // Example: with 20 rows, drawing row 19 ends the start phase.
        if ( ( onStart ) && ( ( position >= getCount() -1 ) ))
            onStart = false;
        // Example: with 20 rows, (20−1)−4 = 15, so rows 15 to 19 trigger the callback. isLoading
        // then blocks repeats until addItems.
        if ( ( !onStart ) && ( !fullList ) && ( !isLoading ) && ( ( (getCount() - 1) - 4) <= position ) ) {
            if ( onEndListListener != null) onEndListListener.onEndList();
            isLoading = true;
        }
        return view;
    }

    /**
     * Stops the pending logo loads of this adapter's loader.
     */
    public void stopImageLoader(){
        imageLoader.stopLoad();
    }
}
