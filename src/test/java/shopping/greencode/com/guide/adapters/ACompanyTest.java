package shopping.greencode.com.guide.adapters;

import static org.junit.Assert.assertNull;

import android.widget.FrameLayout;

import org.junit.Test;

import shopping.greencode.com.guide.Host;
import shopping.greencode.com.guide.items.ICompany;

public class ACompanyTest extends Host {
    @Test
    public void aLogoLoadedWhileSearchingLandsInItsCompanysSlot() {
        launch();
        final ACompany companies = new ACompany(main, new ICompany[]{
                new ICompany(1).setName("Ромашка").setIcon("img/red.png"),
                new ICompany(7).setName("Борщ").setIcon("img/brown.png")});
        companies.setSearch("б");
        companies.getView(0, null, new FrameLayout(main));
        waitFor(() -> companies.btm[1] != null);
        assertNull(companies.btm[0]);
    }
}
