package shopping.greencode.com.guide.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import shopping.greencode.com.guide.Host;
import shopping.greencode.com.guide.R;

/** Ways through the screens that several tests take, as a user taps them. */
public abstract class Screens extends Host {

    /** The row view the adapter view shows for a position, scrolled to when needed. */
    View row(final AdapterView<?> list, final int position) {
        list.setSelection(position);
        waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    FCategory openCategories() {
        launch();
        tap(R.id.btn2);
        final FCategory f = screen(FCategory.class);
        waitFor(() -> f.isLoadMainCategory);
        return f;
    }

    /** The categories pager's first page. */
    View categoryPage() {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
    }

    /** Leaves the screen for the favourites by the bottom bar, then comes back to it. */
    void awayAndBack(Fragment screen) {
        bottomBar(R.id.btn2);
        screen(FFavorites.class);
        back();
        assertEquals(screen, screen(screen.getClass()));
    }

    FCompany openCompanies(int categoryPosition) {
        FCategory f = openCategories();
        f.searchView.setQuery("", false);
        final View page = categoryPage();
        tap(page.findViewById(new int[]{R.id.item11, R.id.item12}[categoryPosition]));
        final FCompany c = screen(FCompany.class);
        waitFor(() -> c.aCompany != null && ((AdapterView<?>) c.view.findViewById(R.id.list)).getChildCount() > 0);
        return c;
    }

    /** The last known fix: the centre of Kiev, where the seed's first shop stands. */
    void hereInKiev() {
        Location here = new Location("network");
        here.setLatitude(50.4501);
        here.setLongitude(30.5234);
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation("network", here);
    }

    /** Categories, then a company's row, then a good's row in its list. */
    FItem openGood(int company, final int good) {
        FCompany c = openCompanies(0);
        tapRow((AdapterView<?>) c.view.findViewById(R.id.list), company);
        final FItemsList list = screen(FItemsList.class);
        waitFor(() -> list.adapter != null && list.adapter.getCount() > good);
        tapRow((AdapterView<?>) list.view.findViewById(R.id.list), good);
        final FItem item = screen(FItem.class);
        waitFor(() -> item.pageName != null && item.http.isFree());
        return item;
    }

    /** A shop page, opened as the other screens open it. */
    FCompanyPage openShop(final long localId) {
        openCategories();
        Bundle bnd = new Bundle();
        bnd.putLong("local_id", localId);
        FCompanyPage page = new FCompanyPage();
        page.setArguments(bnd);
        main.getFragManager().setFragment(page, true);
        final FCompanyPage shop = screen(FCompanyPage.class);
        waitFor(() -> shop.item != null && !shop.pl.isShow());
        return shop;
    }

}
