/*
 * Robolectric tests of the map screen for each way it is opened: from the bottom bar, from a shop,
 * from a good, from companies and from a goods list. markers reads the marker rows from the map
 * view's last child, whose row 0 is the user's own marker and the rest follow map.items in order.
 * openInfoWindow taps a row and then the info window that appears as the map view's first child.
 * pan moves the camera and idles so the screen can react. Request parameters are checked through
 * server.last and sent.
 */
package shopping.greencode.com.guide.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.map.IMarker;

public class MapTest extends Screens {

    /** The markers the map shows: the user's own (titled) first, then the loaded ones' titles. */
    List<String> markers(FMap map) {
        // The map view's last child holds one row per shown marker.
        ViewGroup rows = (ViewGroup) map.mMapView.getChildAt(map.mMapView.getChildCount() - 1);
        List<String> titles = new ArrayList<>();
        titles.add(((TextView) rows.getChildAt(0)).getText().toString());
        for (IMarker m : map.items) titles.add(m.getTitle());
        // Row count must equal items plus the user's marker, so an extra or missing marker fails
        // here.
        assertEquals(titles.size(), rows.getChildCount());
        return titles;
    }

    View markerRow(FMap map, int i) {
        return ((ViewGroup) map.mMapView.getChildAt(map.mMapView.getChildCount() - 1)).getChildAt(i);
    }

    /** Taps a marker, then the info window it opened. */
    void openInfoWindow(FMap map, int i) {
        tap(markerRow(map, i));
        View window = map.mMapView.getChildAt(0);
        // Row i belongs to items[i - 1] because row 0 is the user's marker.
        assertEquals(map.items.get(i - 1).getTitle(), ((TextView) window.findViewById(R.id.name)).getText().toString());
        tap(window);
    }

    FMap mapOf(int count) {
        final FMap map = screen(FMap.class);
        // Markers load in the background; waits until exactly count of them are loaded.
        waitFor(() -> map.items.size() == count);
        return map;
    }

    void pan(FMap map, double lat, double lon, float zoom) {
        map.mMapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(zoom).build()));
        idle();
    }

    @Test
    public void theMapOfAllShowsNearGoodsWithPanelsOpensThemAndAsksForShopsWhenPannedClose() {
        hereInKiev();
        openCategories();
        bottomBar(R.id.btn3);
        FMap map = mapOf(6);
        assertEquals("[Я, Хлеб белый, Молоко, Булка с маком, Пирог вишневый, Сметана 20%, Вареники]", markers(map).toString());
        // The ids of the goods shown, written with a leading space; the same string is sent back
        // as the ids parameter when the map asks for more.
        assertEquals(" 1,2,4,5,7,9", map.getIds());
        IMarker bread = map.items.get(0);
        // Good markers are 120 by 140; the shop markers loaded later are 90 wide.
        assertEquals(120, bread.getIcon().getWidth());
        assertEquals(140, bread.getIcon().getHeight());
        assertEquals("Ромашка, 18 грн", ((TextView) bread.getView().findViewById(R.id.text)).getText().toString());

        // Row 4 is items[3], the cherry pie, whose page has itemId 5.
        openInfoWindow(map, 4);
        assertEquals(5, screen(FItem.class).itemId);
        back();
        assertEquals(map, screen(FMap.class));
        // Zooms 12 and 13 near Kiev and zoom 14 far north send no new request; zoom 14 near Kiev
        // does, with type normal, the shown ids and the new latitude.
        pan(map, 50.45, 30.52, 12);
        pan(map, 50.45, 30.52, 13);
        pan(map, 56.45, 30.52, 14);
        settle();
        assertEquals(1, sent("getMap", "type").size());
        pan(map, 50.46, 30.53, 14);
        waitFor(() -> sent("getMap", "type").size() == 2);
        assertEquals("[all, normal]", sent("getMap", "type").toString());
        assertEquals(" 1,2,4,5,7,9", server.last("getMap").get("ids"));
        assertEquals("50.46", server.last("getMap").get("latitude"));
        // The six shops that answer join the six goods, making twelve markers.
        mapOf(12);
        assertEquals("Колосок", map.items.get(6).getTitle());
        assertEquals(90, map.items.get(6).getIcon().getWidth());
    }

    @Test
    public void theShopsMapShowsItsCompanysShopsAndOpensTheTappedOne() {
        hereInKiev();
        openShop(101);
        tap(R.id.btn_map);
        FMap map = mapOf(2);
        // Shop 101's company has two shops; items[1] is shop 102, and its info window opens that
        // shop's page.
        assertEquals("[Я, Ромашка, Ромашка]", markers(map).toString());
        assertEquals(102, map.items.get(1).getId());
        openInfoWindow(map, 2);
        assertEquals(102, screen(FCompanyPage.class).localId);
    }

    @Test
    public void theItemsMapShowsTheShopsThatSellIt() {
        hereInKiev();
        openGood(0, 0);
        tap(R.id.btn2);
        FMap map = mapOf(2);
        assertEquals("[Я, Хлеб белый, Хлеб белый]", markers(map).toString());
        // The good's id is sent as item_id.
        assertEquals("1", server.last("getMap").get("item_id"));
    }

    @Test
    public void theCompaniesMapShowsTheirGoodsWithPicturesAndTheGoodsListsMapTheUserAlone() {
        hereInKiev();
        openCompanies(1);
        bottomBar(R.id.btn3);
        FMap map = mapOf(2);
        assertEquals("company", server.last("getMap").get("type"));
        // The two companies' ids are sent joined by a comma, and their goods carry pictures.
        assertEquals("9,10", server.last("getMap").get("company_id"));
        assertEquals("[Я, Платье летнее, Куртка]", markers(map).toString());
        assertNotNull(map.items.get(0).getImage());
        back();
        tap(R.id.showAll);
        screen(FItemsList.class);
        bottomBar(R.id.btn3);
        map = screen(FMap.class);
        assertEquals("items", map.arguments.getString("type"));
        assertEquals("[Я]", markers(map).toString());
        // A goods list's map shows only the user and makes no request, so the count stays at one.
        assertEquals(1, sent("getMap", "type").size());
    }
}
