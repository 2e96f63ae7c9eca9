/*
 * Covers starring shops and goods and listing them in FFavorites, online from the server and
 * offline from the local store. It also tests FavoriteManager's storage itself: parameter JSON,
 * and adding, updating and deleting rows together with their pictures under favorite/ on external
 * storage. The end-to-end test stars through the UI and checks both tabs. It then marks every
 * network disconnected and relaunches to read the same favourites back offline.
 */
package shopping.greencode.com.guide.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import shopping.greencode.com.guide.FavoriteManager;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.ICompany;
import shopping.greencode.com.guide.items.IItems;
import shopping.greencode.com.guide.items.IParam;

public class FavoritesTest extends Screens {

    /**
     * The store writes downloaded pictures here. Tests wait on a file's length to know it is
     * written, and check deletion by existence.
     */
    File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "favorite/" + name);
    }

    /**
     * Selects the star menu item and waits until the page marks the good as favourite.
     */
    void star(final FItem item) {
        menu(R.id.star);
        waitFor(() -> item.isFavorite);
    }

    /** Stars shop 101 and goods 1 and 3 through their pages, then opens the favourites. */
    FFavorites starAndOpenFavorites() {
        // Order matters: the good is starred first, its page's btn3 opens its shop, and the shop
        // is starred only once shop.item is loaded and shop.pl no longer shows.
        FItem bread = openGood(0, 0);
        star(bread);
        tap(R.id.btn3);
        final FCompanyPage shop = screen(FCompanyPage.class);
        waitFor(() -> shop.item != null && !shop.pl.isShow());
        tap(R.id.btn_favorite);
        waitFor(() -> (int) shop.item.get("favorite") == 1);
        back();
        back();
        FItemsList list = screen(FItemsList.class);
        tapRow((AdapterView<?>) list.view.findViewById(R.id.list), 2);
        final FItem cheese = screen(FItem.class);
        waitFor(() -> cheese.pageName != null && cheese.http.isFree());
        star(cheese);
        // All three pictures must be written before moving on, because the offline part reads them
        // later.
        waitFor(() -> saved("company101.jpg").length() > 0 && saved("item_2_1.jpg").length() > 0 && saved("item_1_3.jpg").length() > 0);
        bottomBar(R.id.btn1);
        tap(R.id.btn1);
        return screen(FFavorites.class);
    }

    @Test
    public void favouritesListTheStarredShopsAndGoodsOnlineAndOfflineFromTheStore() {
        hereInKiev();
        FFavorites online = starAndOpenFavorites();
        final AdapterView<?> list = (AdapterView<?>) online.view.findViewById(R.id.list);
        // The favourites answer is held while another list is opened and left. It must still fill
        // the shops tab when it arrives.
        CountDownLatch gate = hold("getFavorites");
        tap(R.id.btn1);
        bottomBar(R.id.btn4);
        screen(FItemsList.class);
        back();
        assertEquals(online, screen(FFavorites.class));
        gate.countDown();
        waitFor(() -> list.getCount() == 1 && online.companyAdapter != null);
        assertEquals("Ромашка", text(row(list, 0), R.id.name_company));
        tapRow(list, 0);
        assertEquals(101, screen(FCompanyPage.class).localId);
        back();
        screen(FFavorites.class);
        // Back from a shop page restores the Избранное title. A second back returns the screen to
        // its first layout.
        assertEquals("Избранное", text(main.getWindow().getDecorView(), R.id.title));
        back();
        assertEquals(View.VISIBLE, online.view.findViewById(R.id.firstLayout).getVisibility());
        tap(R.id.btn2);
        waitFor(() -> online.itemAdapter != null && list.getCount() == 2);
        online.searchView.setIconified(false);
        // A query with no match shows the empty-list text. "сыр" leaves one good, which opens with
        // id 3.
        online.searchView.setQuery("пицца", false);
        waitFor(() -> texts(online.view).contains("Список пустой"));
        online.searchView.setQuery("сыр", false);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Сыр твердый", online.itemAdapter.getItem(0).name);
        tapRow(list, 0);
        assertEquals(3, screen(FItem.class).itemId);

        // Every network is marked disconnected before relaunch, so favourites can come only from
        // the local store and its saved pictures.
        controller.pause().stop().destroy();
        for (NetworkInfo network : ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        launch();
        tap(R.id.btn1);
        final FFavorites offline = screen(FFavorites.class);
        final AdapterView<?> saved = (AdapterView<?>) offline.view.findViewById(R.id.list);
        tap(R.id.btn1);
        assertEquals(1, saved.getCount());
        assertEquals("Ромашка", text(row(saved, 0), R.id.name_company));
        waitFor(() -> ((ImageView) row(saved, 0).findViewById(R.id.image)).getDrawable() != null);
        // Offline, a saved shop opens FCompany instead of the shop page, and search filters the
        // stored rows locally.
        tapRow(saved, 0);
        screen(FCompany.class);
        back();
        screen(FFavorites.class);
        offline.searchView.setQuery("пицца", false);
        assertEquals(0, saved.getCount());
        offline.searchView.setQuery("ром", false);
        assertEquals(1, saved.getCount());
        back();
        tap(R.id.btn2);
        assertEquals(2, saved.getCount());
        assertEquals("Хлеб белый", text(row(saved, 0), R.id.key));
        // The stored price 20 and discount 10 give 18 in the list. The item page shows 20.00, 10.0
        // % and 18.00, plus the stored discount time and end.
        assertEquals("18", text(row(saved, 0), R.id.price_end));
        waitFor(() -> ((ImageView) row(saved, 0).findViewById(R.id.image)).getDrawable() != null);
        tapRow(saved, 0);
        final FItem item = screen(FItem.class);
        assertEquals("Хлеб белый", text(main.getWindow().getDecorView(), R.id.title));
        assertTrue(text(item.view, R.id.price).contains("20.00"));
        assertEquals("10.0 %", text(item.view, R.id.discount_value));
        assertEquals("18.00", text(item.view, R.id.price_dis).trim());
        assertEquals("08:00 - 12:00", text(item.view, R.id.discount_time));
        assertEquals("2026-12-31", text(item.view, R.id.discount_to));
        waitFor(() -> ((ImageView) item.view.findViewById(R.id.image)).getDrawable() != null);
    }

    /**
     * Builds a good with two picture URLs on the local server and two parameter groups, the second
     * one empty.
     */
    IItems good(int id) {
        IItems item = new IItems(id).setName("Хлеб белый").setPrice(20).setDiscount(10)
                .setImages(new String[]{server.url() + "img/red.png", server.url() + "img/blue.png"}).setDateEnd("2026-12-31");
        IParam weight = new IParam("О товаре");
        weight.addParam("Вес", "500 г");
        weight.addParam("Цвет", "белый");
        return item.setParams(new IParam[]{weight, new IParam("Хранение")});
    }

    @Test
    public void parametersGoToJsonAndBackWhole() {
        IParam[] params = good(1).params;
        // The JSON round trip keeps group order, pair order and the empty group. null gives "[]",
        // and broken JSON gives null.
        IParam[] back = FavoriteManager.getParamFromJSON(FavoriteManager.getJSONFromParam(params));
        assertEquals(2, back.length);
        assertEquals("О товаре", back[0].getName());
        assertEquals(2, back[0].getCountParam());
        assertEquals("Цвет", back[0].getParam(1)[0]);
        assertEquals("белый", back[0].getParam(1)[1]);
        assertEquals(0, back[1].getCountParam());
        assertEquals("[]", FavoriteManager.getJSONFromParam(null));
        assertNull(FavoriteManager.getParamFromJSON("{broken"));
    }

    @Test
    public void theStoreAddsUpdatesByIdAndDeletesRowsWithTheirPictures() {
        launch();
        FavoriteManager store = main.getFavoriteManager();
        // Adding downloads both pictures in the background, while the row, params included, is
        // readable at once.
        store.addItems(good(7));
        waitFor(() -> saved("item_0_7.jpg").length() > 0 && saved("item_1_7.jpg").length() > 0);
        IItems kept = store.getDBTbyId(7);
        assertEquals("Хлеб белый", kept.name);
        assertEquals(10, kept.discount, 0);
        assertEquals("Вес", kept.params[0].getParam(0)[0]);

        // updateDBTbyId replaces the name, price and dist of the row with id 7.
        IItems changed = good(7).setName("Хлеб ржаной").setPrice(25);
        changed.dist = 3.5;
        store.updateDBTbyId(changed, 7);
        assertEquals("Хлеб ржаной", store.getDBTbyId(7).name);
        assertEquals(25, store.getDBTbyId(7).price, 0);
        assertEquals(3.5, store.getDBT()[0].dist, 0);

        // For a missing row, getDBTbyId gives a good whose id is null. Deleting also removes the
        // good's picture files, so getImage then lists none.
        store.deleteItems(7L);
        assertNull(store.getDBTbyId(7).id);
        assertEquals(0, store.getDBT().length);
        assertFalse(saved("item_0_7.jpg").exists());
        assertFalse(saved("item_1_7.jpg").exists());
        assertEquals(0, store.getImage().length);

        // Both downloads wait until both companies are added, as when they are starred quickly.
        final CountDownLatch added = new CountDownLatch(1);
        // The serial executor runs one task at a time, so the downloads queued by addCompany
        // cannot start until the latch opens after both adds.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                added.await();
            } catch (InterruptedException ignored) {
            }
        });
        store.addCompany(new ICompany(101, "Ромашка", server.url() + "img/red.png", "ул. Крещатик, 1", "Киев", 0.0));
        store.addCompany(new ICompany(103, "Борщ", server.url() + "img/brown.png", "ул. Франко, 3", "Львов", 0.0));
        added.countDown();
        waitFor(() -> saved("company101.jpg").length() > 0 && saved("company103.jpg").length() > 0);
        assertEquals("Ромашка", store.getDBC()[0].name);
        // Deleting one company leaves the other row in place and removes only its own picture.
        store.deleteCompany(main, 101L);
        assertEquals(1, store.getDBC().length);
        assertFalse(saved("company101.jpg").exists());
    }
}
