/*
 * Shows the user's favorite shops or goods, fetched from the server when a network is connected or
 * read from the local favorites store when not. onCreateView builds the view once and wires two
 * choice buttons. Online, a button sets type and asks FHTTP for the list; PostAnswer parses the
 * JSON, builds an adapter and switches from the button layout to the list layout. The search item
 * in the options menu re-requests the list with a search word, and back presses step from search
 * to list to buttons before leaving. offset, type, the adapters and the layout flag are shared
 * between the fragment and its inner request class.
 */
package shopping.greencode.com.guide.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.IMain;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.ProgressLayout;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.ACompanyOffline;
import shopping.greencode.com.guide.adapters.ACompanyShop;
import shopping.greencode.com.guide.adapters.AItems;
import shopping.greencode.com.guide.adapters.AItemsOffline;
import shopping.greencode.com.guide.databases.DBHelper;
import shopping.greencode.com.guide.items.ICompany;
import shopping.greencode.com.guide.items.IItems;

public class FFavorites extends MyFragment {

    /**
     * Set in onAttach from the host activity; onCreateView and PostAnswer reach the location,
     * favorites store, fragment manager and toolbar through it, so it must be set before the view
     * is created.
     */
    IMain iMain;///Наш интерфейс

    /**
     * Created only when a network is connected at first view creation; null marks offline mode,
     * which the search listener, onBackPress and onResume test for.
     */
    FHTTP http; //хттп

    DBHelper dbHelper;

    /**
     * Sent with each request; reset to 0 before a fresh list and raised by the size of each answer
     * in PostAnswer.
     */
    int offset;//колличество выданных элеменнтов с сервера

    /**
     * Last text typed in the search view; onResume uses it to choose between a search request and
     * a plain one.
     */
    String searchWord = ""; // поиск
    /**
     * Despite the name, true means the list layout (secondLayout) is showing and false means the
     * button layout; setListLayout keeps it in step with the visibility.
     */
    Boolean firstLayout = true; //видемость лэйаутов
    View view; //вью

    /**
     * Null until a server answer is parsed; PostAnswer uses both online adapters being null to
     * tell an empty first answer from the end of a list.
     */
    ACompanyShop companyAdapter;//адаптер адаптер магазинов
    AItems itemAdapter;//адаптер товаров

    /**
     * Set only in offline mode by showStoredCompanies and showStoredItems; the search listener
     * filters companyAdapterOffline in place.
     */
    ACompanyOffline companyAdapterOffline;//адаптер адаптер магазинов
    AItemsOffline itemAdapterOffline;//адаптер товаров

    /**
     * Its shown state is what onResume checks to decide whether a stopped request needs repeating.
     */
    ProgressLayout progressLayout;//Прогресс

    /**
     * Both are stored in onCreateOptionsMenu and stay null until then.
     */
    MenuItem searchItem;
    Menu menu;

    SearchView searchView;

    /**
     * "0" for shops and "1" for goods; parsed into the request tag that PostAnswer switches on.
     */
    String type;//тип выборанного элемента
    String user_id;//ид юзера

    /**
     * Read once at view creation; requests send its coordinates, and 0,0 turns off distances for
     * goods.
     */
    LatLng location;//местоположение
    String LOG_TAG = "log";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs and menu, searchItem and searchView get set; the
        // list-showing code uses menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is kept across onCreateView calls, so the wiring and the connectivity check
        // happen only on the first call; later calls return the same view and only reset the
        // title.
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_favorites, container, false);
            progressLayout = new ProgressLayout(getActivity(),view.findViewById(R.id.main));

            // Online or offline mode is fixed here for the life of this view: the buttons get
            // either server requests or stored-data readers, and a later change in connectivity
            // does not rewire them.
            if(ConnectingToInternet()) {
                http = new FHTTP(getActivity());
                // The user id is turned into text once here and sent with every request.
                user_id = "" + iMain.getAuthorizeClass().getUserId();

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Progress is shown before the request; PostAnswer hides it when the
                        // answer arrives.
                        progressLayout.setVisibleProgress(true);
                        switch (v.getId()) {
                            case R.id.btn1:
                                type = "0";
                                break;
                            case R.id.btn2:
                                type = "1";
                                break;
                        }
                        http.getItems(type, user_id);
                    }
                };
                view.findViewById(R.id.btn1).setOnClickListener(onClickListener);
                view.findViewById(R.id.btn2).setOnClickListener(onClickListener);

                // A bottom tools bar button cancels any running request; onResume then repeats it
                // if progress was still showing.
                iMain.setToolsInterface(new MainActivity.ToolsInterface() {
                    @Override
                    public void onButtonClick(int pos) {
                        http.stopHTTP();
                    }
                });
            }else{
                Toast.makeText(getActivity(),"Нет подключения к интернету",Toast.LENGTH_SHORT).show();
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressLayout.setVisibleProgress(true);
                        switch (v.getId()) {
                            case R.id.btn1:
                                showStoredCompanies();
                                break;
                            case R.id.btn2:
                                showStoredItems();
                                break;
                        }
                    }
                };
                view.findViewById(R.id.btn1).setOnClickListener(onClickListener);
                view.findViewById(R.id.btn2).setOnClickListener(onClickListener);
            }


            location = iMain.getLocation();//получаем текущеее местоположение


            offset = 0;//офсет = 0
            //Общая инициализация
            iMain.setToolsBar(true);

            // Starts on the button layout; setListLayout(false) also clears the adapters and
            // offset.
            setListLayout(false);


            ((LinearLayout) view.findViewById(R.id.toolsBar)).addView(iMain.getBottomToolsBar());

            // One listener serves both the list and the grid and picks the target screen by the
            // exact class of the clicked view's adapter, so a subclass of one of these adapters
            // matches none of the branches.
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Bundle bnd = new Bundle();

                    // Online shop rows pass the adapter's row id as local_id to the company page.
                    if (parent.getAdapter().getClass() == ACompanyShop.class) {
                        FCompanyPage f = new FCompanyPage();
                        bnd.putLong("local_id",(int)id);
                        f.setArguments(bnd);
                        iMain.getFragManager().setFragment(f, true);
                    }//конец если
                    // Online and offline goods both open FItem with the server id and the local id
                    // of the clicked item.
                    if (parent.getAdapter().getClass() == AItems.class) {
                        FItem f = new FItem();
                        bnd.putLong("item_id", itemAdapter.getItem(position).id);
                        bnd.putLong("local_id",itemAdapter.getItem(position).localId);
                        f.setArguments(bnd);
                        iMain.getFragManager().setFragment(f, true);
                    }//конец если
                    // Offline shop rows open the company list screen with the stored company's id
                    // under category_id.
                    if (parent.getAdapter().getClass() == ACompanyOffline.class) {
                        FCompany f = new FCompany();
                        bnd.putInt("category_id", (int) companyAdapterOffline.getItem(position).id);
                        f.setArguments(bnd);
                        iMain.getFragManager().setFragment(f, true);
                    }//конец если
                    if (parent.getAdapter().getClass() == AItemsOffline.class) {
                        FItem f = new FItem();
                        bnd.putLong("item_id", itemAdapterOffline.getItem(position).id);
                        bnd.putLong("local_id", itemAdapterOffline.getItem(position).localId);
                        f.setArguments(bnd);
                        iMain.getFragManager().setFragment(f, true);
                    }//конец если
                }
            };
            ((ListView) view.findViewById(R.id.list)).setOnItemClickListener(onItemClickListener);
            ((GridView) view.findViewById(R.id.grid)).setOnItemClickListener(onItemClickListener);

        }
        // Runs on every call, including when the cached view is returned.
        iMain.setTitle("Избранное");
        return view;
    }//конец onCreateView

    /**
     * Reads the favorite shops stored on the device, shows their count in a toast and puts them in
     * the list under an offline adapter. It must run after onCreateOptionsMenu, since it makes the
     * search item visible through menu.
     */
    private void showStoredCompanies(){
        ICompany[] items = iMain.getFavoriteManager().getDBC();
        Toast.makeText(getActivity(),""+items.length,Toast.LENGTH_SHORT).show();
        progressLayout.setVisibleProgress(false);
        setListLayout(true);
        companyAdapterOffline = new ACompanyOffline(getActivity(), items);
        ((ListView) view.findViewById(R.id.list)).setAdapter(companyAdapterOffline);
        menu.findItem(R.id.search).setVisible(true);
    }

    /**
     * Offline path for favorite items. It has the same order and needs menu in the same way as
     * showStoredCompanies.
     */
    private void showStoredItems(){
        IItems[] items = iMain.getFavoriteManager().getDBT();
        Toast.makeText(getActivity(),""+items.length,Toast.LENGTH_SHORT).show();
        progressLayout.setVisibleProgress(false);
        setListLayout(true);
        itemAdapterOffline = new AItemsOffline(getActivity(), items,true);
        ((ListView) view.findViewById(R.id.list)).setAdapter(itemAdapterOffline);
        menu.findItem(R.id.search).setVisible(true);
    }


    /**
     * Reports whether any network the system knows of is in the CONNECTED state; a null manager or
     * a null network array counts as offline.
     */
    public boolean ConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Closes the expanded search action view; onBackPress calls it when search is open.
     */
    public void collapseMenu(){
        searchItem.collapseActionView();
        searchView.onActionViewCollapsed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_search, menu);
        this.menu = menu;
        // The search item stays hidden until a list has been shown, so online searches are only
        // sent after a button has set type.
        menu.findItem(R.id.search).setVisible(false);
        // Get the SearchView
        searchItem= menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Set to false after the first change event, so a first event with empty text makes no
            // request and only a later change to empty text reloads the unfiltered list.
            Boolean first = true;
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Offline there is no request; the change handler has filtered the list.
                if (http == null) return false;
                // A submitted search starts again from the first row.
                offset = 0;
                http.getItemsSearch(type,user_id, query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchWord= newText;
                // Each search or reload asks for its list from the start and replaces the list.
                offset = 0; companyAdapter = null; itemAdapter = null;
                // Offline the stored shops are filtered in place; stored goods have no search.
                if (http == null) {
                    if (companyAdapterOffline != null) companyAdapterOffline.setSearch(newText);
                } else if (newText.length() > 0) {
                    // The running request is stopped before the search for the new text is sent.
                    http.stopHTTP();
                    http.getItemsSearch(type,user_id, newText);
                    progressLayout.setVisibleProgress(true);

                }else if (first==false) {
                    http.getItems(type,user_id);
                    progressLayout.setVisibleProgress(true);
                }
                first=false;
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns false to keep the user in this fragment and true to let the back press leave it. An
     * open search is closed first; otherwise any request is stopped and the list layout steps back
     * to the buttons, and only from the buttons is leaving allowed.
     */
    @Override
    public Boolean onBackPress() {
        Boolean flag ;//обратно (false) или разрешить выход (true)
        if (searchView.isIconified()==false){
            collapseMenu();
            flag = false;
        }else {
            if(http!=null) {
                http.stopHTTP();
            }
            if (firstLayout==true) {
                setListLayout(false);
                flag= false;
            }else{
                flag= true;
            }

        }
        return flag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list that a bottom tools bar button stopped while it loaded is asked for again.
        if (http != null && http.isFree() && progressLayout.isShow()) {
            if (searchWord.length() > 0) http.getItemsSearch(type, user_id, searchWord);
            else http.getItems(type, user_id);
        }
    }

    /**
     * true shows the list layout; false shows the buttons and drops all four adapters and the
     * offset, so the next list starts from the first row and a "null" answer then shows the empty
     * message.
     */
    public void setListLayout(Boolean flag){
        firstLayout=flag;
        if (flag==true){
            view.findViewById(R.id.firstLayout).setVisibility(View.GONE);
            view.findViewById(R.id.secondLayout).setVisibility(View.VISIBLE);
        }else {
            companyAdapter = null;
            itemAdapter= null;

            companyAdapterOffline = null;
            itemAdapterOffline= null;

            offset = 0;
            view.findViewById(R.id.secondLayout).setVisibility(View.GONE);
            view.findViewById(R.id.firstLayout).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        try {
            // A host of another type leaves iMain null, because the cast exception is discarded.
            iMain = (MainActivity) activity;
        } catch (Exception e){

        }
        super.onAttach(activity);
    }

    /**
     * Sends the favorite list requests to the server and handles their answers for the fragment,
     * reading and writing its offset, adapters, layout and menu.
     */
    class FHTTP extends HTTP {

        public FHTTP(Context con) {
            super(con);
        }

        /**
         * Posts with the numeric type as tag, so PostAnswer knows whether shops (0) or goods (1)
         * came back; type must be "0" or "1" for Integer.parseInt, and location must be set. Post
         * is called through the fragment's http field, which holds this same object.
         */
        public void getItems(String type , String user_id){
            http.Post(Integer.parseInt(type), new String[][]{
                    {"type", type},
                    {"user_id", user_id},
                    {"latitude", location.latitude+""},
                    {"longitude",location.longitude+""},
                    {"offset", offset+""}
            }, MainActivity.URL_API+ MainActivity.URL_GET_FAVORITE);
        }

        /**
         * Same request as getItems plus the search word.
         */
        public void getItemsSearch(String type , String user_id, String search){
            http.Post(Integer.parseInt(type), new String[][]{
                    {"type", type},
                    {"user_id", user_id},
                    {"search", search},
                    {"latitude", location.latitude+""},
                    {"longitude",location.longitude+""},
                    {"offset", offset+""}
            }, MainActivity.URL_API+ MainActivity.URL_GET_FAVORITE);
        }


        @Override
        public void PostAnswer(Object tag, String str) {
            // Progress is hidden and the list layout shown before the body is checked, so even an
            // error answer leaves the list layout showing.
            progressLayout.setVisibleProgress(false);
            setListLayout(true);

            Log.d(MainActivity.LOG, "answer = " + str);
            if(str!=null&&str.length()!=0) {
                // A body of just "null" is treated as no more data. Before any adapter
                // exists this shows the empty message; otherwise the current adapters are marked
                // full.
                if (str.trim().equals("null")){
                    if(companyAdapter==null && itemAdapter==null){
                        progressLayout.showText("Список пустой");
                    }else{
                        if (companyAdapter!=null){
                            companyAdapter.fullList=true;
                        }
                        if (itemAdapter!=null){
                            itemAdapter.fullList=true;
                        }
                    }
                }else {
                    Boolean withLength = true;//флаг тоести показывать дистанцию
                    // Coordinates 0,0 count as an unknown location, so items are shown without
                    // distance. Example: latitude 0.0 and longitude 0.0 give withLength = false.
                    if (location.latitude == 0 && location.longitude == 0) {
                        withLength = false;
                    }
                    // The tag is the type number sent with the request; a tag other than 0 or 1
                    // changes nothing beyond the layout switch above.
                    switch ((Integer) tag) {
                        case 0://получение магазов в избранном
                            try {
                                // Each row needs id, name, icon, address, city and dis; bad JSON
                                // or a missing key throws, the toast shows the exception text and
                                // the list keeps its previous adapter, with offset already raised
                                // by size.
                                JSONArray arr = new JSONArray(str);//строка в массив json
                                int size = arr.length();//получаеи размер

                                // Example: offset 0 and an answer of 15 rows give offset 15 for
                                // the next request.
                                offset += size;//высчитываем новое колличество элементов для офсета

                                ICompany items[] = new ICompany[size];//объявляем список элементов класса

                                for (int i = 0; size > i; i++) {//заполняем массив
                                    JSONObject j = arr.getJSONObject(i);
                                    items[i] = new ICompany(j.getInt("id"),
                                            j.getString("name"),
                                            j.getString("icon"),
                                            j.getString("address"),
                                            j.getString("city"),
                                            j.getDouble("dis"));
                                }
                                // The new adapter replaces the list's contents instead of adding
                                // to them.
                                companyAdapter = new ACompanyShop(getActivity(), items);
                                companyAdapter.setOnEndListListener(new ACompanyShop.OnEndListListener() {//слушатель конца списка
                                    @Override
                                    public void onEndList() {


                                    }
                                });
                                ((ListView) view.findViewById(R.id.list)).setAdapter(companyAdapter);
                                // Search becomes available once a list has been shown.
                                menu.findItem(R.id.search).setVisible(true);
                            } catch (Exception e) {

                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();

                            }//конец закидывания массива
                            break;
                        case 1://получения товаров в избранном
                            try {
                                JSONArray arr = new JSONArray(str);//строка в массив json
                                int size = arr.length();//получаеи размер

                                offset += size;//высчитываем новое колличество элементов для офсета

                                IItems items[] = new IItems[size];//объявляем список элементов класса

                                for (int i = 0; size > i; i++) {//заполняем массив
                                    JSONObject j = arr.getJSONObject(i);
                                    JSONArray arrI = j.getJSONArray("image");
                                    String img[] = new String[arrI.length()];
                                    for (int ii = 0; img.length > ii; ii++) {
                                        // Each image path is prefixed with URL_API to form the
                                        // address handed to the item.
                                        img[ii] = MainActivity.URL_API + arrI.getString(ii);
                                    }
                                    items[i] = new IItems(j.getInt("id"),
                                            j.getInt("category_id"),
                                            j.getInt("local_id"),
                                            j.getInt("company_id"),
                                            j.getString("name"),
                                            j.getDouble("price"),
                                            j.getDouble("price_discount"),
                                            j.getDouble("discount"),
                                            j.getString("category_name"),
                                            j.getString("company_name"),

                                            j.getDouble("dist"),
                                            j.getInt("view"),
                                            img,
                                            j.getString("date_discount"),
                                            j.getString("data_mod"));

                                    // The stored copy of each favorite good is rewritten from the
                                    // server row when it has no data_mod or its data_mod differs;
                                    // example: stored "x" and server "y" rewrite the record, equal
                                    // values leave it alone.
                                    IItems it = iMain.getFavoriteManager().getDBTbyId(j.getInt("id"));
                                    if (it.data_mod==null || it.data_mod.equals(j.getString("data_mod"))==false){
                                        iMain.getFavoriteManager().updateDBTbyId(items[i],items[i].id);
                                    }
                                }
                                // Only the goods adapter is given withLength.
                                itemAdapter = new AItems(getActivity(), items, withLength);
                                itemAdapter.setOnEndListListener(new AItems.OnEndListListener() {//слушатель конца списка
                                    @Override
                                    public void onEndList() {


                                    }
                                });
                                ((ListView) view.findViewById(R.id.list)).setAdapter(itemAdapter);

                                menu.findItem(R.id.search).setVisible(true);

                            } catch (Exception e) {

                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();

                            }//конец закидывания массива
                            break;
                    }//конец switch
                }
            }else{
                // A null or empty body only shows an error toast; no new adapter is set.
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();

            }//конец if
        }//конец PostAnswer
    }
}//конец finle
