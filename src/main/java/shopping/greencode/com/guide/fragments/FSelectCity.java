/*
 * Lets the user pick cities from a list fetched from the server and stores the choice in settings.
 * onCreateView sends one request; FHTTP.PostAnswer parses the reply into ICity rows with an "all
 * cities" row first, marks those found in the saved settings_cities JSON, and builds the ACity
 * adapter. The search box filters that adapter, row taps toggle checks, and the enter menu item
 * writes the checked ids and closes the fragment.
 */
package shopping.greencode.com.guide.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.IMain;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.ACity;
import shopping.greencode.com.guide.items.ICity;

public class FSelectCity extends MyFragment {
    ACity adapter;
    IMain iMain;
    View view;
    FHTTP http=new FHTTP(getActivity());
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, which adds the enter action.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_select_city, container, false);

             // Sent only when the view is first built; PostAnswer does not read the tag 0, and the
             // reply arrives there.
             http.Post(0,null, MainActivity.URL_API+MainActivity.URL_CITY);
            ((TextView)view.findViewById(R.id.text)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Before the city list has arrived there is nothing to filter.
                    if (adapter != null) adapter.setSearch(s.toString());
                }
            });
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText)view.findViewById(R.id.text)).setText("");
                }
            });
        }
        iMain.setTitle("Выбор города");
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_enter, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Saves two forms of the selection. Checked ids 0 and 7 give {"id0":"1","id7":"1"}, which
        // PostAnswer uses as a lookup, and ["0","7"].
        // Ignored until the city list has arrived, so no empty choice is saved.
        if(id== R.id.enter && adapter != null) {
            JSONObject j=new JSONObject();
            JSONArray arr=new JSONArray();
            // Walks every row, including the all-cities row at index 0.
            for(int i=0;adapter.getCount()>i;i++) {
                if(adapter.items[i].check) {
                        try {
                            j.put("id" + adapter.items[i].id, "1");
                            arr.put("" + adapter.items[i].id);
                        }catch (Exception ex){}
                }
            }
            iMain.saveText("settings_cities",j.toString());
            iMain.saveText("settings_cities_arr",arr.toString());
            // Closes after saving; the menu event still falls through to super below.
            closeFragment(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity){
        try {
            iMain=(MainActivity)activity;
        }catch(Exception ex){}
        super.onAttach(activity);
    }

    @Override
    public Boolean onBackPress(){
        // Stops the city request before the usual back handling.
        http.stopHTTP();
        return super.onBackPress();
    }
    class FHTTP extends HTTP{

        public FHTTP(Context context){
            super(context);
        }
        public void PostAnswer(Object tag,String answer){
            // Accepts any reply of 10 or more characters, or a shorter one without "error"; a bare
            // "error" is rejected with a toast.
            if(answer!=null && (answer.length()>=10 || !answer.contains("error"))){
                String c=iMain.loadText("settings_cities");
                JSONObject city=null;
                try {
                    // With nothing saved yet, city stays null and only the all-cities row starts
                    // checked.
                    if(c.length()>0)
                        city=new JSONObject(c);
                    JSONArray ja=new JSONArray(answer);
                    // slot 0 is the "all cities" entry
                    int len=ja.length()+1;
                    ICity[] cities=new ICity[len];

                    if(city!=null) {
                        // With saved {"id0":"1","id7":"1"}, row 0 and the city with id 7 start
                        // checked.
                        if (!city.isNull("id" + 0))
                            cities[0] = new ICity(0, "Все города",true);
                        else
                            cities[0] = new ICity(0, "Все города",false);
                    }else
                        cities[0] = new ICity(0, "Все города",true);

                    // Server entry i-1 fills row i, shifted by one for the all-cities row.
                    for(int i=1;len>i;i++){
                        JSONObject j=ja.getJSONObject(i-1);
                        Boolean flag=false;
                        long id=j.getLong("id");
                        if(city!=null && !city.isNull("id" + id))
                                flag=true;
                        cities[i]=new ICity(id,j.getString("name"),flag);
                    }
                    // Set only once every entry has parsed; a parse failure is swallowed by the
                    // catch, leaving no adapter, so search and enter stay inert.
                    adapter=new ACity(getActivity(),cities);
                    ListView list=(ListView)view.findViewById(R.id.list);
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Toggles the tapped row and mirrors it on its checkbox.
                            Boolean flag=!adapter.getItem(position).check;
                            adapter.setItem(position,flag);
                            ((CheckBox)view.findViewById(R.id.checkBox)).setChecked(flag);
                            Boolean f=adapter.items[0].check;
                            // The row loses its highlight only when both it and the all-cities row
                            // are unchecked.
                            if(!flag && !f)
                                view.setBackgroundColor(Color.argb(0,0,0,0));
                            else
                                view.setBackgroundResource(R.color.city_list_checked);
                            // Changing the all-cities row affects every row's highlight, so the
                            // whole list is rebound.
                            if(position==0)
                                adapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception ex){}
            }else{
                Toast.makeText(getActivity(),"Ошибка",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
