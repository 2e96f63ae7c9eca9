/*
 * Robolectric tests that walk through the good's page, the shop page, a shop's contacts and the
 * discount search by tapping as a user would, then check what each screen shows and what it sent
 * to the test server. Each test starts from a Screens helper such as openGood or openShop, which
 * launches the activity and walks to the screen. It then waits with waitFor for background loads
 * before asserting. Requests are read back through server.last and sent. hold returns a latch that
 * keeps a named request pending until counted down, and server.fixed is used to give a request an
 * unusable reply.
 */
package shopping.greencode.com.guide.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import shopping.greencode.com.guide.R;

public class ItemTest extends Screens {

    /**
     * Gives the resource id Robolectric recorded when the drawable was created, so an icon swap
     * can be compared directly with R.drawable constants.
     */
    int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void theItemPageShowsTheGoodTogglesItsStarAndLeadsOn() {
        // Sets the last known fix before launch, so the distances the screens show are measured
        // from the point where the seed's first shop stands.
        hereInKiev();
        final FItem item = openGood(0, 0);
        View v = item.view;
        // The title is looked up across the whole activity window rather than in v, since it does
        // not have to sit inside the fragment's own view.
        assertEquals("Хлеб белый", text(main.getWindow().getDecorView(), R.id.title));
        // Only the leading digits are checked, so padding and anything written after the amount do
        // not affect the result.
        assertTrue(text(v, R.id.price).trim().startsWith("20"));
        assertEquals("10.0 %", text(v, R.id.discount_value));
        assertEquals(View.VISIBLE, v.findViewById(R.id.dis_panel).getVisibility());
        assertEquals("08:00 - 12:00", text(v, R.id.discount_time));
        assertEquals("2026-12-31", text(v, R.id.discount_to));
        LinearLayout params = (LinearLayout) v.findViewById(R.id.params);
        // Five children: a heading line first, then parameter rows with key and value views; only
        // the first of these rows is checked.
        assertEquals(5, params.getChildCount());
        assertEquals("О товаре Хлеб белый", ((TextView) params.getChildAt(0)).getText().toString());
        assertEquals("Вес", text(params.getChildAt(1), R.id.key));
        assertEquals("500 г", text(params.getChildAt(1), R.id.value));
        // Pictures arrive in the background, so the second slot is awaited; the third slot stays
        // empty while the strip itself stays visible.
        waitFor(() -> ((ImageView) item.view.findViewById(R.id.image2)).getDrawable() != null);
        assertNull(((ImageView) v.findViewById(R.id.image3)).getDrawable());
        assertEquals(View.VISIBLE, v.findViewById(R.id.images_panel).getVisibility());

        // Tapping the first picture opens the full-size image screen; back must return to the same
        // good page, which screen() checks.
        tap(R.id.image1);
        FImage image = screen(FImage.class);
        assertNotNull(((ImageView) image.view.findViewById(R.id.image)).getDrawable());
        back();
        screen(FItem.class);

        // Each star tap sends setFavorite with flag 1 to add or 0 to remove, and type 1 for a good
        // (a shop sends 0 below). The menu icon switches between ic_star2 and ic_star.
        menu(R.id.star);
        waitFor(() -> item.isFavorite);
        assertEquals("1", server.last("setFavorite").get("flag"));
        assertEquals("1", server.last("setFavorite").get("type"));
        assertEquals(R.drawable.ic_star2, resourceOf(item.menu.findItem(R.id.star).getIcon()));
        menu(R.id.star);
        waitFor(() -> !item.isFavorite);
        assertEquals("0", server.last("setFavorite").get("flag"));
        assertEquals(R.drawable.ic_star, resourceOf(item.menu.findItem(R.id.star).getIcon()));

        // The three buttons lead to the shop's contacts (a string localId, hence the parse), to a
        // map of type item, and to shop 101's page.
        tap(R.id.btn1);
        assertEquals(101, Long.parseLong(screen(FContact.class).localId));
        back();
        tap(R.id.btn2);
        assertEquals("item", screen(FMap.class).arguments.getString("type"));
        back();
        tap(R.id.btn3);
        assertEquals(101, screen(FCompanyPage.class).localId);
    }

    @Test
    public void aGoodWithoutDiscountHidesThePanelAndOnePictureHidesTheStrip() {
        // Second good of the first company: it has no discount and a single picture.
        FItem item = openGood(0, 1);
        assertEquals("Молоко", item.pageName);
        assertEquals(View.GONE, item.view.findViewById(R.id.dis_panel).getVisibility());
        assertEquals(View.GONE, item.view.findViewById(R.id.dis_panel_end).getVisibility());
        assertEquals(View.GONE, item.view.findViewById(R.id.images_panel).getVisibility());
    }

    @Test
    public void theDiscountPanelShowsTheSavingAndHidesTheTimesItLacks() {
        FItem item = openGood(0, 2);
        assertEquals("Сыр твердый", item.pageName);
        // The saving and the reduced price are shown with two decimals; this good has no time
        // window, so the time row is hidden while the end date still shows.
        assertEquals("30.00", text(item.view, R.id.discount).trim());
        assertEquals("120.00", text(item.view, R.id.price_dis).trim());
        assertEquals(View.GONE, item.view.findViewById(R.id.dis_panel_time).getVisibility());
        assertEquals("2026-12-25", text(item.view, R.id.discount_to));
    }

    @Test
    public void theShopPageShowsTheShopItsStripsItsStarAndItsButtons() {
        hereInKiev();
        // Shop 101 sits at the Kiev fix, which is why its distance reads 0 км.
        final FCompanyPage shop = openShop(101);
        View v = shop.view;
        assertEquals("Ромашка", text(v, R.id.key));
        assertEquals("Киев", text(v, R.id.city));
        assertEquals("ул. Крещатик, 1", text(v, R.id.address));
        assertEquals("0 км", text(v, R.id.length));
        final AdapterView<?> discounted = (AdapterView<?>) v.findViewById(R.id.discountList);
        final AdapterView<?> newest = (AdapterView<?>) v.findViewById(R.id.lastProductList);
        assertEquals(1, discounted.getCount());
        assertEquals(2, newest.getCount());
        // Waits for the header picture and for both rows of the newest strip to be laid out, then
        // for the second row's picture to replace the img_null placeholder.
        waitFor(() -> ((ImageView) shop.view.findViewById(R.id.image1)).getDrawable() != null && newest.getChildCount() == 2);
        waitFor(() -> resourceOf(((ImageView) newest.getChildAt(1).findViewById(R.id.image)).getDrawable()) != R.mipmap.img_null);
        assertEquals("Молоко", text(newest.getChildAt(0), R.id.textName));
        // The scroll container two levels above row1 must start at the top.
        assertEquals(0, ((View) v.findViewById(R.id.row1).getParent().getParent()).getScrollY());

        // The shop star sends type 0 and the shop's item_id, and the page keeps the current state
        // in shop.item's favorite field as 1 or 0.
        tap(R.id.btn_favorite);
        waitFor(() -> (int) shop.item.get("favorite") == 1);
        assertEquals("0", server.last("setFavorite").get("type"));
        assertEquals("101", server.last("setFavorite").get("item_id"));
        assertEquals(R.drawable.ic_star2, resourceOf(((ImageView) v.findViewById(R.id.btn_favorite)).getDrawable()));
        tap(R.id.btn_favorite);
        waitFor(() -> (int) shop.item.get("favorite") == 0);
        assertEquals("0", server.last("setFavorite").get("flag"));

        // Clicking the first row of the newest strip opens that good, itemId 2.
        newest.performItemClick(newest.getChildAt(0), 0, newest.getItemIdAtPosition(0));
        idle();
        assertEquals(2, screen(FItem.class).itemId);
        back();
        tap(R.id.btn_contact);
        screen(FContact.class);
        back();
        tap(R.id.btn_map);
        assertEquals("shop", screen(FMap.class).arguments.getString("type"));
        back();
        // The two "all" buttons open the shop's goods list with sort 0 and sort 4.
        tap(R.id.btn_all1);
        FItemsList byPrice = screen(FItemsList.class);
        assertEquals(0, byPrice.sort);
        assertEquals(101, byPrice.local_id);
        back();
        tap(R.id.btn_all2);
        assertEquals(4, screen(FItemsList.class).sort);
    }

    @Test
    public void aShopWithoutDiscountsHidesThatStrip() {
        // Shop 105 has no discounted goods, so only the newest strip stays.
        FCompanyPage shop = openShop(105);
        assertEquals(View.GONE, shop.view.findViewById(R.id.row1).getVisibility());
        assertEquals(View.VISIBLE, shop.view.findViewById(R.id.row2).getVisibility());
    }

    /**
     * Opens the shop, then its contacts, and waits until the progress indicator pl is hidden so
     * the list is filled.
     */
    FContact openContacts(long localId) {
        openShop(localId);
        tap(R.id.btn_contact);
        final FContact f = screen(FContact.class);
        waitFor(() -> !f.pl.isShow());
        return f;
    }

    @Test
    public void contactsCallPhonesAndCopyValues() {
        // Shop 101 has two contacts, a phone then a mail; only the phone row offers a call button.
        FContact f = openContacts(101);
        final AdapterView<?> list = (AdapterView<?>) f.view.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        View phone = row(list, 0), mail = row(list, 1);
        assertEquals("+380441110101", text(phone, R.id.number));
        assertEquals(View.VISIBLE, phone.findViewById(R.id.call).getVisibility());
        assertEquals(View.GONE, mail.findViewById(R.id.call).getVisibility());

        tap(phone.findViewById(R.id.call));
        // The call button starts an ACTION_CALL activity with a tel: URI built from the number.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+380441110101", call.getDataString());

        tap(mail.findViewById(R.id.copy));
        // The copy button puts the row's value on the system clipboard as the first item of the
        // primary clip.
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("romashka@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aShopWithoutContactsSaysTheListIsEmpty() {
        // Shop 104 has no contacts, so the empty-list text shows instead.
        FContact f = openContacts(104);
        assertTrue(texts(f.view).contains("Список пустой"));
    }

    @Test
    public void discountSearchFiltersByWordClearsAndOpensTheGood() {
        hereInKiev();
        // The third bottom button opens the discount search, which lists six goods with no search
        // word.
        launch();
        tap(R.id.btn3);
        final FDiscount f = screen(FDiscount.class);
        waitFor(() -> f.adapter != null);
        assertEquals(6, f.adapter.getCount());
        assertEquals("Хлеб белый", f.adapter.getItem(0).name);
        assertEquals("Пирог вишневый", f.adapter.getItem(1).name);

        ((EditText) f.view.findViewById(R.id.search)).setText("пир");
        // Each text change sends getDiscount with the word; "пир" narrows the list to two goods.
        waitFor(() -> f.adapter.getCount() == 2);
        assertEquals("пир", server.last("getDiscount").get("word"));
        assertEquals("Пирожок с капустой", f.adapter.getItem(1).name);
        ((EditText) f.view.findViewById(R.id.search)).setText("зонт");
        // A word with no match shows the empty-list text, yet the search field must stay on screen
        // so the user can change it.
        waitFor(() -> texts(f.view).contains("Список пустой"));
        assertTrue(f.view.findViewById(R.id.search).getGlobalVisibleRect(new Rect()));
        // The delete button clears the word: the next request carries no word and all six goods
        // return.
        tap(R.id.delete);
        waitFor(() -> f.adapter.getCount() == 6);
        assertFalse(texts(f.view).contains("Список пустой"));
        assertNull(server.last("getDiscount").get("word"));

        AdapterView<?> list = (AdapterView<?>) f.view.findViewById(R.id.list);
        // The second row is the cherry pie, itemId 5 in shop 103.
        tapRow(list, 1);
        FItem item = screen(FItem.class);
        assertEquals(5, item.itemId);
        assertEquals(103, item.localId);
    }

    @Test
    public void discountsLeftLoadingLoadOnReturnAndThoseThatDoNotParseAreAnEmptyList() {
        launch();
        // Holds the first getDiscount, leaves and returns while it is pending, then releases it;
        // the list must still fill with six goods.
        CountDownLatch gate = hold("getDiscount");
        tap(R.id.btn3);
        final FDiscount f = screen(FDiscount.class);
        awayAndBack(f);
        gate.countDown();
        waitFor(() -> f.adapter != null && f.adapter.getCount() == 6);

        // A reply whose rows lack the expected fields is treated as an error: a toast appears and
        // the empty-list text shows, while the adapter keeps its earlier six rows.
        server.fixed.put("getDiscount", "[{\"id\": 1}]");
        // The first change after coming back is skipped, as FDiscount means it to be.
        ((EditText) f.view.findViewById(R.id.search)).setText("пи");
        ((EditText) f.view.findViewById(R.id.search)).setText("пир");
        waitFor(() -> texts(f.view).contains("Список пустой"));
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        assertEquals(6, f.adapter.getCount());
    }

    @Test
    public void pagesLeftLoadingLoadOnReturnAndAShopThatFailedTakesNoStar() {
        final FCompany c = openCompanies(0);
        // Lets the companies screen finish its own requests before getItem is held.
        waitFor(() -> c.http.isFree());
        CountDownLatch gate = hold("getItem");
        tap(R.id.showAll);
        final FItemsList goods = screen(FItemsList.class);
        waitFor(() -> goods.adapter != null);
        tapRow((AdapterView<?>) goods.view.findViewById(R.id.list), 0);
        final FItem item = screen(FItem.class);
        // The details request is on its way, not still queued behind the list's pictures.
        waitFor(() -> !server.held.containsKey("getItem"));
        // Leaves for the contacts and returns while the details are still held; the same FItem
        // instance must come back.
        tap(R.id.btn1);
        screen(FContact.class);
        back();
        assertEquals(item, screen(FItem.class));
        gate.countDown();
        waitFor(() -> item.pageName != null);
        // By the end, exactly two getItem requests carry an item_id.
        assertEquals(2, sent("getItem", "item_id").size());

        // The same check for the shop page: held, left and returned to, then released, it must
        // show the shop's name.
        gate = hold("getCompanyPage");
        tap(R.id.btn3);
        final FCompanyPage shop = screen(FCompanyPage.class);
        awayAndBack(shop);
        gate.countDown();
        waitFor(() -> shop.item != null && !shop.pl.isShow());
        assertEquals("Пирожок", text(shop.view, R.id.key));

        back();
        // Once getCompanyPage fails, the star on that page must send nothing; settle lets any
        // pending work run before the check.
        server.fixed.put("getCompanyPage", "error");
        tap(R.id.btn3);
        final FCompanyPage failed = screen(FCompanyPage.class);
        waitFor(() -> failed.http.isFree());
        tap(R.id.btn_favorite);
        settle();
        assertTrue(sent("setFavorite", "flag").isEmpty());
    }
}
