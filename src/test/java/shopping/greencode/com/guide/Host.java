package shopping.greencode.com.guide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stub.server.GuideServer;

/**
 * The host's part of every test: the stand-in server on this machine, MainActivity pointed at it
 * and launched under Robolectric, and waits for the work that runs off the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected GuideServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void startServer() throws Exception {
        // A process-wide singleton that Robolectric does not reset: it would keep the handler of
        // the first test's main looper.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = GuideServer.start(0);
        MainActivity.URL = server.url();
        MainActivity.URL_API = "";
    }

    /** Closes the activity too: receivers it registered must not outlive the test. */
    @After
    public void stopServer() {
        if (controller != null && !main.isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** Runs the main looper, moving the clock, until the condition holds (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Lets background work that might start run for a moment, for checks that nothing came. */
    protected void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment on screen, once it is of that class. */
    protected <T extends Fragment> T screen(final Class<T> type) {
        waitFor(() -> type.isInstance(current()) && current().getView() != null);
        return type.cast(current());
    }

    protected Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void tap(View view) {
        view.performClick();
        idle();
    }

    protected void tap(int id) {
        tap(current().getView().findViewById(id));
    }

    /** A button of the bottom bar that the open screen holds in its toolsBar. */
    protected void bottomBar(int id) {
        tap(current().getView().findViewById(R.id.toolsBar).findViewById(id));
    }

    protected void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    protected void back() {
        main.onBackPressed();
        idle();
    }

    /** Holds the server's next answer to that call (or picture path) until the latch is counted down. */
    protected CountDownLatch hold(String call) {
        CountDownLatch gate = new CountDownLatch(1);
        server.held.put(call, gate);
        return gate;
    }

    /** The values of a field in every call of that name the server received, in order. */
    protected List<String> sent(String call, String field) {
        List<String> values = new ArrayList<>();
        synchronized (server.requests) {
            for (Map<String, String> r : server.requests) if (call.equals(r.get("call"))) values.add(r.get(field));
        }
        return values;
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text shown under the view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
