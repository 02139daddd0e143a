/*
 * Exercises sign-in against ShopServer. It covers the CheckLoginActivity gate that
 * WinnerListActivity launches as, the QR login screen MyLoginActivity with its polling, refresh
 * and failure page, and service tokens for needLogin requests. The login and passport hosts are
 * pointed at the server before each test and cleared after, because some tests move login.url.
 * Activity lifecycles are driven by hand through ActivityController, so the gate sees the login
 * screen's outcome at the lifecycle step where it would arrive on a device.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.mitv.api.miui.net.ExtendedAuthToken;
import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GiftCountRequest;
import com.xiaomi.mitv.shop2.util.AccountUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

/** QR login, the account and its service token, and the login gate of the lottery screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ShopTestBase {

    @Before
    public void pointSignInHosts() {
        // Set for every test, not only in signIn, because MyLoginActivity reaches these hosts even
        // when a test never signs in.
        System.setProperty("login.url", server.getBaseUrl());
        System.setProperty("passport.url", server.getBaseUrl());
    }

    @After
    public void restoreSignInHosts() {
        // Cleared after each test, so a test that moved login.url to a failing path leaves nothing
        // behind.
        System.clearProperty("login.url");
        System.clearProperty("passport.url");
    }

    /**
     * The waiting screen is stopped under the login screen and started again when it finishes,
     * before the login screen is destroyed (and its callback fires), as Android orders them.
     */
    @Test
    public void gateOpensQrLoginAndCallerSeesAccount() throws Exception {
        // Requests the server answered before this point are left out of the count below.
        int from = server.served.size();
        ActivityController<CheckLoginActivity> gateController = launch(new Intent(
                RuntimeEnvironment.getApplication(), WinnerListActivity.class));
        CheckLoginActivity gate = gateController.get();
        // With no account, the gate starts the login screen. The recorded intent is then used to
        // build that screen.
        Intent login = shadowOf(gate).getNextStartedActivity();
        assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());

        ActivityController<MyLoginActivity> controller =
                Robolectric.buildActivity(MyLoginActivity.class, login).setup();
        // The gate is paused and stopped only after the login screen is set up, as when the login
        // screen covers it.
        gateController.pause().stop();
        MyLoginActivity activity = controller.get();
        assertTrue(waitFor(() -> activity.findViewById(R.id.qr_view) != null));
        // The first poll comes 5 s after the QR code; the stand-in confirms the account then.
        for (int i = 0; i < 4 && !activity.isFinishing(); i++) {
            waitFor(activity::isFinishing);
        }
        assertTrue(activity.isFinishing());
        controller.pause();
        gateController.restart().resume();
        controller.stop().destroy();

        // The login carries on once: one request of the winner list.
        java.util.function.LongSupplier lists = () -> server.served.subList(from, server.served.size())
                .stream().filter("/mione/order"::equals).count();
        assertTrue(waitFor(() -> lists.getAsLong() > 0));
        // The half-second pause gives a duplicate request time to arrive before the count is
        // checked for exactly one.
        Thread.sleep(500);
        assertEquals(server.served.toString(), 1, lists.getAsLong());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertEquals("10001", gate.mUid);
        assertEquals("10001", new MiTVAccount(gate).getName());
        // The uid is also persisted through AccountUtil, not only held in memory.
        String[] stored = AccountUtil.getUidAndPassToken(RuntimeEnvironment.getApplication());
        assertEquals("10001", stored[0]);
    }

    @Test
    public void screenLoginThroughApplicationContextOpensQrLogin() throws Exception {
        // CFPayActivity starts its login through the application context, so the intent is
        // recorded on the application's shadow, not the activity's.
        launch(new Intent(RuntimeEnvironment.getApplication(), CFPayActivity.class));
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void failedLoginUrlShowsFailurePage() throws Exception {
        // A path the server does not serve, so loading the QR login fails and the failure page is
        // shown.
        System.setProperty("login.url", server.getBaseUrl() + "/down");
        MyLoginActivity activity = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        String message = activity.getString(R.string.sever_error);
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(message)));
    }

    @Test
    public void refreshShowsNewQrCode() throws Exception {
        ActivityController<MyLoginActivity> controller =
                Robolectric.buildActivity(MyLoginActivity.class).setup();
        MyLoginActivity activity = controller.get();
        // Waits for the refresh button before it reads the first QR drawable.
        assertTrue(waitFor(() -> activity.findViewById(R.id.btn_refresh) != null));
        ImageView qr = activity.findViewById(R.id.qr_view_qr);
        Drawable first = qr.getDrawable();
        activity.findViewById(R.id.btn_refresh).performClick();
        // Passes only when the QR image view is a new instance and its drawable differs from the
        // first, meaning the view was rebuilt with a new code.
        assertTrue(waitFor(() -> {
            ImageView now = activity.findViewById(R.id.qr_view_qr);
            return now != null && now != qr && now.getDrawable() != first;
        }));
        controller.pause().stop().destroy();
    }

    @Test
    public void gateWithAccountCallsLoginSuccess() throws Exception {
        signIn("10001");
        CheckLoginActivity gate = (CheckLoginActivity) launch(new Intent(
                RuntimeEnvironment.getApplication(), WinnerListActivity.class)).get();
        // With an account already stored, no login screen starts and mUid is filled at once.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertEquals("10001", gate.mUid);
    }

    @Test
    public void gateClosesWhenLoginScreenLeftWithoutLogin() throws Exception {
        ActivityController<CheckLoginActivity> gateController = launch(new Intent(
                RuntimeEnvironment.getApplication(), WinnerListActivity.class));
        CheckLoginActivity gate = gateController.get();
        Intent login = shadowOf(gate).getNextStartedActivity();
        ActivityController<MyLoginActivity> controller =
                Robolectric.buildActivity(MyLoginActivity.class, login).setup();
        gateController.pause().stop();
        // Another screen closing meanwhile does not take the login's answer.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        // Back on the login screen leaves it without signing in.
        controller.get().onBackPressed();
        controller.pause();
        gateController.restart().resume();
        controller.stop().destroy();
        assertNull(shadowOf(gate).getNextStartedActivity()); // no second login screen
        assertTrue(gate.isFinishing());
        assertNull(gate.mUid);
    }

    @Test
    public void needLoginRequestWithoutAccountReportsAccountError() throws Exception {
        // GiftCountRequest needs a login; with no account signed in, it completes with
        // STATUS_ACCOUNT_ERROR.
        DKResponse response = send(new GiftCountRequest("10001", null));
        assertEquals(DKResponse.STATUS_ACCOUNT_ERROR, response.getStatus());
    }

    @Test
    public void needLoginRequestCarriesServiceTokenOfSignedInAccount() throws Exception {
        signIn("10001");
        DKResponse response = send(new GiftCountRequest("10001", null));
        assertEquals(DKResponse.STATUS_OK, response.getStatus());
        // The server's data gives this account a total of 2. The whole response is the assertion
        // message.
        assertTrue(response.getResponse(), response.getResponse().contains("\"total\":2"));
    }

    @Test
    public void rejectedPassTokenSignsOut() throws Exception {
        // A pass token the server rejects.
        MiTVAccount.MyAccountManager.INSTANCE.setUserInfo("10001", "stale");
        MiTVAccount account = new MiTVAccount(RuntimeEnvironment.getApplication());
        // A rejected pass token yields no service token, and it also removes the account both in
        // memory and in storage.
        ExtendedAuthToken token = account.getExtServiceToken("shopapi");
        assertNull(token);
        assertNull(account.getAccount());
        assertNull(AccountUtil.getUidAndPassToken(RuntimeEnvironment.getApplication()));
    }

    /**
     * Sends the request and runs the main looper until onRequestCompleted delivers a response; the
     * other callbacks are ignored.
     */
    private static DKResponse send(MyBaseRequest request) throws InterruptedException {
        // An AtomicReference, because the callback may run on a different thread from the waiting
        // test.
        AtomicReference<DKResponse> result = new AtomicReference<>();
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest r, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest r, DKResponse response) {
                result.set(response);
            }

            @Override
            public void onAbort() {
            }
        });
        request.send();
        // Fails the test if no completion arrives within waitFor's limit.
        assertTrue(waitFor(() -> result.get() != null));
        return result.get();
    }
}
