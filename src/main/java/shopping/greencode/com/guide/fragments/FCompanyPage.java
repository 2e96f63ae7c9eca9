/*
 * Shows one shop's page. onCreateView posts the shop id and the user's location to the
 * company-page endpoint. The shared answer listener parses the JSON into the item map and two
 * product lists, then fills the header, the star and two horizontal lists, and hides the progress
 * layout. The item map is the state the other handlers depend on: it stays null until a parse
 * succeeds, and that gates both the favorite toggle and whether the request is sent again when the
 * view is recreated. The contact, map, list and product handlers each push a new fragment carrying
 * localId.
 */
package shopping.greencode.com.guide.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.IMain;
import shopping.greencode.com.guide.ImageManager;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.ProgressLayout;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.AItemsCompanyPage;
import shopping.greencode.com.guide.items.ICompany;
import shopping.greencode.com.guide.items.IItems;

/**
 * Страница Shop или Company
 */
public class FCompanyPage extends MyFragment {
    Bundle arguments;
    View view;
    /**
     * One HTTP object carries both the page request and the favorite request, so the isFree()
     * checks on it keep the two from running at the same time.
     */
    public HTTP http;
    /**
     * Shown only while the favorite request runs. Any dismissal (cancel, back press or the answer
     * itself) calls stopHTTP on the shared HTTP object.
     */
    ProgressDialog mProgressDialog;
    /**
     * Set in onAttach and used for the toolbar, fragment navigation, location, favorites and the
     * user id. It stays null if the host activity is not a MainActivity.
     */
    IMain iMain;

    AItemsCompanyPage adapter_discount;
    AItemsCompanyPage adapter_product;
    ArrayList<IItems> items_discount;
    ArrayList<IItems> items_product;

    FCompanyPage th;
    /**
     * Covers the main area with a progress indicator until a page answer parses. After a parse
     * error it stays visible.
     */
    ProgressLayout pl;

    ImageManager imageManager = new ImageManager();

    /**
     * Shop id read from the "local_id" argument. It is sent with every request here and put into
     * every child fragment's arguments.
     */
    long localId;

    /**
     * Parsed shop fields keyed "name", "city", "icon", "address", "view", "favorite" and "len". It
     * is null until a page answer parses, and it is reset to null when parsing fails.
     */
    HashMap<String, Object> item;
    /**
     * Answer listener for the page request. It is built once with the view, so a resend from a
     * later onCreateView reuses the same handler and list views.
     */
    HTTP.OnAnswerListener lis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        arguments = getArguments();
        // Bundle.getLong returns 0 when "local_id" is absent, so a missing argument loads shop 0.
        localId = getArguments().getLong("local_id");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(MainActivity.LOG, "FCompany onCreateView");
        // The view is cached, so listeners are set up only on the first call. Later calls reuse the
        // view and refresh the toolbar and title, and the page request while it is not loaded.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_company_page, container, false);
            th = this;

            pl = new ProgressLayout(getActivity(), view.findViewById(R.id.main));
            pl.setVisibleProgress(true);

            http = new HTTP(getActivity());

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Загрузка");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    http.stopHTTP();
                }
            });

            ((LinearLayout)view.findViewById(R.id.toolsBar)).addView(iMain.getBottomToolsBar());
            // Registers this page's handler with the activity, so that pressing any bottom toolbar
            // button stops whichever request is in flight.
            iMain.setToolsInterface(new MainActivity.ToolsInterface() {
                @Override
                public void onButtonClick(int pos) {
                    http.stopHTTP();
                }
            });

            view.findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FContact contact = new FContact();
                    Bundle bnd = new Bundle();
                    bnd.putLong("local_id", localId);
                    contact.setArguments(bnd);
                    iMain.getFragManager().setFragment(contact, true);
                }
            });

            // The map screen gets type "shop" along with the shop id. The contact screen gets only
            // the id.
            view.findViewById(R.id.btn_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FMap fragment = new FMap();
                    Bundle bnd = new Bundle();
                    bnd.putString("type", "shop");
                    bnd.putLong("local_id", localId);

                    fragment.setArguments(bnd);
                    iMain.getFragManager().setFragment(fragment, true);
                }
            });

            view.findViewById(R.id.btn_favorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing while another request is running, before the page has loaded or
                    // when there is no connection, so taps are never queued.
                    if (http.isFree() && item != null) {
                        if (iMain.ConnectingToInternet()) {
                            // showing progress dialog
                            mProgressDialog.show();

                            // Computes the opposite of the current flag. For example, favorite 1
                            // sends flag 0 (remove) and favorite 0 sends flag 1 (add). The cast
                            // relies on the parser having stored an Integer.
                            int fav = ((int) item.get("favorite")==1)?0:1;
                            Toast.makeText(getActivity(), "user = " + iMain.getAuthorizeClass().getUserId(), Toast.LENGTH_SHORT).show();
                            // The request fields are the shop id, the user id from the authorize
                            // class, type "0" and the new flag.
                            http.Post(new String[][]{{"item_id", ""+localId},{"user_id", ""+iMain.getAuthorizeClass().getUserId()}, {"type", "0"},{"flag", ""+fav}},
                                    MainActivity.URL_API + MainActivity.URL_SET_FAVORITE,
                                    new HTTP.OnAnswerListener() {
                                        @Override
                                        public void onAnswer(Boolean error, String answer) {
                                            mProgressDialog.dismiss();
                                            // The local state and the star icon change only after
                                            // the server accepts the request. A toast is shown
                                            // only when the shop is added. The offline store
                                            // follows the server.
                                            if (!error) {
                                                // This tests the value still stored before the
                                                // request, so a shop that was 0 becomes 1 here, and
                                                // the else branch handles a shop that was 1.
                                                if ((int) item.get("favorite")==0) {
                                                    item.put("favorite", 1);
                                                    ((ImageView) view.findViewById(R.id.btn_favorite)).setImageDrawable(getResources().getDrawable(R.drawable.ic_star2));
                                                    Toast.makeText(getActivity(), "Магазин добавлен в избранное", Toast.LENGTH_SHORT).show();
                                                    // The offline copy gets an absolute icon URL, made
                                                    // by prefixing MainActivity.URL, and the distance
                                                    // converted from the stored int to a double.
                                                    iMain.getFavoriteManager().addCompany(new ICompany(localId, item.get("name").toString(), MainActivity.URL + item.get("icon"),
                                                            item.get("address").toString(), item.get("city").toString(), (double) (int) item.get("len")));
                                                } else {
                                                    item.put("favorite", 0);
                                                    ((ImageView) view.findViewById(R.id.btn_favorite)).setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
                                                    iMain.getFavoriteManager().deleteCompany(getActivity(), localId);
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }
            });

            // One listener serves both "all" buttons. btn_all1 opens the shop's items with sort 0
            // and btn_all2 with sort 4. Any other view id would leave sort unset.
            View.OnClickListener list = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FItemsList fragment = new FItemsList();
                    Bundle bnd = new Bundle();
                    bnd.putLong("local_id", localId);
                    bnd.putString("type", "shop_items");
                    switch (v.getId()) {
                        case R.id.btn_all1: bnd.putInt("sort", 0); break;
                        case R.id.btn_all2: bnd.putInt("sort", 4); break;
                    }
                    fragment.setArguments(bnd);
                    iMain.getFragManager().setFragment(fragment, true);
                }
            };

            view.findViewById(R.id.btn_all1).setOnClickListener(list);
            view.findViewById(R.id.btn_all2).setOnClickListener(list);

            // Declared final so that the answer listener below can bind adapters to them.
            final TwoWayView discountList = (TwoWayView) view.findViewById(R.id.discountList);
            final TwoWayView lastProductList = (TwoWayView) view.findViewById(R.id.lastProductList);

            lis = new HTTP.OnAnswerListener() {
                @Override
                public void onAnswer(Boolean error, String answer) {
                    if (!error) {
                        // Both lists are rebuilt on each successful answer, so a resent request
                        // replaces the rows instead of appending duplicates.
                        items_discount = new ArrayList<>();
                        items_product = new ArrayList<>();
                        try {
                            JSONObject j = new JSONObject(answer);

                            item = new HashMap<>();
                            item.put("name", j.getString("name"));
                            item.put("city", j.getString("city"));
                            item.put("icon", j.getString("icon"));
                            item.put("address", j.getString("address"));
                            item.put("view", j.getInt("view"));
                            item.put("favorite", j.getInt("favorite"));
                            // The distance is truncated to an int. For example, 3.7 is stored as 3
                            // and later shown as "3 км".
                            item.put("len", (int) j.getDouble("len"));

                            JSONArray discountItems = j.getJSONArray("discount_items");
                            JSONArray newItems = j.getJSONArray("new_items");

                            int discountCount = discountItems.length(),
                                newCount = newItems.length();
                            int i;
                            for (i = 0; i < discountCount; i++) {
                                JSONObject json = discountItems.getJSONObject(i);
                                // Each product's icon path is made absolute with MainActivity.URL.
                                // Both loops read the same five fields.
                                items_discount.add(new IItems(json.getInt("id"), json.getString("name"), json.getDouble("price"), json.getDouble("discount"), MainActivity.URL + json.getString("icon")));
                            }
                            for (i = 0; i < newCount; i++) {
                                JSONObject json = newItems.getJSONObject(i);
                                items_product.add(new IItems(json.getInt("id"), json.getString("name"), json.getDouble("price"), json.getDouble("discount"), MainActivity.URL + json.getString("icon")));
                            }
                        } catch (Exception e) {
                            // A missing key or malformed JSON ends here: nothing is bound, the
                            // progress layout stays up, and item is null, which disables the
                            // favorite button and lets the next onCreateView resend the request.
                            Toast.makeText(getActivity(), "Pars Error = " + e.toString(), Toast.LENGTH_SHORT).show();
                            item = null;
                            return;
                        }

                        // Shared by both lists. It opens FItem with the row id that AdapterView
                        // reports as "item_id", together with the shop id.
                        AdapterView.OnItemClickListener list = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                FItem fragment = new FItem();
                                Bundle bnd = new Bundle();
                                bnd.putLong("item_id", id);
                                bnd.putLong("local_id", localId);
                                fragment.setArguments(bnd);
                                iMain.getFragManager().setFragment(fragment, true);
                            }
                        };

                        // New adapters are created for each answer instead of updating old ones.
                        adapter_discount = new AItemsCompanyPage(getActivity(), items_discount);
                        discountList.setAdapter(adapter_discount);
                        discountList.setOnItemClickListener(list);

                        adapter_product = new AItemsCompanyPage(getActivity(), items_product);
                        lastProductList.setAdapter(adapter_product);
                        lastProductList.setOnItemClickListener(list);

                        ((TextView) view.findViewById(R.id.key)).setText(item.get("name").toString());
                        ((TextView) view.findViewById(R.id.city)).setText(item.get("city").toString());
                        ((TextView) view.findViewById(R.id.address)).setText(item.get("address").toString());
                        ((TextView) view.findViewById(R.id.length)).setText(item.get("len").toString()+" км");

                        // The star icon follows the server's flag: 1 shows ic_star2 and any other
                        // value shows ic_star.
                        if ((int) item.get("favorite")==1) {
                            ((ImageView) view.findViewById(R.id.btn_favorite)).setImageDrawable(getResources().getDrawable(R.drawable.ic_star2));
                        } else {
                            ((ImageView) view.findViewById(R.id.btn_favorite)).setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
                        }
                        // An empty section's row is hidden. This code never makes it visible
                        // again.
                        if (items_discount.size()==0) {
                            view.findViewById(R.id.row1).setVisibility(View.GONE);
                        }
                        if (items_product.size()==0) {
                            view.findViewById(R.id.row2).setVisibility(View.GONE);
                        }

                        // The shop image loads on its own, and the progress layout is hidden
                        // without waiting for it.
                        imageManager.loadImageL(MainActivity.URL + item.get("icon").toString(), new ImageManager.OnLoadListener() {
                            @Override
                            public void onComplete(Bitmap btm) {
                                ((ImageView)view.findViewById(R.id.image1)).setImageBitmap(btm);
                            }
                        });

                        pl.setVisibleProgress(false);
                    }
                }
            };
        }
        // Sent on the first show, and again on a return while the page is not loaded, as when a
        // bottom toolbar button stopped the request. The user's current location is sent with the
        // request along with the shop id.
        if (item == null && http.isFree()) {
            // The coordinates are sent as decimal strings made by string concatenation.
            LatLng local = iMain.getLocation();
            http.Post(new String[][]{{"local_id", ""+localId}, {"latitude", ""+local.latitude},{"longitude", ""+local.longitude}},
                    MainActivity.URL_API + MainActivity.URL_GET_COMPANY_PAGE, lis);
        }
        // Runs on every call, so returning to this page restores the toolbar and title.
        iMain.setToolsBar(true);
        iMain.setTitle("Магазин");
        return view;
    }

    /**
     * Stops any request first. It returns false only when the favorite dialog was open and has
     * just been dismissed; otherwise it returns true.
     */
    public Boolean onBackPress() {
        http.stopHTTP();
        if(mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Only a MainActivity host is accepted. The cast exception is swallowed, which leaves
            // iMain null.
            iMain = (MainActivity) activity;
        } catch (Exception e) {}
        super.onAttach(activity);
    }

}
