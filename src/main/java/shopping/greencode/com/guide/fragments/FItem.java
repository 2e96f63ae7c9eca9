/*
 * Shows the details of one catalogue item and lets the user mark it as a favorite, call up its
 * contact, map and company screens, or open its pictures full screen. When the device is online,
 * requestDetails posts a request tagged 0, and FHTTP.PostAnswer fills the screen, the IItems
 * record and the images array from the JSON reply. Then loadImage hands each picture not yet in
 * the cache to ImageLoader, whose LoadComplete caches it and shows it. Offline, setData fills the
 * same fields from the favorites store instead. The star menu posts a request tagged 1, and its
 * reply flips isFavorite and saves or deletes the record through the favorite manager.
 */
package shopping.greencode.com.guide.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.Cache;
import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.IMain;
import shopping.greencode.com.guide.ImageManager;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.IImage;
import shopping.greencode.com.guide.items.IItems;
import shopping.greencode.com.guide.items.IParam;

public class FItem extends MyFragment{
    /**
     * Inflated once in onCreateView and kept, so returning to this screen reuses the filled layout
     * instead of rebuilding it.
     */
    View view;
    /**
     * Both come from the fragment arguments: itemId selects the item, and localId is passed on to
     * the contact, map and company screens.
     */
    long itemId, localId;
    IMain iMain;
    /**
     * Null until a details reply lists at least one picture; the offline path never sets it, so
     * clickImage and onResume do nothing with pictures offline.
     */
    IImage[] images;
    /**
     * The record being built from the reply or the store; it is what addItems saves when the item
     * becomes a favorite.
     */
    IItems item;
    FHTTP http = new FHTTP(getActivity());
    ImageLoader imageLoader = new ImageLoader();
    Cache cache = new Cache();
    ProgressDialog mProgressDialog;
    Menu menu;

    /**
     * Mirrors the server's favorite flag; it decides both the star icon and whether the next
     * toggle asks to add or to remove.
     */
    Boolean isFavorite = false;
    /**
     * Stays null until a details reply is parsed; onResume uses that to tell whether the details
     * still have to be requested.
     */
    String pageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Arguments must be set with these keys before the fragment is added; getLong returns 0
        // for a missing key.
        itemId = getArguments().getLong("item_id");
        localId = getArguments().getLong("local_id");
        Log.d(MainActivity.LOG, "Item Id = "+itemId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_item, container, false);
            // The record lives with the view: onCreate runs again when this screen comes back.
            item = new IItems(itemId);
            // Shown only while a favorite toggle is pending; closing it, including by cancelling,
            // stops that request through the listener.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    http.stopHTTP();
                }
            });

            // Online, the progress bar covers the content until PostAnswer hides it; offline, the
            // favorites store must already hold this item, because setData reads its fields
            // directly.
            if (iMain.ConnectingToInternet()) {
                requestDetails();
                setProgressBar(true);
            } else {
                setData();
            }
            ((LinearLayout) view.findViewById(R.id.toolsBar)).addView(iMain.getBottomToolsBar());
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.btn1:
                            FContact contact = new FContact();
                            Bundle bnd1 = new Bundle();
                            bnd1.putLong("local_id", localId);
                            contact.setArguments(bnd1);
                            iMain.getFragManager().setFragment(contact, true);
                            break;
                        case R.id.btn2:
                            FMap map = new FMap();
                            Bundle bnd3 = new Bundle();
                            bnd3.putLong("item_id", itemId);
                            bnd3.putLong("local_id", localId);
                            bnd3.putString("type", "item");
                            map.setArguments(bnd3);
                            iMain.getFragManager().setFragment(map, true);
                            break;
                        case R.id.btn3:
                            FCompanyPage company = new FCompanyPage();
                            Bundle bnd2 = new Bundle();
                            bnd2.putLong("local_id", localId);
                            company.setArguments(bnd2);
                            iMain.getFragManager().setFragment(company, true);
                            break;
                    }
                }
            };
            view.findViewById(R.id.btn1).setOnClickListener(listener);
            view.findViewById(R.id.btn2).setOnClickListener(listener);
            view.findViewById(R.id.btn3).setOnClickListener(listener);

            View.OnClickListener imageListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickImage(view.getId());
                }
            };
            view.findViewById(R.id.image).setOnClickListener(imageListener);
            view.findViewById(R.id.image1).setOnClickListener(imageListener);
            view.findViewById(R.id.image2).setOnClickListener(imageListener);
            view.findViewById(R.id.image3).setOnClickListener(imageListener);
            view.findViewById(R.id.image4).setOnClickListener(imageListener);
        }
        // pageName is known only after a successful reply; on a reused view this restores the
        // title the host may have changed meanwhile.
        if(pageName != null)
            iMain.setTitle(pageName);
        iMain.setToolsBar(true);
        return view;
    }

    /**
     * Fills the screen from the record the favorite manager stored for itemId, so it works without
     * a connection and keeps the same layout rules as the online reply.
     */
    void setData(){
        setProgressBar(false);

        IItems saved = iMain.getFavoriteManager().getDBTbyId(itemId);
        String name = saved.name;
        item.setName(name);
        iMain.setTitle(name);
        double price = saved.price;
        item.setPrice(price);
        ((TextView)view.findViewById(R.id.price)).setText(String.format("%8.2f", price) + " грн");
        double dis = saved.discount;
        item.setDiscount(dis);
        // A zero discount hides the whole discount panel; otherwise the panel shows the stored
        // discounted price, the saved amount and the percent.
        if (dis == 0) {
            view.findViewById(R.id.dis_panel).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.price_dis)).setText(String.format("%8.2f", saved.priceDisc));
            ((TextView) view.findViewById(R.id.discount)).setText(String.format("%8.2f", dis / 100 * price));
            ((TextView) view.findViewById(R.id.discount_value)).setText(dis + " %");

            // An empty time_start means no time window; PostAnswer stores "" in the same case, so
            // both paths agree.
            if (!saved.time_start.equals("")) {
                view.findViewById(R.id.dis_panel_time).setVisibility(View.VISIBLE);
                String time = saved.time_start + " - " + saved.time_end;
                ((TextView) view.findViewById(R.id.discount_time)).setText(time);
                item.setDisTime(time);
            } else {
                view.findViewById(R.id.dis_panel_time).setVisibility(View.GONE);
            }
        }

        // A null end date hides the end-date row.
        if(saved.data_end != null){
            item.setDateEnd(saved.data_end);
            view.findViewById(R.id.dis_panel_end).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.discount_to)).setText(saved.data_end);
        }else{
            view.findViewById(R.id.dis_panel_end).setVisibility(View.GONE);
        }

        // Offline, the first image is read from "favorite/item_0_<id>.jpg" on external storage, as
        // FavoriteManager saved it, not from the network.
        Picasso.with(getActivity()).load(new File(Environment.getExternalStorageDirectory()+"/favorite/item_0_" + item.id + ".jpg"))
                .into(((ImageView)view.findViewById(R.id.image)));
    }

    /**
     * Any of the five image views opens the gallery with the whole images array; when there are no
     * pictures, the click does nothing.
     */
    private void clickImage(int id){
        if(images != null && images.length != 0) {
            FImage f = new FImage();
            f.setData(images);
            iMain.getFragManager().setFragment(f, true);
        }
    }

    @Override
    public Boolean onBackPress() {
        http.stopHTTP();
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending request and the running image load stop whenever the fragment pauses. The
        // view is reused, so onResume starts them again.
        http.stopHTTP();
        imageLoader.stopLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A details request that onPause cancelled is sent again; once the details are in, the
        // pictures not yet cached are asked for again.
        if (pageName == null && http.isFree() && iMain.ConnectingToInternet()) requestDetails();
        else if (images != null) loadImage();
    }

    /** The item's details, answered in PostAnswer under tag 0. */
    void requestDetails() {
        http.Post(0, new String[][]{
                {"item_id", "" + itemId},
                {"user_id", "" + iMain.getAuthorizeClass().getUserId()},
        }, MainActivity.URL_API + MainActivity.URL_ITEM);
    }

    /**
     * Receives the replies of both posts, told apart by the tag given to Post: 0 for details, 1
     * for the favorite toggle.
     */
    class FHTTP extends HTTP {
        public FHTTP(Context context) {
            super(context);
        }

        @Override
        public void PostAnswer(Object tag, String str) {
            // The progress bar is hidden before the reply is checked, so a failed details request
            // still uncovers the content.
            setProgressBar(false);
            // A reply counts as failed when it is null, or when it contains "error" and is shorter
            // than 10 characters: "error" fails, while a longer JSON body with that word inside
            // passes.
            if (str != null && (!str.contains("error") || str.length() >= 10)) {
                switch ((int) tag) {
                    case 0:
                        try {
                            // Any missing key or bad value throws into the catch below; fields set
                            // before that point stay filled, and the rest keep their layout
                            // defaults.
                            JSONObject json = new JSONObject(str);

                            // Setting pageName here makes later onResume calls skip the details
                            // request.
                            pageName = json.getString("name");
                            item.setName(pageName);
                            iMain.setTitle(pageName);
                            double price = json.getDouble("price");
                            item.setPrice(price);
                            ((TextView)view.findViewById(R.id.price)).setText(String.format("%8.2f", price) + " грн");
                            double dis = json.getDouble("discount");
                            item.setDiscount(dis);
                            if (dis == 0) {
                                view.findViewById(R.id.dis_panel).setVisibility(View.GONE);
                            } else {
                                ((TextView) view.findViewById(R.id.price_dis)).setText(String.format("%8.2f", json.getDouble("price_discount")));
                                ((TextView) view.findViewById(R.id.discount)).setText(String.format("%8.2f", dis / 100 * price));
                                ((TextView) view.findViewById(R.id.discount_value)).setText(dis + " %");

                                // A null from_time means no time window; time_start is set to ""
                                // so the saved record follows the same rule setData checks.
                                if (!json.isNull("from_time")) {
                                    view.findViewById(R.id.dis_panel_time).setVisibility(View.VISIBLE);
                                    item.time_start = json.getString("from_time"); item.time_end = json.getString("to_time");
                                    String time = item.time_start + " - " + item.time_end;
                                    ((TextView) view.findViewById(R.id.discount_time)).setText(time);
                                    item.setDisTime(time);
                                } else {
                                    item.time_start = "";
                                    view.findViewById(R.id.dis_panel_time).setVisibility(View.GONE);
                                }
                            }

                            if (!json.isNull("date_to")) {
                                item.setDateEnd(json.getString("date_to"));
                                view.findViewById(R.id.dis_panel_end).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.discount_to)).setText(json.getString("date_to"));
                            } else {
                                view.findViewById(R.id.dis_panel_end).setVisibility(View.GONE);
                            }

                            // menu must already be stored by onCreateOptionsMenu; the star becomes
                            // visible only now, because that method hides it while this request is
                            // pending.
                            if (json.getInt("favorite") == 1) {
                                isFavorite = true;
                                menu.findItem(R.id.star).setIcon(getResources().getDrawable(R.drawable.ic_star2));
                            } else {
                                isFavorite = false;
                            }
                            menu.findItem(R.id.star).setVisible(true);

                            JSONArray ja = json.getJSONArray("images");
                            int length = ja.length();
                            String[] imgs = null;
                            if (length > 0) {
                                images = new IImage[length];
                                imgs = new String[length];
                                for (int i = 0; length > i; i++) {
                                    // The reply gives paths relative to MainActivity.URL; the same
                                    // full URLs go into images for loading and into imgs for the
                                    // saved record.
                                    images[i] = new IImage(MainActivity.URL + ja.getString(i));
                                    imgs[i] = MainActivity.URL + ja.getString(i);
                                }
                                loadImage();
                                // The first picture already fills the main image view, so the
                                // thumbnail panel is shown only when there are two or more.
                                if (length == 1)
                                    view.findViewById(R.id.images_panel).setVisibility(View.GONE);
                                else
                                    view.findViewById(R.id.images_panel).setVisibility(View.VISIBLE);
                                item.setImages(imgs);
                            } else {
                                view.findViewById(R.id.images_panel).setVisibility(View.GONE);
                            }

                            // Each entry is a group: a grey heading row followed by one key-value
                            // row per parameter, all appended to the params container.
                            ja = json.getJSONArray("params");
                            length = ja.length();
                            if (length > 0) {
                                IParam[] params = new IParam[length];
                                for (int i = 0; length > i; i++) {
                                    JSONObject j = ja.getJSONObject(i);
                                    TextView tw = new TextView(getActivity());
                                    // "{name}" in a group title is replaced by the item name, so
                                    // "Size of {name}" for an item named "Table" reads "Size of
                                    // Table".
                                    String key = j.getString("type_name").replace("{name}", pageName);
                                    tw.setText(key);
                                    params[i] = new IParam(key);
                                    tw.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    tw.setPadding(10, 10, 10, 10);
                                    tw.setBackgroundColor(Color.rgb(222, 222, 222));
                                    ((LinearLayout) view.findViewById(R.id.params)).addView(tw);
                                    JSONArray arr = j.getJSONArray("params");
                                    int len = arr.length();

                                    for (int q = 0; len > q; q++) {
                                        JSONObject jp = arr.getJSONObject(q);
                                        View v = getActivity().getLayoutInflater().inflate(R.layout.params, null);
                                        ((TextView) v.findViewById(R.id.key)).setText(jp.getString("name"));
                                        ((TextView) v.findViewById(R.id.value)).setText(jp.getString("value"));
                                        params[i].addParam(jp.getString("name"), jp.getString("value"));
                                        // The last row of a group loses its separator line and
                                        // gets 15 px bottom padding, to set it apart from the next
                                        // heading.
                                        if (q == (len - 1)) {
                                            v.findViewById(R.id.line).setVisibility(View.GONE);
                                            v.setPadding(0, 0, 0, 15);
                                        }
                                        ((LinearLayout) view.findViewById(R.id.params)).addView(v);
                                    }
                                }
                                item.setParams(params);
                            }
                            // FFavorites rewrites a stored good only when its data_mod changes.
                            item.data_mod = json.getString("data_mod");
                        } catch (Exception e) {
                            // Only a log line is written; the user sees no message for a reply
                            // that fails to parse.
                            Log.d(MainActivity.LOG, "Pars error");
                        }
                        break;
                    case 1:
                        mProgressDialog.dismiss();
                        // Local favorite state flips only after a successful reply. An error reply
                        // leaves both the icon and the state unchanged. The toast appears only
                        // when adding. The offline store follows the server.
                        isFavorite = !isFavorite;
                        if (isFavorite) {
                            menu.findItem(R.id.star).setIcon(getResources().getDrawable(R.drawable.ic_star2));
                            Toast.makeText(getActivity(), "Добавленно в избранное", Toast.LENGTH_SHORT).show();
                            iMain.getFavoriteManager().addItems(item);
                        } else {
                            menu.findItem(R.id.star).setIcon(getResources().getDrawable(R.drawable.ic_star));
                            iMain.getFavoriteManager().deleteItems(itemId);
                        }
                        break;
                }
            } else {
                // A failed favorite toggle closes its dialog too.
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.star) {
            // A new toggle is ignored while any request, including the details request, is still
            // pending.
            if(http.isFree()) {
                mProgressDialog.setMessage("Загрузка");
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.show();
                // The flag asks for the opposite of the current state: "1" adds the item, "0"
                // removes it; the server's reply, not this tap, changes isFavorite.
                String flag;
                if (!isFavorite)
                    flag = "1";
                else
                    flag = "0";
                http.Post(1, new String[][]{
                        {"item_id", "" + itemId},
                        {"user_id", "" + iMain.getAuthorizeClass().getUserId()},
                        {"type", "1"},
                        {"flag", flag},
                }, MainActivity.URL_API + MainActivity.URL_SET_FAVORITE);
            }
        }
        // Returns the base class result whether or not the star was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_star, menu);
        // While a request is in flight the star is hidden; PostAnswer makes it visible once the
        // details arrive.
        if(!http.isFree())
            menu.findItem(R.id.star).setVisible(false);
        else {
            if (isFavorite)
                menu.findItem(R.id.star).setIcon(getResources().getDrawable(R.drawable.ic_star2));
            else
                menu.findItem(R.id.star).setIcon(getResources().getDrawable(R.drawable.ic_star));
        }
        // Kept so PostAnswer can change the star's icon and visibility after the menu is built.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Switches between the loading layout and the content; it needs view already inflated, so it
     * may run only from onCreateView on.
     */
    public void setProgressBar(Boolean flag){
        View progress = view.findViewById(R.id.lp_layout);
        View v = view.findViewById(R.id.content);
        if(flag){
            v.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }else{
            progress.setVisibility(View.GONE);
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that is not a MainActivity throws here; the exception is caught, so iMain
            // stays null.
            iMain = (MainActivity) activity;
        } catch (Exception e){

        }
        super.onAttach(activity);
    }

    /**
     * Requests each picture whose cache key, itemId and index joined by "-", is missing; item 42,
     * picture 2 uses "42-2", and the index is the tag LoadComplete receives.
     */
    public void loadImage(){
        for(int i=0;images.length>i;i++) {
            if(cache.getBitmap(itemId+"-"+i)==null)
                imageLoader.loadImage(images[i].getUrl(), i);
        }
    }

    /**
     * Completes the loads that loadImage starts; the tag is the picture's index in images.
     */
    class ImageLoader extends ImageManager {
        @Override
        public void LoadComplete(Object tag, Bitmap result) {
            // Caching first means a later loadImage, for example from onResume, skips this
            // picture.
            cache.putBitmap(itemId+"-"+(int)tag, result);
            int id = 0;
            // Only indexes 0 to 4 have an image view; a sixth or later picture is cached and
            // stored for the gallery but not shown here.
            switch ((int) tag) {
                case 0:
                    id = R.id.image;
                    break;
                case 1:
                    id = R.id.image1;
                    break;
                case 2:
                    id = R.id.image2;
                    break;
                case 3:
                    id = R.id.image3;
                    break;
                case 4:
                    id = R.id.image4;
                    break;
            }
            // The bitmap is also kept on the IImage, so the gallery opened from clickImage
            // receives the loaded pictures.
            images[(int) tag].setBitmap(result);
            if (id != 0)
                ((ImageView) view.findViewById(id)).setImageBitmap(result);
        }
    }
}
