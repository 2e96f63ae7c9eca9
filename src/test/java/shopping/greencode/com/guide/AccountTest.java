/*
 * Drives the account flow end to end against the local server. It covers sending the push token
 * with the phone's identifier, receiving a user id and reusing it, and logging in and out through
 * AuthorizeClass. It also checks that this state is kept across relaunches. Each test launches
 * MainActivity through Host; where a token is needed, the registration service is run by hand
 * after launch, because Robolectric only records started services.
 */
package shopping.greencode.com.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import shopping.greencode.com.guide.push.RegistrationIntentService;

public class AccountTest extends Host {

    /** The host's part: the service Push started runs, as the phone would run it. */
    void runRegistration() {
        // launch() must come first. getNextStartedService gives null when nothing was started, and
        // the next line would then fail.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
    }

    @Test
    public void thePushTokenReachesTheServerAndTheUserIdItAnswersIsUsedAndKept() {
        // The permission and device id let the app read an identifier to send as imei; the check
        // below expects exactly this value.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        launch();
        runRegistration();
        // The user id 3 comes from the answer to setToken. The first setToken carries no user_id
        // because none is known yet.
        waitFor(() -> main.getAuthorizeClass().getUserId() == 3);
        String token = server.last("setToken").get("token");
        assertEquals(32, token.length());
        assertEquals("356938035643809", server.last("setToken").get("imei"));
        assertFalse(server.last("setToken").containsKey("user_id"));

        tap(main.findViewById(R.id.btn1));
        tap(main.findViewById(R.id.btn1));
        waitFor(() -> server.last("getFavorites") != null);
        // A later request carrying user_id 3 shows that the answered id is used by other calls.
        assertEquals("3", server.last("getFavorites").get("user_id"));

        // Destroying and relaunching proves the id was stored, not just held in memory.
        controller.pause().stop().destroy();
        launch();
        assertEquals(3, main.getAuthorizeClass().getUserId());
        runRegistration();
        // sent collects user_id from every setToken, including the first one's null, so a size of
        // 2 means the second call has arrived.
        waitFor(() -> sent("setToken", "user_id").size() == 2);
        assertEquals("3", server.last("setToken").get("user_id"));
        assertEquals(token, server.last("setToken").get("token"));
        assertEquals(3, main.getAuthorizeClass().getUserId());
    }

    @Test
    public void loginIsCheckedByTheServerKeptAcrossLaunchesAndLogoutIsHeard() {
        launch();
        final List<Boolean> heard = new ArrayList<>();
        AuthorizeClass account = main.getAuthorizeClass();
        account.setOnAuthorization(heard::add);
        // A rejected login reports false to the listener, shows the toast and leaves user_settings
        // empty.
        account.Authorize("anna", "wrong");
        waitFor(() -> heard.size() == 1);
        assertFalse(heard.get(0));
        assertFalse(account.isLogin());
        assertEquals("Неверный логин и пароль!", ShadowToast.getTextOfLatestToast());
        assertEquals("", main.loadText("user_settings"));

        account.Authorize("anna", "qwerty");
        waitFor(() -> heard.size() == 2);
        assertTrue(heard.get(1));
        assertEquals("qwerty", server.last("authorize").get("password"));

        // The login survives a relaunch. LogOut goes through the authorize call with key "logout"
        // and reports false, and a further relaunch shows that the logged-out state was stored.
        controller.pause().stop().destroy();
        launch();
        account = main.getAuthorizeClass();
        assertTrue(account.isLogin());
        final List<Boolean> loggedOut = new ArrayList<>();
        account.LogOut(loggedOut::add);
        waitFor(() -> loggedOut.size() == 1);
        assertFalse(loggedOut.get(0));
        assertFalse(account.isLogin());
        assertEquals("logout", server.last("authorize").get("key"));
        controller.pause().stop().destroy();
        launch();
        assertFalse(main.getAuthorizeClass().isLogin());
    }

    @Test
    public void anUnreadableAnswerLeavesTheListenerUnheard() {
        launch();
        final List<Boolean> heard = new ArrayList<>();
        main.getAuthorizeClass().setOnAuthorization(heard::add);
        main.getAuthorizeClass().Authorize("", "");
        waitFor(() -> server.last("authorize") != null);
        // settle gives any late callback half a second to arrive before the emptiness check. No
        // setToken may follow a failed answer.
        settle();
        assertTrue(heard.isEmpty());
        assertEquals("Ошибка сервера.", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("setToken"));
    }
}
