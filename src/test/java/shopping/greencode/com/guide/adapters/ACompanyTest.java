/*
 * Checks that ACompany and ACompanyShop load company logos in the background into their btm
 * arrays. The arrays are indexed by a company's position in the full list, not the filtered one. A
 * recycled row view must show no picture until its own logo loads.
 */
package shopping.greencode.com.guide.adapters;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;

import shopping.greencode.com.guide.Host;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.ICompany;

public class ACompanyTest extends Host {
    @Test
    public void aLogoLoadedWhileSearchingLandsInItsCompanysSlot() {
        launch();
        final ACompany companies = new ACompany(main, new ICompany[]{
                new ICompany(1).setName("Ромашка").setIcon("img/red.png"),
                new ICompany(7).setName("Борщ").setIcon("img/brown.png")});
        // With the search "б" only the second company matches, so filtered row 0 is company index
        // 1. The logo must land in btm[1], and btm[0] must stay empty.
        companies.setSearch("б");
        companies.getView(0, null, new FrameLayout(main));
        waitFor(() -> companies.btm[1] != null);
        assertNull(companies.btm[0]);
    }

    @Test
    public void aReusedRowDropsTheLastCompanysPictureUntilItsOwnLoads() {
        launch();
        FrameLayout parent = new FrameLayout(main);
        final ACompany companies = new ACompany(main, new ICompany[]{
                new ICompany(1).setName("Ромашка").setIcon("img/red.png"),
                new ICompany(7).setName("Борщ").setIcon("img/missing.png")});
        companies.getView(0, null, parent);
        waitFor(() -> companies.btm[0] != null);
        // Once the first logo is held, a fresh row 0 shows it at once. Reusing that row for
        // company 1, whose picture path does not load, must clear the old drawable.
        View row = companies.getView(0, null, parent);
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
        assertNull(((ImageView) companies.getView(1, row, parent).findViewById(R.id.image)).getDrawable());

        // The same reuse rule is checked for the shop adapter, built with the full constructor.
        final ACompanyShop shops = new ACompanyShop(main, new ICompany[]{
                new ICompany(101, "Ромашка", "img/red.png", "ул. Крещатик, 1", "Киев", 1.0),
                new ICompany(103, "Борщ", "img/missing.png", "ул. Франко, 3", "Львов", 2.0)});
        shops.getView(0, null, parent);
        waitFor(() -> shops.btm[0] != null);
        row = shops.getView(0, null, parent);
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
        assertNull(((ImageView) shops.getView(1, row, parent).findViewById(R.id.image)).getDrawable());
    }
}
