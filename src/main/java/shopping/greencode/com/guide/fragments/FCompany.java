/*
 * Shows the companies of one category in a grid, loaded page by page from the server through the
 * inner HTTP subclass. The offset field counts companies received so far and goes out with every
 * request. The first non-empty answer builds the adapter and wires the grid through setCompany,
 * while later answers append to it, and reaching the end of the grid asks for the next page.
 * Tapping one company, confirming a multi-selection, or "show all" opens an item list for those
 * company ids and the current category. Choosing a city in settings resets offset and adapter and
 * reloads from the start.
 */
package shopping.greencode.com.guide.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.IMain;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.ProgressLayout;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.ACompany;
import shopping.greencode.com.guide.items.ICompany;

/**
 * Keeps its inflated view across view recreation, so returning to it reuses the grid and loaded
 * pages instead of fetching again.
 */
public class FCompany extends MyFragment {
    View view;
    /**
     * Number of companies already received, sent as "offset" so each request continues after the
     * last page.
     */
    int offset;
    IMain iMain;
    SearchView searchView;
    MenuItem searchItem;
    ACompany aCompany;
    /**
     * One flag per grid position, recreated with the adapter's count each time a multi-selection
     * starts.
     */
    Boolean[] companiesCoise;
    Boolean multiChoiseCompany = false;
    ProgressLayout pl;
    /**
     * Read as an int from the "category_id" argument, then sent with every request and passed on
     * to FItemsList.
     */
    long currentCategory_id;
    public FHTTP http = new FHTTP(getActivity());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Throws if the fragment was created without arguments.
        currentCategory_id = getArguments().getInt("category_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(MainActivity.LOG,"FCompany onCreateView");
        // Only the first call inflates and starts loading; later calls return the cached view with
        // its listeners already set.
        if(view==null){
            view = inflater.inflate(R.layout.fragment_company, container, false);
            pl = new ProgressLayout(getActivity(),view.findViewById(R.id.main));
            http.getItems();
            pl.setVisibleProgress(true);
            offset = 0;
            view.findViewById(R.id.showAll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing while http.isFree() is false.
                    if(http.isFree()){
                        if(aCompany==null){
                            Toast.makeText(getActivity(),"Список пустой",Toast.LENGTH_SHORT).show();
                        }else {
                            // A null result gets the same "empty list" toast as having no adapter
                            // at all.
                            long[] ids = aCompany.getLongArray();
                            if (ids != null) {
                                FItemsList fragment = new FItemsList();
                                Bundle arg = new Bundle();
                                arg.putLongArray("companies_id", ids);
                                arg.putLong("category_id",currentCategory_id);
                                arg.putString("type", "category");
                                fragment.setArguments(arg);
                                iMain.getFragManager().setFragment(fragment, true);
                            } else {
                                Toast.makeText(getActivity(), "Список пустой", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            ((LinearLayout)view.findViewById(R.id.toolsBar)).addView(iMain.getBottomToolsBar());
            view.findViewById(R.id.btn3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FMap fMap = new FMap();
                    Bundle bnd = new Bundle();
                    bnd.putString("type", "companies");
                    // Without an adapter the map is opened with only the type, and no company ids.
                    if(aCompany!=null) bnd.putLongArray("companies_id", aCompany.getLongArray());
                    fMap.setArguments(bnd);
                    iMain.getFragManager().setFragment(fMap, true);
                }
            });
            // Any bottom toolbar button stops the running request before its own action.
            iMain.setToolsInterface(new MainActivity.ToolsInterface() {
                @Override
                public void onButtonClick(int pos) {
                http.stopHTTP();
                }
            });
        }
        // Runs on every call, so toolbar and title are restored when the cached view is reused.
        iMain.setToolsBar(true);
        iMain.setTitle("Компании");
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_search_settings, menu);
        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
            // Typing filters the adapter's items directly; before the first page arrives the text
            // is ignored.
            if(aCompany!=null) {aCompany.setSearch(newText);}
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            // When the city choice returns, clearing aCompany makes the next answer build a new
            // adapter and rerun setCompany instead of appending to the old list.
            iMain.getFragManager().setFragment(new FSelectCity(), true, new ResultListener() {
                @Override
                public void onResult(Object object) {
                    offset =0;
                    aCompany = null;
                    http.getItems();
                    pl.setVisibleProgress(true);
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public Boolean onBackPress() {
        Boolean b;
        // Back first closes an open search and returns false; with search closed it returns true.
        if (!searchView.isIconified()) {
            collapseMenu();
            b = false;
        } else {
            b = true;
        }
        return b;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending page request and image loading; onResume asks again only for a first
        // page.
        http.stopHTTP();
        if(aCompany!=null){aCompany.stopImageLoader();}
    }
    @Override
    public void onResume() {
        super.onResume();
        // A first page that onPause cancelled is asked for again on return.
        if (http.isFree() && pl.isShow()) http.getItems();
    }
    public void setCompany() {
        // Open search is closed when the grid is (re)filled.
        if (!searchView.isIconified()) {
            collapseMenu();
        }
        final GridView list = (GridView) view.findViewById(R.id.list);
        list.setAdapter(aCompany);
        // Long press starts a modal multi-selection; a normal tap goes to the item click listener
        // below.
        list.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                companiesCoise[position] = checked;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                multiChoiseCompany = true;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_menu, menu);
                // Flags start all false so only positions the user checks during this mode count.
                companiesCoise = new Boolean[aCompany.getCount()];
                for (int i = 0; companiesCoise.length > i; i++) {
                    companiesCoise[i] = false;
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.item_ok) {
                    // The array has one slot per grid position; unchecked positions keep the
                    // default 0, checked ones get the company id.
                    long[] companies = new long[companiesCoise.length];
                    for (int i = 0; companiesCoise.length > i; i++) {
                        if (companiesCoise[i]) {
                            companies[i] = aCompany.items[i].id;
                        }
                    }
                    FItemsList fragment = new FItemsList();
                    Bundle arg = new Bundle();
                    arg.putLong("category_id",currentCategory_id);
                    arg.putLongArray("companies_id", companies);
                    arg.putString("type", "category");
                    fragment.setArguments(arg);
                    iMain.getFragManager().setFragment(fragment, true);
                }
                // Every action item, not only item_ok, ends the selection mode.
                mode.finish();
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                multiChoiseCompany = false;
                System.gc();
            }
        });
        list.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A single tap sends a one-element array with the id the grid reports for that
                // position.
                long[] companies = new long[]{id};
                FItemsList fragment = new FItemsList();
                Bundle arg = new Bundle();
                arg.putLong("category_id",currentCategory_id);
                arg.putLongArray("companies_id", companies);
                arg.putString("type", "category");
                fragment.setArguments(arg);
                iMain.getFragManager().setFragment(fragment, true);
            }
        });
    }
    public void collapseMenu() {
        searchItem.collapseActionView();
        searchView.onActionViewCollapsed();
    }
    @Override
    public void onAttach(Activity activity) {
        try {
            // If the activity is not a MainActivity the exception is swallowed and iMain keeps its
            // previous value.
            iMain =(MainActivity) activity;
        }catch (Exception e){ }
        super.onAttach(activity);
    }
    /**
     * Expects a JSON array of objects with "id", "name" and "icon"; any missing key or bad JSON
     * returns null, which PostAnswer handles like an empty page.
     */
    public ICompany[] companyParsJSON(String s) {
        int l;
        ICompany[] cat;
        try {
            JSONArray json = new JSONArray(s);
            l = json.length();
            cat = new ICompany[l];
            for (int i = 0; l > i; i++) {
                JSONObject j = json.getJSONObject(i);
                cat[i] = new ICompany(j.getInt("id"))
                        .setName(j.getString("name"))
                        .setIcon(j.getString("icon"));
            }
        }catch (Exception e){
            Log.d(MainActivity.LOG,"FCompany: Parse error");
            cat = null;
        }
        return cat;
    }
    public class FHTTP extends HTTP{
        public FHTTP(Context con) {
            super(con);
        }
        public void getItems() {
            try {
                // The saved city setting is a JSON array of ids; a missing or malformed value
                // lands in the catch and sends the request without "from".
                JSONArray c = new JSONArray(iMain.loadText("settings_cities_arr"));
                String cs = "";
                int l = c.length();
                for (int i = 0; l > i; i++) {
                    int id = c.getInt(i);
                    // a city id of 0 means no city filter
                    if (id == 0) {
                        cs = "";
                        break;
                    }else {
                        // For saved cities [3,7] this builds "3,7,", and the trailing comma is cut
                        // below to give "3,7".
                        cs += id+",";
                    }
                }
                if(cs.length()>0){
                    cs = cs.substring(0,cs.length()-1);
                    http.Post(0, new String[][]{{"category_id", ""+currentCategory_id}, {"language",""+ iMain.getLanguage()}, {"from", cs}, {"offset", ""+offset}}, MainActivity.URL_API + MainActivity.URL_COMPANIES);
                }else {
                    // With no cities, or a 0 among them, the "from" parameter is left out
                    // entirely.
                    http.Post(0, new String[][]{{"category_id", ""+currentCategory_id}, {"offset", ""+offset}, {"language", ""+iMain.getLanguage()}}, MainActivity.URL_API + MainActivity.URL_COMPANIES);
                }
            } catch (Exception e) {
                http.Post(0, new String[][]{{"category_id", ""+currentCategory_id}, {"offset", ""+offset}, {"language", ""+iMain.getLanguage()}}, MainActivity.URL_API + MainActivity.URL_COMPANIES);
            }
        }
        @Override
        public void PostAnswer(Object tag, String str) {
            Log.d(MainActivity.LOG,"FCompany PostAnswer");
            // The progress overlay is hidden for every answer, error or not.
            pl.setVisibleProgress(false);
            // A short body containing "error" is treated as a server failure: only a toast, with
            // offset and adapter unchanged.
            if (str.length() < 10 && str.contains("error")) {
                Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
            } else {
                // Tag 0 is the only request this fragment sends, so other tags are ignored.
                switch ((int) tag) {
                    case 0:
                        ICompany[] companies = companyParsJSON(str);
                        if (companies != null && companies.length > 0) {
                            // E.g. offset 0 and 20 companies received gives offset 20 for the next
                            // page request.
                            offset+=companies.length;
                            if(aCompany==null) {
                                aCompany = new ACompany(getActivity(), companies);
                                aCompany.setOnEndListListener(new ACompany.OnEndListListener() {
                                    @Override
                                    public void onEndList() {
                                        // Scrolling to the end of the grid requests the next page
                                        // with the updated offset.
                                        http.getItems();
                                    }
                                });
                                // The grid gets the adapter and listeners once; later pages are
                                // added to it and keep the scroll position.
                                setCompany();
                            }else {
                                aCompany.addItems(companies);
                            }
                        } else {
                            if(aCompany==null) {
                                // An empty first page shows a message; an empty later page sets
                                // the adapter's fullList flag instead.
                                pl.showText("Список пустой");
                            }else {aCompany.fullList = true;}
                        }
                        break;
                }
            }
        }
    }
}
