/*
 * Shows a shop's contacts. On the first inflate it posts the shop id to the contacts endpoint. It
 * parses the answer as a JSON array of entries with type, name and value, and lists them with a
 * copy button and, for type 1 only, a call button. The view is cached, so the request is sent once
 * per fragment instance.
 */
package shopping.greencode.com.guide.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.HTTP;
import shopping.greencode.com.guide.MainActivity;
import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.ProgressLayout;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.ACustomAdapter;

public class FContact extends MyFragment {

    View view;
    HTTP http;
    ProgressLayout pl;

    /**
     * The shop id as a string built from the "local_id" long argument; for example, 42 becomes
     * "42".
     */
    String localId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it already exists for onCreateView and for onBackPress.
        http = new HTTP(getActivity());
        localId = ""+getArguments().getLong("local_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_contact, container, false);
            pl = new ProgressLayout(getActivity(), view);
            pl.setVisibleProgress(true);

            http.Post(new String[][]{{"local_id", localId}},
                    MainActivity.URL_API + MainActivity.URL_GET_CONTACT,
                    new HTTP.OnAnswerListener() {
                        @Override
                        public void onAnswer(Boolean error, String answer) {
                            // Progress is hidden on any answer. On error no list and no empty text
                            // are shown.
                            pl.setVisibleProgress(false);
                            if (!error) {
                                parsContact(answer);
                            }
                        }
                    });
        }
        iMain.setTitle("Контакты");
        iMain.setToolsBar(true);
        return view;
    }

    /**
     * Parse errors are caught after the loop has started, so the entries parsed before the failure
     * are still listed. Only zero entries shows the "Список пустой" text.
     */
    void parsContact(String answer) {
        final ArrayList<HashMap<String, String>> items = new ArrayList<>();
        try {
            JSONArray ja = new JSONArray(answer);
            int len = ja.length();
            // The loop index doubles as the row id, so rows are numbered 0, 1, 2 in the order of
            // the array.
            for (int i = 0; len > i; i++) {
                JSONObject j = ja.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // ACustomAdapter gives the row's "id" as its item id.
                map.put("id", "" + i);
                map.put("type", "" + j.getInt("type"));
                map.put("name", j.getString("name"));
                map.put("value", j.getString("value"));
                items.add(map);
            }
        } catch (Exception e) {}
        if (items.size() > 0) {
            ((ListView)view.findViewById(R.id.list)).setAdapter(new ACustomAdapter(getActivity(),
                items,
                new ACustomAdapter.OnCreateViewListener() {
                    @Override
                    public View onCreateView(ACustomAdapter adapter, LayoutInflater lInflater, int position) {
                        // Each call inflates a fresh row, and the click handlers capture that
                        // row's map.
                        final View view = lInflater.inflate(R.layout.list_contact_item, null);
                        final HashMap<String, String> item = adapter.getItem(position);
                        // type is compared as a string, so only "1" keeps the call button visible.
                        if (!item.get("type").equals("1")) {
                            view.findViewById(R.id.call).setVisibility(View.GONE);
                        }
                        ((TextView)view.findViewById(R.id.name)).setText(item.get("name"));
                        ((TextView)view.findViewById(R.id.number)).setText(item.get("value"));
                        view.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A value "123" becomes "tel:123". ACTION_CALL dials directly and
                                // needs the CALL_PHONE permission.
                                String number = String.format("tel:%s", item.get("value"));
                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(number)));
                            }
                        });
                        view.findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentActivity activity = getActivity();
                                // Uses the older android.text.ClipboardManager and copies the
                                // plain value text.
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(FragmentActivity.CLIPBOARD_SERVICE);
                                clipboard.setText(item.get("value"));
                                Toast.makeText(getActivity(), "Cкопировано", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return view;
                    }
                }
            ));
        } else pl.showText("Список пустой");
    }

    /**
     * Stops the contact request, then leaves the return value to MyFragment.
     */
    public Boolean onBackPress() {
        http.stopHTTP();
        return super.onBackPress();
    }

}
