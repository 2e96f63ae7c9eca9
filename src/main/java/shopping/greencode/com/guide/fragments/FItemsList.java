/*
 * Shows goods from the server as a paged list or grid, in one of three modes set by the "type"
 * argument: a category across chosen companies, one shop's items, or the top-rated items. Requests
 * go through the inner FHTTP class. getItems asks for the page after the current offset with tag
 * 0, and getItemsSearch asks for a whole search result with tag 1. PostAnswer parses either answer
 * and hands it to setItemsList, which builds the adapter or appends to it. A new sort or search
 * sets offset to 0 and the adapter to null before requesting, so the answer starts a fresh list.
 */
package shopping.greencode.com.guide.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.IMain;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.AItems;
import shopping.greencode.com.guide.items.IItems;

public class FItemsList extends MyFragment {

    View view;
    /**
     * The last page parsed from a server answer; setItemsList reads its length to move offset on
     * and passes it to the adapter.
     */
    IItems[] items;
    /**
     * Labels for sort codes 0 to 4 in this order; the code itself is what goes to the server as
     * "sort", and setSortLabel and the context menu map it to its label.
     */
    static String sort1 = "Цена (по возростанию)", sort2 = "Цена (по убывания)", sort3 = "Рейтинг", sort4 = "Ближайшие", sort5 = "Новые";
    /**
     * Zero coordinates stand for no known position: the context menu offers the distance sort only
     * when both are non-zero, and setItemsList builds the adapter without distances only when both
     * are zero.
     */
    LatLng location;
    /**
     * Null means the next answer starts a new list; non-null means the next answer is appended to
     * it as one more page.
     */
    AItems adapter;
    IMain iMain;

    /**
     * True shows the ListView, false the GridView; onCreateView overrides it from the mode saved
     * under "items_List".
     */
    Boolean isList = true;
    int sort;

    public String title;
    public long categoryId;
    /**
     * Company ids from the arguments in category mode, joined into companiesStr when the view is
     * built.
     */
    public long[] companyId;
    MenuItem searchItem;
    SearchView searchView;
    /**
     * Current text of the search field; empty means requestList loads the plain list rather than a
     * search.
     */
    String searchWord = "";
    /**
     * Comma-joined company ids sent as "company_id", e.g. ids {3, 7} give "3,7".
     */
    String companiesStr;

    /**
     * Count of items already received, sent by getItems so the server returns the following page;
     * reset to 0 whenever a new list starts.
     */
    int offset = 0;
    public FHTTP http = new FHTTP(getActivity());
    /**
     * Mode: 0 category, 1 shop items, 2 top; also sent to the server as "type_content" and used to
     * pick the request parameters.
     */
    int contentType = 0;
    /**
     * Shop id in shop mode, sent as "local_id" and passed on to the item screen.
     */
    long local_id = 0;


    /**
     * iMain is already set here because onAttach runs first. Category mode takes its sort from the
     * saved "items_sort" text, using 0 when nothing is saved; shop mode takes it from the
     * arguments, and top mode fixes it at 2, the rating sort.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the search field appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        Bundle bnd = getArguments();

        String type = bnd.getString("type");
        if (type.equals("category")) {
            this.contentType = 0;
            this.companyId = bnd.getLongArray("companies_id");
            this.categoryId = bnd.getLong("category_id");
            String str = iMain.loadText("items_sort");
            if(str.length()>0){
                this.sort = Integer.parseInt(str);
            }else{
                this.sort = 0;
            }
        }
        if (type.equals("shop_items")) {
            this.contentType = 1;
            this.local_id = bnd.getLong("local_id");
            this.sort=bnd.getInt("sort");
            // With 0,0 the shop list shows no distances and offers no distance sort.
            this.location = new LatLng(0, 0);
        }
        if(type.equals("top")){
            this.contentType = 2;
            this.sort=2;
            // Top mode keeps the location read here; category mode reads it again each time the
            // view is built.
            this.location = iMain.getLocation();
        }
    }

    /**
     * The view is built and the first request sent only once; when the fragment is shown again the
     * kept view is reused, and only the title, the sort label and the list or grid mode are set
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_itemslist, container, false);
            this.offset = 0;
            if (contentType == 0) {
                this.location = iMain.getLocation();
                companiesStr = "";
                // Each id is followed by a comma and the last character is then cut off: ids {3,
                // 7} give "3,7," and then "3,7".
                for (int i = 0; companyId.length > i; i++) {
                    companiesStr += companyId[i] + ",";
                }
                companiesStr = companiesStr.substring(0, companiesStr.length() - 1);
            }
            // The progress bar stays up until PostAnswer hides it.
            http.getItems();
            setProgressBar(true);


            // Registering the sort button lets its click open the menu built by
            // onCreateContextMenu.
            registerForContextMenu(view.findViewById(R.id.sort_btn));
            view.findViewById(R.id.sort_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });

            view.findViewById(R.id.list_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isList = !isList;
                    setList();
                }
            });

            ((LinearLayout) view.findViewById(R.id.toolsBar)).addView(iMain.getBottomToolsBar());
            // Opens the map fragment with type "items".
            view.findViewById(R.id.btn3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FMap fMap = new FMap();
                    Bundle bnd = new Bundle();
                    bnd.putString("type", "items");
                    fMap.setArguments(bnd);
                    iMain.getFragManager().setFragment(fMap, true);
                }
            });

            // Any button of the shared bottom tools bar cancels the running request.
            iMain.setToolsInterface(new MainActivity.ToolsInterface() {
                @Override
                public void onButtonClick(int pos) {
                    http.stopHTTP();
                }
            });

        }


        // Set on every show, since other screens change the title.
        iMain.setTitle("Товары и услуги");

        setSortLabel(sort);

        // The saved text selects the mode; "grid" is checked last, so it wins if both words
        // appear, and with neither word isList keeps its value.
        String str = iMain.loadText("items_List");
        if (str.contains("list")) {
            isList = true;
        }
        if (str.contains("grid")) {
            isList = false;
        }
        setList();

        return view;
    }

    /**
     * A code outside 0 to 4 leaves the label empty.
     */
    public void setSortLabel(int sort) {
        String s = "";

        switch (sort) {
            case 0:
                s = sort1;
                break;
            case 1:
                s = sort2;
                break;
            case 2:
                s = sort3;
                break;
            case 3:
                s = sort4;
                break;
            case 4:
                s = sort5;
                break;
        }
        ((TextView) view.findViewById(R.id.sort_label)).setText(s);
    }

    /**
     * Choosing the sort already in use does nothing. Otherwise the code is saved for the next
     * category list, and the offset and adapter are reset so the answer is built as a new list.
     */
    public void SortList(int sort) {
        if (sort != this.sort) {
            this.sort = sort;
            iMain.saveText("items_sort", sort + "");
            setSortLabel(sort);
            setProgressBar(true);
            offset = 0;
            adapter = null;

            // requestList keeps the current search word, so changing the sort during a search runs
            // the search again with the new sort.
            requestList();
        }
    }

    /** The list from its start: the search for the current word, or the plain first page. */
    void requestList() {
        if (searchWord.length() > 0) {
            http.getItemsSearch(categoryId, companiesStr, searchWord);
        } else {
            http.getItems();
        }
    }

    /**
     * Moves the existing adapter to whichever view is shown and tells it the mode through
     * adapter.isList; before the first answer only visibility changes. The mode is saved so the
     * next onCreateView restores it.
     */
    public void setList() {
        ListView lv = (ListView) view.findViewById(R.id.list);
        GridView gv = (GridView) view.findViewById(R.id.grid);
        if (!isList) {

            if (adapter != null) {
                lv.onRemoteAdapterDisconnected();
                adapter.isList = isList;
                gv.setAdapter(adapter);
            }

            lv.setVisibility(View.GONE);
            gv.setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.list_btn)).setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.ic_list));
            iMain.saveText("items_List", "grid");
        } else {

            if (adapter != null) {
                gv.onRemoteAdapterDisconnected();
                adapter.isList = isList;
                lv.setAdapter(adapter);
            }

            gv.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);

            ((ImageView) view.findViewById(R.id.list_btn)).setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.ic_grid));
            iMain.saveText("items_List", "list");
        }
    }

    /**
     * Item ids equal the sort codes, so onContextItemSelected hands them straight to SortList.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.sort_btn) {
            menu.add(0, 0, 0, sort1);
            menu.add(0, 1, 0, sort2);
            menu.add(0, 2, 0, sort3);
            // Shop mode, with its 0,0 location, never gets this option.
            if (location.latitude != 0 && location.longitude != 0) {
                menu.add(0, 3, 0, sort4);
            }
            menu.add(0, 4, 0, sort5);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SortList(item.getItemId());
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_search, menu);

        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // The first change with empty text sends nothing; after that, clearing the field
            // reloads the plain list from offset 0.
            Boolean first = true;

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Sends the search again without resetting offset or adapter; returning false
                // leaves the default submit handling to the SearchView.
                http.getItemsSearch(categoryId, companiesStr, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchWord = newText;
                if (newText.length() > 0) {
                    // Cancels the running request before the new search is sent.
                    http.stopHTTP();
                    // A search answer replaces the list, as a new sort does.
                    offset = 0; adapter = null;
                    http.getItemsSearch(categoryId, companiesStr, newText);
                    setProgressBar(true);
                } else {
                    if (!first) {
                        offset = 0; adapter = null;
                        http.getItems();
                        setProgressBar(true);
                    }
                }
                first = false;
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /***ANSWERS*****************************************************************/
    public class FHTTP extends HTTP {

        public FHTTP(Context con) {
            super(con);
        }

        /**
         * Every answer first hides the progress bar. A short text containing "error" is reported
         * as an error; otherwise tags 0 and 1 are handled alike, and a short text containing
         * "null" means an empty list. Other tags are ignored.
         */
        @Override
        public void PostAnswer(Object tag, String str) {
            setProgressBar(false);
            if (str.contains("error") && str.length() < 10) {
                Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
            } else {
                switch ((int) tag) {
                    case 0:
                    case 1:
                        if (str.contains("null") && str.length() < 10) {
                            Toast.makeText(getActivity(), "Список пустой", Toast.LENGTH_SHORT).show();
                        } else {
                            // Assigns the field that setItemsList then reads.
                            items = itemsParsJSON(str);
                            // An answer that does not parse is reported and changes nothing.
                            if (items == null) {
                                Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            setItemsList();
                            // A search is sent without an offset: its answer is the whole list.
                            if ((int) tag == 1) adapter.fullList = true;
                        }
                        break;
                }
            }
        }

        /**
         * Builds the parameters for the mode and posts them with tag 0. Category mode adds "from"
         * from the saved cities array: saved [2, 5] gives "2,5", while a 0 anywhere in it, or a
         * saved text that doesn't parse, leaves "from" out. Shop and top modes send "local_id" in
         * place of category and companies.
         */
        public void getItems() {
            String[][] str = null;

            switch (contentType) {
                case 0:
                    try {
                        JSONArray c = new JSONArray(iMain.loadText("settings_cities_arr"));

                        String cs = "";
                        for (int i = 0, l = c.length(); l > i; i++) {
                            int id = c.getInt(i);
                            // A 0 id drops all ids gathered so far and ends the loop, so no "from"
                            // is sent.
                            if (id == 0) {
                                cs = "";
                                break;
                            }
                            cs += id + ",";
                        }

                        if (cs.length() > 0) {
                            cs = cs.substring(0, cs.length() - 1);
                            str = new String[][]{
                                    {"category_id", categoryId + ""},
                                    {"company_id", companiesStr},
                                    {"sort", sort + ""},
                                    {"from", cs},
                                    {"latitude", location.latitude + ""},
                                    {"longitude", location.longitude + ""},
                                    {"offset", offset + ""},
                                    {"type_content", contentType + ""}
                            };
                        } else {
                            str = new String[][]{
                                    {"category_id", categoryId + ""},
                                    {"company_id", companiesStr},
                                    {"sort", sort + ""},
                                    {"latitude", location.latitude + ""},
                                    {"longitude", location.longitude + ""},
                                    {"offset", offset + ""},
                                    {"type_content", contentType + ""}
                            };
                        }
                    } catch (Exception e) {
                        // Reached when the saved cities text is missing or is not a JSON array of
                        // integers; the request goes out without "from".
                        str = new String[][]{
                                {"category_id", categoryId + ""},
                                {"company_id", companiesStr},
                                {"sort", sort + ""},
                                {"latitude", location.latitude + ""},
                                {"longitude", location.longitude + ""},
                                {"offset", offset + ""},
                                {"type_content", contentType + ""}
                        };
                    }
                    break;

                case 1:
                    // Shop and top modes send the same parameters and differ only in
                    // "type_content".
                    str = new String[][]{
                            {"local_id", local_id + ""},
                            {"sort", sort + ""},
                            {"latitude", location.latitude + ""},
                            {"longitude", location.longitude + ""},
                            {"offset", offset + ""},
                            {"type_content", contentType + ""}
                    };
                    break;

                case 2:
                    str = new String[][]{
                            {"local_id", local_id + ""},
                            {"sort", sort + ""},
                            {"latitude", location.latitude + ""},
                            {"longitude", location.longitude + ""},
                            {"offset", offset + ""},
                            {"type_content", contentType + ""}
                    };
                    break;
            }

            // Tag 0 makes PostAnswer treat the answer as one page.
            Post(0, str, MainActivity.URL_API + MainActivity.URL_ITEMS);
        }

        /**
         * Uses the same city rule as getItems, but takes category and companies from its
         * arguments, adds "search" and sends no offset. It posts with tag 1, so PostAnswer marks
         * the list as full.
         */
        public void getItemsSearch(long categoryId, String companyId, String search) {
            setProgressBar(true);
            String[][] str;


            try {
                JSONArray c = new JSONArray(iMain.loadText("settings_cities_arr"));

                String cs = "";
                for (int i = 0, l = c.length(); l > i; i++) {
                    int id = c.getInt(i);
                    if (id == 0) {
                        cs = "";
                        break;
                    }
                    cs += id + ",";
                }

                if (cs.length() > 0) {
                    cs = cs.substring(0, cs.length() - 1);
                    str = new String[][]{
                            {"category_id", categoryId + ""},
                            {"company_id", companyId},
                            {"sort", sort + ""},
                            {"search", search},
                            {"from", cs},
                            {"latitude", location.latitude + ""},
                            {"longitude", location.longitude + ""},
                            {"type_content", contentType + ""}
                    };
                } else {
                    str = new String[][]{
                            {"category_id", categoryId + ""},
                            {"company_id", companyId},
                            {"sort", sort + ""},
                            {"search", search},
                            {"latitude", location.latitude + ""},
                            {"longitude", location.longitude + ""},
                            {"type_content", contentType + ""}
                    };
                }
            } catch (Exception e) {
                str = new String[][]{
                        {"category_id", categoryId + ""},
                        {"company_id", companyId},
                        {"sort", sort + ""},
                        {"search", search},
                        {"latitude", location.latitude + ""},
                        {"longitude", location.longitude + ""},
                        {"type_content", contentType + ""}
                };
            }


            Post(1, str, MainActivity.URL_API + MainActivity.URL_ITEMS);
        }
    }

    /**
     * A back press while the search field is open only closes it and returns false; with the field
     * closed it returns true.
     */
    @Override
    public Boolean onBackPress() {
        if (!searchView.isIconified()) {
            collapseMenu();
            return false;
        }
        return true;
    }

    /**
     * Cancels the running request and stops the adapter's image loading while the screen is
     * hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        http.stopHTTP();
        if (adapter != null) {
            adapter.stopImageLoader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first page, sort or search that onPause cancelled is asked for again on return.
        if (http.isFree() && view.findViewById(R.id.pb_layout).getVisibility() == View.VISIBLE) requestList();
    }

    /**
     * Offset moves on by the page size first: offset 20 with a 20-item page becomes 40, the offset
     * the next getItems sends. The first answer of a list builds the adapter; later ones are
     * appended, and an empty page sets fullList.
     */
    public void setItemsList() {
        offset += items.length;
        if (adapter == null) {
            Boolean withLength = true;
            if (location.latitude == 0 && location.longitude == 0) {
                withLength = false;
            }
            adapter = new AItems(getActivity(), items, withLength);
            // When the adapter reaches its end it asks for the next page through getItems, which
            // sends the offset already moved on above.
            adapter.setOnEndListListener(new AItems.OnEndListListener() {
                @Override
                public void onEndList() {
                    http.getItems();
                }
            });

            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FItem fragment = new FItem();
                    Bundle bnd = new Bundle();
                    bnd.putLong("item_id", adapter.getItem(position).id);

                    // Category and top lists hold items of many shops, so the shop id comes from
                    // the item; shop mode passes its own local_id.
                    if(contentType==0||contentType==2){
                        bnd.putLong("local_id", adapter.getItem(position).localId);
                    }else{
                        bnd.putLong("local_id", local_id);
                    }



                    fragment.setArguments(bnd);
                    iMain.getFragManager().setFragment(fragment, true);
                }
            };
            ListView list = (ListView) view.findViewById(R.id.list);
            GridView grid = (GridView) view.findViewById(R.id.grid);
            if (isList) {
                list.setAdapter(adapter);
            } else {
                grid.setAdapter(adapter);
            }
            // Both views get the listener, so clicks still work after switching between list and
            // grid.
            list.setOnItemClickListener(listener);
            grid.setOnItemClickListener(listener);
            adapter.isList = isList;
        } else {
            if (items.length > 0) {
                adapter.addItems(items);
            } else {
                adapter.fullList = true;
            }
        }
    }

    /**
     * A cast that fails leaves iMain null, because the exception is caught and ignored.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            iMain = (MainActivity) activity;
        } catch (Exception e) {
        }
        super.onAttach(activity);
    }

    /**
     * Closes the search field; onBackPress relies on it.
     */
    public void collapseMenu() {
        searchItem.collapseActionView();
        searchView.onActionViewCollapsed();
    }

    /**
     * Shows either the progress layout or the list layout, never both; onResume reads the progress
     * layout's visibility to see whether a request was cut off.
     */
    public void setProgressBar(Boolean flag) {
        LinearLayout pl = (LinearLayout) view.findViewById(R.id.pb_layout);
        View list = view.findViewById(R.id.list_layout);
        if (flag) {
            list.setVisibility(View.GONE);
            pl.setVisibility(View.VISIBLE);
        } else {
            pl.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    /***METHODS*****************************************************************/

    public IItems[] itemsParsJSON(String s) {
        // Expects a JSON array of objects that carry every field read below; a non-array text or
        // any missing field makes the whole result null, which PostAnswer reports. An empty array
        // gives a zero-length result, and each image path gets MainActivity.URL in front.
        IItems[] item;

        try {
            JSONArray jarr = new JSONArray(s);
            int length = jarr.length();

            item = new IItems[length];
            for (int i = 0; length > i; i++) {
                JSONObject j = jarr.getJSONObject(i);

                item[i] = new IItems(j.getInt("id"), j.getInt("category_id"), j.getInt("company_id"), j.getString("name"), j.getDouble("price"), j.getDouble("price_discount"), j.getDouble("discount"), j.getString("category_name"), j.getString("company_name"), j.getDouble("dist"), j.getInt("view"), MainActivity.URL + j.getString("image"), j.getString("date_discount"),j.getInt("local_id"));
            }
        } catch (Exception e) {
            item = null;
            Log.d(MainActivity.LOG, "error");
        }

        return item;
    }
}
