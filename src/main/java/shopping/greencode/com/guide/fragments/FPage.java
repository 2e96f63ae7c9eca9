/*
 * Shows one page of up to five rows of three category tiles, each with a name and an image, and
 * opens FCompany for the tapped category. The caller fills items and rowCount before the view is
 * built; onCreateView walks items into the grid cell by cell, tagging each button with its item
 * index. setBitmap reuses a loaded bitmap or starts one download per item, and ImageLoader writes
 * the result back into the item and its ImageView.
 */
package shopping.greencode.com.guide.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import shopping.greencode.com.guide.IMain;
import shopping.greencode.com.guide.ImageManager;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.IMainCategory;

public class FPage extends MyFragment {
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    View view;
    IMain iMain;

    /**
     * Number of grid rows to fill; at most rowCount * 3 items are shown.
     */
    public int rowCount = 0;

    /**
     * Cell view ids indexed [row][column]; buttons and texts below use the same indexing.
     */
    int[][] images = new int[][]{
            {R.id.image11, R.id.image12, R.id.image13},
            {R.id.image21, R.id.image22, R.id.image23},
            {R.id.image31, R.id.image32, R.id.image33},
            {R.id.image41, R.id.image42, R.id.image43},
            {R.id.image51, R.id.image52, R.id.image53}};
    int[][] buttons = new int[][]{
            {R.id.item11, R.id.item12, R.id.item13},
            {R.id.item21, R.id.item22, R.id.item23},
            {R.id.item31, R.id.item32, R.id.item33},
            {R.id.item41, R.id.item42, R.id.item43},
            {R.id.item51, R.id.item52, R.id.item53}};
    int[][] texts = new int[][]{
            {R.id.text11, R.id.text12, R.id.text13},
            {R.id.text21, R.id.text22, R.id.text23},
            {R.id.text31, R.id.text32, R.id.text33},
            {R.id.text41, R.id.text42, R.id.text43},
            {R.id.text51, R.id.text52, R.id.text53}};
    int[] liners = new int[]{R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5};

    int[] rows = new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5};

    /**
     * Categories for this page; filling stops at the first null entry.
     */
    IMainCategory[] items;

    ImageLoader imageLoader = new ImageLoader();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {

            view = inflater.inflate(R.layout.pager_category, null);

            // One listener serves every tile: the button's tag is the item index set in the loop
            // below.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FCompany fragment = new FCompany();
                    Bundle arg = new Bundle();
                    arg.putInt("category_id", items[(int) v.getTag()].id);
                    Log.d(MainActivity.LOG, "Click " + v.getTag());

                    fragment.setArguments(arg);
                    iMain.getFragManager().setFragment(fragment, true);
                }
            };
            // q is the column, l the row of the 3-wide grid
            int q = 0, l = 0;
            // Stops at whichever comes first: rowCount * 3 cells, the end of items, or a null
            // entry; rowCount 2 with 7 items fills 6 cells over rows 0 and 1.
            for (int i = 0; rowCount * 3 > i && items.length > i && items[i] != null; i++) {

                view.findViewById(rows[l]).setVisibility(View.VISIBLE);
                view.findViewById(buttons[l][q]).setTag(i);

                ImageView iw = (ImageView) view.findViewById(images[l][q]);
                TextView tw = (TextView) view.findViewById(texts[l][q]);
                // Only columns 1 and 2 are made visible here, and liners[l] appears with a row's
                // second tile; column 0 keeps its layout visibility.
                switch (q) {
                    case 1:
                        view.findViewById(buttons[l][q]).setVisibility(View.VISIBLE);
                        view.findViewById(liners[l]).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        view.findViewById(buttons[l][q]).setVisibility(View.VISIBLE);
                        break;
                }
                view.findViewById(buttons[l][q]).setOnClickListener(listener);
                tw.setText(items[i].name);

                setBitmap(iw, i);

                q++;
                if (q == 3) {
                    q = 0;
                    l++;
                }
            }
        }
        return view;
    }

    /**
     * A loaded item reuses its stored bitmap; the loading flag stops a second request for an item
     * whose download has already started.
     */
    public void setBitmap(ImageView iw, int position) {
        if (items[position].loaded)
            iw.setImageBitmap(items[position].image);
        else if (!items[position].loading) {
            items[position].loading = true;
            // The TagImageLoader passed as tag carries the target view and item index back to
            // LoadComplete.
            imageLoader.loadImage(MainActivity.URL + items[position].image_url, new TagImageLoader(iw, position));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // A failed cast is swallowed, leaving iMain null.
            iMain = (MainActivity) activity;
        } catch (Exception ex) {
        }
        super.onAttach(activity);
    }

    class TagImageLoader {
        public ImageView imageView;
        public int tag;

        public TagImageLoader(ImageView iw, int t) {
            imageView = iw;
            tag = t;
        }
    }

    class ImageLoader extends ImageManager {

        @Override
        public void LoadComplete(Object Tag, Bitmap result) {
            // Stores the bitmap on the item so setBitmap can reuse it, then shows it.
            int i = ((TagImageLoader) Tag).tag;
            items[i].loading = false;
            items[i].loaded = true;
            items[i].image = result;
            ((TagImageLoader) Tag).imageView.setImageBitmap(result);
        }
    }
}
