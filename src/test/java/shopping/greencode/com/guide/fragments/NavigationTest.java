/*
 * Robolectric tests of back navigation across screens, the settings switches, how the activity
 * picks and saves the location, and two adapters built directly. Navigation tests walk the screens
 * through the Screens helpers and check current() or screen() after each back. The location test
 * feeds fixes through the shadow LocationManager and reads the saved values back with loadText and
 * loadDouble. The adapter test builds rows by hand and drives the discount popup's listener
 * directly.
 */
package shopping.greencode.com.guide.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.adapters.ACompanyDiscount;
import shopping.greencode.com.guide.adapters.MyAdapter;

public class NavigationTest extends Screens {

    @Test
    public void backAsksTheScreenFirstThenGoesBackAndLeavesFromTheFirst() {
        FCompany companies = openCompanies(0);
        // With the search expanded, the first back only collapses it and the screen stays.
        companies.searchView.setIconified(false);
        back();
        assertTrue(companies.searchView.isIconified());
        assertEquals(companies, current());

        tapRow((AdapterView<?>) companies.view.findViewById(R.id.list), 0);
        final FItemsList goods = screen(FItemsList.class);
        waitFor(() -> goods.adapter != null);
        tapRow((AdapterView<?>) goods.view.findViewById(R.id.list), 0);
        final FItem item = screen(FItem.class);
        waitFor(() -> item.pageName != null && item.http.isFree());
        // The star shows a progress dialog; back closes the dialog first without leaving the
        // good's page.
        shadowOf(main).clickMenuItem(R.id.star);
        assertTrue(item.mProgressDialog.isShowing());
        back();
        assertFalse(item.mProgressDialog.isShowing());
        assertEquals(item, current());
        back();
        assertEquals(goods, screen(FItemsList.class));

        // A screen shown without history goes back to the last recorded one, which stays.
        main.getFragManager().setFragment(new FSettings(), false);
        screen(FSettings.class);
        back();
        assertEquals(goods, screen(FItemsList.class));
        back();
        assertEquals(companies, screen(FCompany.class));

        // The home screen hides the action bar, and back from it finishes the activity.
        bottomBar(R.id.btn1);
        screen(FMain.class);
        assertFalse(main.getSupportActionBar().isShowing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theFirstSettingsSwitchEnablesOrGreysOutTheOtherTwo() {
        launch();
        tap(R.id.btn4);
        FSettings settings = screen(FSettings.class);
        Switch sw1 = (Switch) settings.view.findViewById(R.id.sw1), sw2 = (Switch) settings.view.findViewById(R.id.sw2);
        View panel = settings.view.findViewById(R.id.push_panel);
        // The first tap on sw1 makes the other two switches unclickable and fades their panel to
        // half opacity; a second tap restores both.
        tap(sw1);
        assertFalse(sw2.isClickable());
        assertFalse(((Switch) settings.view.findViewById(R.id.sw3)).isClickable());
        assertEquals(0.5f, panel.getAlpha(), 0);
        tap(sw1);
        assertTrue(sw2.isClickable());
        assertEquals(1f, panel.getAlpha(), 0);
    }

    /**
     * Advances the main looper's clock by four seconds before stamping the fix with current times,
     * so successive fixes are spaced out in time.
     */
    Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void theLocationIsTheLastFixThenUpdatesSavedAfterThreeAndUsedWithoutAFix() {
        hereInKiev();
        launch();
        // Before any update, the location is the last known fix.
        assertEquals(50.4501, main.getLocation().latitude, 1e-9);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Two updates change the location in use but save nothing yet; the third is saved as
        // latitude and longitude.
        shadowOf(manager).simulateLocation(fix(49.84, 24.03));
        shadowOf(manager).simulateLocation(fix(46.48, 30.73));
        idle();
        assertEquals(46.48, main.getLocation().latitude, 1e-9);
        assertEquals("", main.loadText("latitude"));
        shadowOf(manager).simulateLocation(fix(48.0, 35.0));
        idle();
        assertEquals(48.0, main.loadDouble("latitude"), 1e-9);
        assertEquals(35.0, main.loadDouble("longitude"), 1e-9);

        // After the activity is destroyed and every provider's last fix is cleared, the relaunched
        // activity falls back to the saved coordinates.
        controller.pause().stop().destroy();
        for (String provider : manager.getProviders(false)) shadowOf(manager).setLastKnownLocation(provider, null);
        launch();
        assertEquals(48.0, main.getLocation().latitude, 1e-9);
        assertEquals(35.0, main.getLocation().longitude, 1e-9);
    }

    /**
     * One discount row with a fixed 15 percent and fixed dates; only the description and the time
     * window vary.
     */
    HashMap<String, Object> discount(int id, String description, String from, String to) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("name", "Скидка " + id);
        row.put("description", description);
        row.put("discount", 15);
        row.put("start_date", "2026-12-01");
        row.put("end_date", "2026-12-31");
        row.put("from_time", from);
        row.put("to_time", to);
        return row;
    }

    @Test
    public void theUnusedAdaptersBuildTheirRowsAndTheDiscountPopupDeletes() {
        launch();
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // An empty description with a 00:00–00:00 window hides both the description and start-time
        // lines, while the second row shows them.
        rows.add(discount(7, "", "00:00", "00:00"));
        rows.add(discount(9, "Вся выпечка", "10:00", "00:00"));
        ACompanyDiscount adapter = new ACompanyDiscount(main, rows);
        final int[] deleted = new int[2];
        // Records the id and position the adapter reports when a row is deleted.
        adapter.setListener((id, position) -> { deleted[0] = id; deleted[1] = position; });
        FrameLayout parent = new FrameLayout(main);
        View plain = adapter.getView(0, null, parent), full = adapter.getView(1, null, parent);
        assertEquals("15%", text(plain, R.id.discount));
        assertEquals(View.GONE, plain.findViewById(R.id.linerDescription).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.linerStartTime).getVisibility());
        assertEquals("Вся выпечка", text(full, R.id.description));
        assertEquals(View.VISIBLE, full.findViewById(R.id.linerStartTime).getVisibility());
        assertEquals("10:00", text(full, R.id.from_time));

        // Deleting from the second row's popup reports id 9 at position 1; changing opens the
        // category screen with the row's fields as a string array, description at index 2.
        tap(full.findViewById(R.id.menu));
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.delete));
        assertEquals(9, deleted[0]);
        assertEquals(1, deleted[1]);
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.change));
        assertEquals("Вся выпечка", screen(FCategory.class).getArguments().getStringArray("discount")[2]);

        // Reports the count it was given and builds each row through the callback;
        // setOnCreateViewListener returns the adapter, and with no callback getView gives null.
        MyAdapter counted = new MyAdapter(main, 3, (a, inflater, position) -> {
            TextView t = new TextView(main);
            t.setText("row " + position);
            return t;
        });
        assertEquals(3, counted.getCount());
        assertEquals("row 2", ((TextView) counted.getView(2, null, parent)).getText().toString());
        assertNull(counted.setOnCreateViewListener(null).getView(0, null, parent));
    }
}
