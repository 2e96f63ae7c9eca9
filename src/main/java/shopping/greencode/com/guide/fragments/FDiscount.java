/*
 * Lists discounted products with a search field. ProductManager loads ITEM_DISCOUNT items, and its
 * OnResult listener shows them in the list or shows an empty message. Typing passes the text to
 * setWord, and the clear button empties the field and reloads. Tapping a row opens FItem for that
 * product and its shop. A toolbar button, closing the screen and a back press each cancel the
 * manager's request.
 */
package shopping.greencode.com.guide.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.ProductManager;
import shopping.greencode.com.guide.ProgressLayout;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.AItems;
import shopping.greencode.com.guide.items.IItems;

public class FDiscount extends MyFragment {

    View view;
    AItems adapter;
    ProgressLayout pl;
    /**
     * The last non-empty result. Row positions in the list index into it when a row is tapped.
     */
    IItems items[];
    ProductManager productManager;

    /**
     * While true, the next afterTextChanged call is skipped and only clears the flag.
     * onCloseFragment sets it back to true, so the first text change after closing starts no
     * search.
     */
    Boolean isFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_with_search, container, false);
            // Made with the view that its listener fills: onCreate runs again when this screen
            // comes back.
            productManager = new ProductManager(getActivity());

            ((LinearLayout)view.findViewById(R.id.toolsBar)).addView(iMain.getBottomToolsBar());

            iMain.setToolsInterface(new MainActivity.ToolsInterface() {
                @Override
                public void onButtonClick(int pos) {
                    productManager.cancel();
                }
            });

            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText et =  (EditText)view.findViewById(R.id.search);
                    if (et.getText().length() > 0) {
                        et.setText("");
                        // Reloads the full discount list only when there was text to clear; an
                        // already empty field does nothing.
                        productManager.getItems(ProductManager.ITEM_DISCOUNT);
                    }
                }
            });

            pl = new ProgressLayout(getActivity(), view.findViewById(R.id.main));

            productManager.setListener(new ProductManager.OnResult() {
                @Override
                public void onResult(IItems[] arr) {
                    // An empty result keeps the previous items and adapter, and only shows the
                    // empty text over them.
                    if (arr.length>0) {
                        items = arr;
                        adapter = new AItems(getActivity(), arr, false);
                        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);

                        pl.setVisibleProgress(false);
                    } else pl.showText("Список пустой");
                }
            });
            pl.setVisibleProgress(true);
            productManager.getItems(ProductManager.ITEM_DISCOUNT);

            ((EditText)view.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows progress before each search. Clearing the field by typing passes "" to
                    // setWord instead of calling getItems.
                    if (!isFirst) {
                        pl.setVisibleProgress(true);
                        if (s.length() > 0) {
                            productManager.setWord(s.toString());
                        } else productManager.setWord("");
                    } else isFirst = false;
                }
            });

            ((ListView)view.findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    FItem fItem = new FItem();
                    Bundle bnd = new Bundle();
                    // Looks up the tapped position in items, so it needs the array that the
                    // current adapter was built from.
                    bnd.putLong("item_id", items[position].id);
                    bnd.putLong("local_id", items[position].localId );
                    fItem.setArguments(bnd);
                    iMain.getFragManager().setFragment(fItem, true);
                }
            });

            isFirst = false;
        }
        iMain.setToolsBar(true);
        iMain.setTitle("Поиск");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list that was cancelled while loading is asked for again on return.
        if (pl.isShow() && productManager.getHttp().isFree()) productManager.getItems(ProductManager.ITEM_DISCOUNT);
    }

    @Override
    public void onCloseFragment() {
        // Cancels any load and re-arms isFirst for the next time this view is shown.
        productManager.cancel();
        isFirst = true;
    }

    @Override
    public Boolean onBackPress() {
        // Cancels any load and always returns true.
        productManager.cancel();
        return true;
    }
}
