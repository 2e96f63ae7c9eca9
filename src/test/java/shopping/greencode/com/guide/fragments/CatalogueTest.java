/*
 * Walks the catalogue screens through the real UI. It covers categories in a pager and a search
 * grid, companies that page in and open goods lists, a city choice that filters later requests,
 * and goods lists that sort, page, switch layout and search. Tests read server.requests through
 * sent and server.last to check what each screen asked for. Several tests hold an answer with a
 * latch, leave the screen and return, then release it, to prove that late answers still fill the
 * screen.
 */
package shopping.greencode.com.guide.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

import shopping.greencode.com.guide.R;

public class CatalogueTest extends Screens {

    @Test
    public void categoriesLoadInPagesSearchIntoAGridAndOpenTheirCompanies() {
        FCategory f = openCategories();
        assertEquals(2, f.pager.getAdapter().getCount());
        final View page = categoryPage();
        // Waiting for image53's picture ensures the page has finished loading before its texts are
        // read.
        waitFor(() -> ((ImageView) page.findViewById(R.id.image53)).getDrawable() != null);
        assertEquals("Еда", text(page, R.id.text11));
        assertEquals("Здоровье", text(page, R.id.text42));
        assertEquals(View.VISIBLE, page.findViewById(R.id.row5).getVisibility());

        // A non-empty query swaps the pager for a grid of matching categories: "к" matches four
        // and "с" two. Clearing the query brings the pager back.
        f.searchView.setQuery("к", false);
        AdapterView<?> grid = (AdapterView<?>) f.view.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, f.pager.getVisibility());
        assertEquals(4, grid.getCount());
        assertEquals("Кафе", text(row(grid, 2), R.id.key));
        f.searchView.setQuery("с", false);
        assertEquals("Спорт", text(row(grid, 0), R.id.key));
        assertEquals(2, grid.getCount());
        f.searchView.setQuery("", false);
        assertEquals(View.VISIBLE, f.pager.getVisibility());

        // item12 opens the companies of category 2. After searching "кино", the first grid row
        // opens category 14, so both paths pass the category id on.
        tap(page.findViewById(R.id.item12));
        FCompany companies = screen(FCompany.class);
        assertEquals(2, companies.currentCategory_id);

        back();
        screen(FCategory.class).searchView.setQuery("кино", false);
        tapRow(grid, 0);
        assertEquals(14, screen(FCompany.class).currentCategory_id);

        menu(R.id.settings);
        screen(FSelectCity.class);
    }

    @Test
    @Config(qualifiers = "+h180dp")
    public void companiesShowLogosPageInAndOpenTheirGoods() {
        final FCompany c = openCompanies(0);
        final AbsListView grid = (AbsListView) c.view.findViewById(R.id.list);
        waitFor(() -> ((ImageView) row(grid, 0).findViewById(R.id.image)).getDrawable() != null);
        row(grid, 5);
        waitFor(() -> grid.getCount() == 8);
        // Reaching row 5 scrolled the short grid so that row 3 is the first one visible.
        assertEquals(3, grid.getFirstVisiblePosition());
        row(grid, 7);
        waitFor(() -> sent("getCompanies", "offset").size() == 3 && c.http.isFree());
        assertEquals("[0, 6, 8]", sent("getCompanies", "offset").toString());
        assertEquals("Морс", text(row(grid, 7), R.id.name_company));

        // The search filters the eight loaded companies down to two. Back first closes the search
        // view and restores all eight, rather than leaving the screen.
        c.searchView.setIconified(false);
        c.searchView.setQuery("б", false);
        assertEquals(2, grid.getCount());
        assertEquals("Борщ", text(row(grid, 1), R.id.name_company));
        back();
        assertTrue(c.searchView.isIconified());
        assertEquals(8, grid.getCount());

        // A tap opens goods for that single company, passed as companiesStr "2".
        tapRow(grid, 1);
        FItemsList goods = screen(FItemsList.class);
        assertEquals("2", goods.companiesStr);
        back();

        // The action mode has no public getter, so it is read by reflection. Its OK with rows 0
        // and 2 checked gives eight slots holding the checked companies' ids and 0 elsewhere.
        grid.setItemChecked(0, true);
        grid.setItemChecked(2, true);
        ((ActionMode) ReflectionHelpers.getField(grid, "mChoiceActionMode"))
                .getMenu().performIdentifierAction(R.id.item_ok, 0);
        idle();
        assertEquals("1,0,3,0,0,0,0,0", screen(FItemsList.class).companiesStr);
        back();

        // showAll passes the ids of all eight loaded companies.
        tap(R.id.showAll);
        assertEquals("1,2,3,4,5,6,7,8", screen(FItemsList.class).companiesStr);
        back();

        tap(R.id.btn3);
        screen(FMap.class);
    }

    @Test
    public void aLogoStoppedByLeavingTheCompaniesLetsTheNextOnesLoad() {
        // The first logo is held while the screen is left and returned to. After release, logos of
        // rows 1 and 5 must still load, so a stopped load must not block the ones queued behind
        // it.
        CountDownLatch gate = hold("img/red.png");
        final FCompany c = openCompanies(0);
        tapRow((AdapterView<?>) c.view.findViewById(R.id.list), 1);
        screen(FItemsList.class);
        back();
        gate.countDown();
        final AbsListView grid = (AbsListView) c.view.findViewById(R.id.list);
        waitFor(() -> ((ImageView) row(grid, 1).findViewById(R.id.image)).getDrawable() != null
                && ((ImageView) row(grid, 5).findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void unreadableCategoriesAreAnErrorAndTheCityChoiceWaitsForItsList() {
        // A category list the app cannot read gives the "Ошибка" toast and leaves
        // isLoadMainCategory false.
        server.fixed.put("getMainCategory", "[{\"id\": 1, \"name\": \"Еда\"}]");
        launch();
        tap(R.id.btn2);
        FCategory f = screen(FCategory.class);
        waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(f.isLoadMainCategory);

        // With the city list answering "error", the wait on http.isFree ensures the failed request
        // has finished. Enter then keeps the city screen and stores no city list.
        server.fixed.put("getCity", "error");
        menu(R.id.settings);
        final FSelectCity cities = screen(FSelectCity.class);
        waitFor(() -> sent("getCity", "call").size() == 1 && cities.http.isFree());
        ((EditText) cities.view.findViewById(R.id.text)).setText("л");
        menu(R.id.enter);
        assertEquals(cities, current());
        assertEquals("", main.loadText("settings_cities_arr"));
    }

    @Test
    public void listsLeftLoadingLoadOnReturnAndAGoodsListThatDoesNotParseIsAnError() {
        openCategories();
        // The companies answer is held across leaving and returning, to check that the list still
        // fills when it arrives.
        CountDownLatch gate = hold("getCompanies");
        tap(categoryPage().findViewById(R.id.item11));
        final FCompany c = screen(FCompany.class);
        awayAndBack(c);
        gate.countDown();
        waitFor(() -> c.aCompany != null && c.http.isFree());

        // A goods answer the app cannot read leaves adapter null with the error toast. The
        // hold-and-return check then repeats for getItems and ends with six goods.
        server.fixed.put("getItems", "[{\"id\": 1}]");
        tap(R.id.showAll);
        final FItemsList broken = screen(FItemsList.class);
        waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(broken.adapter);
        back();

        server.fixed.remove("getItems");
        gate = hold("getItems");
        screen(FCompany.class);
        tap(R.id.showAll);
        final FItemsList goods = screen(FItemsList.class);
        awayAndBack(goods);
        gate.countDown();
        waitFor(() -> goods.adapter != null && goods.adapter.getCount() == 6);
    }

    @Test
    public void aCityChoiceIsSavedAndSentAsFromByLaterLists() {
        // Four cities are listed with the fourth checked at first. The filter "л" leaves one row,
        // and the delete button clears the filter.
        FCompany c = openCompanies(0);
        menu(R.id.settings);
        final FSelectCity f = screen(FSelectCity.class);
        waitFor(() -> f.adapter != null);
        final AdapterView<?> list = (AdapterView<?>) f.view.findViewById(R.id.list);
        assertEquals(4, list.getCount());
        assertTrue(((CheckBox) row(list, 3).findViewById(R.id.checkBox)).isChecked());
        ((EditText) f.view.findViewById(R.id.text)).setText("л");
        assertEquals(1, list.getCount());
        assertEquals("Львов", text(row(list, 0), R.id.text));
        tap(f.view.findViewById(R.id.delete));
        assertEquals(4, list.getCount());

        // The three taps leave row 2 checked and row 3 unchecked. After enter, the same companies
        // screen reloads with from "1,2".
        tapRow(list, 0);
        tapRow(list, 1);
        tapRow(list, 2);
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.checkBox)).isChecked());
        assertTrue(!((CheckBox) row(list, 3).findViewById(R.id.checkBox)).isChecked());
        menu(R.id.enter);
        assertEquals(c, screen(FCompany.class));
        waitFor(() -> "1,2".equals(server.last("getCompanies").get("from")) && c.aCompany != null && c.aCompany.fullList);
        assertEquals(6, c.aCompany.getCount());

        tap(R.id.showAll);
        final FItemsList goods = screen(FItemsList.class);
        waitFor(() -> goods.adapter != null);
        assertEquals("1,2", server.last("getItems").get("from"));
        // Goods 104 and 108 must not appear under this city choice; the good's name is the failure
        // message.
        for (int i = 0; i < goods.adapter.getCount(); i++)
            assertTrue(goods.adapter.getItem(i).name, goods.adapter.getItem(i).localId != 104 && goods.adapter.getItem(i).localId != 108);
    }

    /**
     * Joins the first count names with ", " between them, for one-line order checks.
     */
    String firstNames(FItemsList f, int count) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) names.append(f.adapter.getItem(i).name).append(i < count - 1 ? ", " : "");
        return names.toString();
    }

    /**
     * Opens the sort menu and selects the item whose id is the sort code, then waits for the
     * reloaded list.
     */
    void sortBy(final FItemsList f, int code) {
        tap(R.id.sort_btn);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(code));
        waitFor(() -> f.adapter != null && f.adapter.getCount() > 2);
    }

    @Test
    public void goodsListsSortSwitchSearchPageAndOpenAGood() {
        hereInKiev();
        openCategories();
        tap(R.id.btn4);
        final FItemsList f = screen(FItemsList.class);
        waitFor(() -> f.adapter != null);
        // The default sort label is Рейтинг. Codes 0, 1, 3 and 4 each reorder the goods, and code
        // 4 relabels the sort as Новые.
        assertEquals("Рейтинг", text(f.view, R.id.sort_label));
        assertEquals("Смартфон, Платье летнее, Пирог вишневый", firstNames(f, 3));
        sortBy(f, 0);
        assertEquals("Пирожок с капустой, Булка с маком, Батон", firstNames(f, 3));
        sortBy(f, 1);
        assertEquals("Смартфон, Куртка, Платье летнее", firstNames(f, 3));
        sortBy(f, 3);
        assertEquals("Хлеб белый, Молоко, Булка с маком", firstNames(f, 3));
        sortBy(f, 4);
        assertEquals("Смартфон, Платье летнее, Пирожок с капустой", firstNames(f, 3));
        assertEquals("Новые", text(f.view, R.id.sort_label));

        final AdapterView<?> list = (AdapterView<?>) f.view.findViewById(R.id.list);
        // Each of the five loads so far started at offset 0. Scrolling to row 5 asks for offset 6,
        // growing the list to twelve.
        row(list, 5);
        waitFor(() -> f.adapter.getCount() == 12);
        assertEquals("[0, 0, 0, 0, 0, 6]", sent("getItems", "offset").subList(0, 6).toString());

        // list_btn swaps the vertical list for the grid.
        tap(R.id.list_btn);
        AdapterView<?> grid = (AdapterView<?>) f.view.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        f.searchView.setIconified(false);
        f.searchView.setQuery("пирог", false);
        waitFor(() -> f.adapter != null && f.adapter.getCount() == 1);
        // settle checks that no late answer for the unfiltered list overwrites the single search
        // result.
        settle();
        assertEquals(1, f.adapter.getCount());
        assertEquals("Пирог вишневый", f.adapter.getItem(0).name);
        // The grid row opens the good with server id 5 and local id 103.
        tapRow(grid, 0);
        FItem item = screen(FItem.class);
        assertEquals(5, item.itemId);
        assertEquals(103, item.localId);

        // After reopening goods through categories and a company, the chosen sort (sent as "4")
        // and the grid layout must still be in effect.
        back();
        back();
        tap(R.id.btn1);
        tap(R.id.btn2);
        FCategory categories = screen(FCategory.class);
        final View page = categoryPage();
        waitFor(() -> page.findViewById(R.id.item11).isShown());
        tap(page.findViewById(R.id.item11));
        FCompany c = screen(FCompany.class);
        waitFor(() -> c.aCompany != null && c.http.isFree());
        tap(R.id.showAll);
        final FItemsList kept = screen(FItemsList.class);
        assertEquals("Новые", text(kept.view, R.id.sort_label));
        assertEquals("4", server.last("getItems").get("sort"));
        assertEquals(View.VISIBLE, kept.view.findViewById(R.id.grid).getVisibility());
    }
}
