/*
 * Shows the main categories as ViewPager pages fetched once from the server, and swaps in a
 * filterable grid while the user types a search. onAttach stores the activity as IMain, and
 * onCreateView builds the view once and starts the request. FHTTP.PostAnswer then parses the JSON
 * answer and installs the pager adapter. isLoadMainCategory marks a successful load: it blocks
 * repeat requests and enables search, which reads the categories held by pagerAdapter. Tapping a
 * search result opens FCompany for that category, and the tools button or back press stops the
 * request.
 */
package shopping.greencode.com.guide.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.ACategory;
import shopping.greencode.com.guide.items.IMainCategory;

public class FCategory extends MyFragment {

    LayoutInflater layoutInflater;
    View view;
    ViewPager pager;
    MyFragmentPagerAdapter pagerAdapter;
    IMain iMain;
    Boolean isLoadMainCategory = false;
    int ImageCount = 0;
    /**
     * Grid rows per page; each page holds rowCount*3 categories, 15 at this value.
     */
    int rowCount = 5;

    SearchView searchView;
    MenuItem searchItem;

    /**
     * One request object serves the fragment's lifetime; both the tools-bar button and onBackPress
     * stop it.
     */
    FHTTP http = new FHTTP(getActivity());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(MainActivity.LOG, "FCategory onCreateView");
        // The view is kept in a field, so a recreated fragment view returns the same tree, with
        // the bottom toolbar added only once and the pager state kept. Title, grid listener and
        // tools bar are set again on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_category, container, false);
            this.layoutInflater = inflater;
            // pager
            pager = (ViewPager)view.findViewById(R.id.pager);
            // set toolsBar
            ((LinearLayout) view.findViewById(R.id.toolsBar)).addView(iMain.getBottomToolsBar());

            iMain.setToolsInterface(new MainActivity.ToolsInterface() {
                @Override
                public void onButtonClick(int pos) {
                    http.stopHTTP();
                }
            });

        }

        iMain.setTitle(getString(R.string.menu_category));

        GridView grid = (GridView) view.findViewById(R.id.grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FCompany fragment = new FCompany();
                Bundle arg = new Bundle();
                // The tapped cell's adapter id becomes FCompany's category_id argument.
                arg.putInt("category_id", (int)id);
                fragment.setArguments(arg);
                iMain.getFragManager().setFragment(fragment, true);
            }
        });

        // load data
        if (isLoadMainCategory == false) {
            // Runs only until a parsed answer sets isLoadMainCategory, so coming back after a
            // successful load reuses the pager without a new request.
            http.Post(0, null, MainActivity.URL_API+MainActivity.URL_MAIN_CATEGORY);
            setProgressBar(true);
        }
        iMain.setToolsBar(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_search_settings, menu);
        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Starts empty, so a first report of empty text does nothing, and a repeat of the same
            // text is skipped.
            String lastQuery = "";

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false lets SearchView carry out its default handling of the submitted
                // query.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (!lastQuery.equals(newText)) {
                    lastQuery = newText;

                    // Search reads pagerAdapter.items, which exists only after a successful load;
                    // before that, or with empty text, the pager stays visible.
                    if (newText.length() > 0 && isLoadMainCategory) {
                        setSearchGrid(true);

                        GridView grid = (GridView) view.findViewById(R.id.grid);
                        // The ACategory adapter is built on the first search and afterwards only
                        // given the new text.
                        if (grid.getAdapter() == null)
                            grid.setAdapter(new ACategory(getActivity(), pagerAdapter.items, newText));
                        else
                            ((ACategory) grid.getAdapter()).setSearch(newText);
                    }
                    else
                        setSearchGrid(false);
                }
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings)
            iMain.getFragManager().setFragment(new FSelectCity(), true);
        return super.onOptionsItemSelected(item);
    }

    // свернуть menu
    public void collapseMenu() {
        // Relies on onCreateOptionsMenu having set searchItem and searchView.
        searchItem.collapseActionView();
        searchView.onActionViewCollapsed();
    }

    // переключатель загрузчика
    public void setProgressBar(Boolean isLoad) {
        // The progress layout and the content layout are shown alternately, never both.
        LinearLayout pl = (LinearLayout) view.findViewById(R.id.pb_layout);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.list_layout);

        if (isLoad) {
            ll.setVisibility(View.GONE);
            pl.setVisibility(View.VISIBLE);
        }
        else {
            pl.setVisibility(View.GONE);
            ll.setVisibility(View.VISIBLE);
        }
    }

    // search
    public void setSearchGrid(Boolean isLoad) {
        // isLoad true shows the search grid and hides the pager; false does the reverse.
        View pager = view.findViewById(R.id.pager);
        View grid = view.findViewById(R.id.grid);

        if (isLoad == false) {
            grid.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
        } else {
            pager.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An expanded search view is collapsed and false returned; only when it is already iconified
     * is the request stopped and true returned.
     */
    @Override
    public Boolean onBackPress() {
        // close search panel
        if (searchView.isIconified() == false) {
            collapseMenu();

            return false;
        } else {
            http.stopHTTP();
            return true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // For an activity that is not a MainActivity the cast exception is swallowed and iMain
        // stays null.
        try {
            iMain = (MainActivity) activity;
        } catch (Exception e) {}
        super.onAttach(activity);
    }

    ////////////////////////////////////////////////////// PARSING

    public IMainCategory[] mainCategoryParsJSON(String jsonStroke){
        IMainCategory[] cat;
        try {
            // A malformed string, missing field or wrong type discards everything parsed so far
            // and returns null; e.g. if the third object lacks "image", the result is null, not
            // two entries.
            JSONArray ja = new JSONArray(jsonStroke);
            cat = new IMainCategory[ja.length()];

            for(int i=0;cat.length>i;i++){
                JSONObject j = ja.getJSONObject(i);

                cat[i] = new IMainCategory(j.getInt("id"), j.getString("name"), j.getString("image"));
            }
        }catch(Exception e){
            cat = null;
            Log.d(MainActivity.LOG, "FCategory: Parse error");
        }
        return cat;
    }

    ////////////////////////////////////////////////////// HTTP

    class FHTTP extends HTTP {

        public FHTTP(Context con) {
            super(con);
        }

        @Override
        public void PostAnswer(Object tag, String answer) {
            Log.d(MainActivity.LOG, "FCategory PostAnswer = " + answer);
            // Short answers containing "error" count as failures: "error" itself (5 chars) is
            // rejected, while a longer answer that merely contains the word goes on to parsing.
            if (answer == null || (answer.length() < 10 && answer.contains("error"))) {
                Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                return;
            }
            // parsing; an answer that does not parse is a failure too
            IMainCategory[] categories = mainCategoryParsJSON(answer);
            if (categories == null) {
                Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
                return;
            }
            ImageCount = 0;
            // isLoadMainCategory is set only after pagerAdapter is assigned, so search never finds
            // it null once the flag is true.
            pagerAdapter = new MyFragmentPagerAdapter(getActivity().getSupportFragmentManager(), categories);
            pager.setAdapter(pagerAdapter);
            setProgressBar(false);
            isLoadMainCategory = true;
        }
    }

    ////////////////////////////////////////////////////// PAGE ADAPTER

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public IMainCategory[] items;

        public MyFragmentPagerAdapter(FragmentManager fm, IMainCategory[] items) {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets a full rowCount*3 array: with 32 categories, page 2 copies items 30
            // and 31 into slots 0 and 1 and leaves slots 2 to 14 null.
            IMainCategory[] arr = new IMainCategory[rowCount*3];
            int c=0;
            for(int i=rowCount*3*position;rowCount*3*position+rowCount*3>i && items.length>i;i++,c++)
                arr[c] = items[i];
            FPage f = new FPage();
            f.rowCount = rowCount;
            f.items = arr;
            return f;
        }

        @Override
        public int getCount() {
            // Dividing by 3.0 keeps the fraction, so a partial last page counts: 32 / 15.0 = 2.13
            // rounds up to 3 pages, while 30 categories give exactly 2.
            return (int)Math.ceil(items.length/(rowCount*3.0));
        }
    }

}
