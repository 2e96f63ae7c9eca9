/*
 * Launches MainActivity without any server setup and checks the four main-menu button captions and
 * that the support action bar starts hidden.
 */
package shopping.greencode.com.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainMenuOpensWithTheActionBarHidden() {
        // setup() takes the activity through create, start, resume and visible, so the menu views
        // exist before they are looked up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Избранное", ((TextView) main.findViewById(R.id.btn1)).getText().toString());
        assertEquals("Категории", ((TextView) main.findViewById(R.id.btn2)).getText().toString());
        assertEquals("Скидки рядом", ((TextView) main.findViewById(R.id.btn3)).getText().toString());
        assertEquals("Настройки", ((TextView) main.findViewById(R.id.btn4)).getText().toString());
        assertFalse(main.getSupportActionBar().isShowing());
    }
}
