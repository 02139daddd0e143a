/*
 * Tests the auto flash-sale booking flow across its screens against the test server. Bookings are
 * made either directly through the server's add path (book) or through the checkout and its pay
 * screen with an SMS code. They are then looked up by text in the my-bookings list via row.
 * Screens opened for result are not started by Robolectric, so each test takes the recorded intent
 * and launches it itself. Both tests use account 10001, which is why the second list check allows
 * the other test's booking to remain.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;

/** Auto flash-sale bookings: my bookings lists the account's booking; deleting it empties the list. */
@RunWith(RobolectricTestRunner.class)
public class AutoMiaoShaBookingTest extends ShopTestBase {

    /** A booking made through the stand-in's own path: an address of the account, then the add with the SMS code. */
    private static void book(String uid, String gid) throws Exception {
        // Each call adds a fresh address for the account through addAddress and books against its
        // id. The fixed verify_code is the SMS code the server's add accepts, so a different code
        // would make the booking fail.
        post("/favorate/add?uid=" + uid, new JSONObject().put("gid", gid).put("verify_code", "123456")
                .put("address_id", addAddress(uid)));
    }

    /**
     * Scans only the direct children of the list's grid and returns the first whose texts contain
     * the given string. It returns null while the grid is absent or not yet filled, so it can sit
     * inside waitFor before the list has loaded.
     */
    private static View row(Activity list, String text) {
        ViewGroup grid = list.findViewById(R.id.ship_list_view);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(text)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bookingShowsInMyBookingsAndDeleteDropsIt() throws Exception {
        signIn("10001");
        book("10001", "g9004");
        // "my bookings", as the flash-sale topic's first header button opens it
        Activity list = launch(new Intent(RuntimeEnvironment.getApplication(), AutoMiaoShaOrderListActivity.class)).get();
        assertTrue(texts(list.getWindow().getDecorView()).toString(),
                waitFor(() -> row(list, "米家空气净化器") != null));
        // The row's own texts must include the in-booking status, not just the goods name.
        assertTrue(texts(row(list, "米家空气净化器")).contains("预约中"));

        row(list, "米家空气净化器").performClick();
        // The click starts the detail for result; the recorded intent is copied and launched by
        // hand, because Robolectric does not start it.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AutoMiaoShaViewOrderActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity detail = launch(new Intent(started.intent)).get();
        assertTrue(waitFor(() -> detail.findViewById(R.id.auto_miaosha_btn_cancel) != null));
        View delete = detail.findViewById(R.id.auto_miaosha_btn_cancel);
        // The detail's cancel button must carry the cancel-booking label, confirming it is the
        // delete action being pressed.
        assertEquals(detail.getString(R.string.btn_cancel_auto_miaosha), ((android.widget.TextView) delete).getText().toString());
        delete.performClick();
        assertTrue(waitFor(detail::isFinishing));
        // RESULT_OK is what the detail leaves for the list after a successful delete.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // A fresh list screen reloads from the server, so it reflects the delete rather than the
        // first list's cached rows.
        Activity again = launch(new Intent(RuntimeEnvironment.getApplication(), AutoMiaoShaOrderListActivity.class)).get();
        String none = again.getString(R.string.no_order);
        // empty, or only the booking another test of this class made
        assertTrue(waitFor(() -> texts(again.getWindow().getDecorView()).contains(none)
                || row(again, "小米电视4A 43英寸") != null));
        // The deleted goods must no longer be listed, whatever else remains.
        assertTrue(row(again, "米家空气净化器") == null);
    }

    /**
     * Booking from the flash-sale checkout: with the Alipay withhold signed (the phone's scan of
     * its QR), the SMS code goes out and the booking is made with it; it shows in my bookings.
     */
    @Test
    public void checkoutBooksWithWithholdAndSmsCode() throws Exception {
        signIn("10001");
        addAddress("10001");
        // Opening this URL does what the phone's scan of the withhold QR does: it signs the Alipay
        // withhold for uid 10001 with payId 88 on the server, before the checkout asks for it.
        new URL(server.getBaseUrl() + "/pay/bind/scan?uid=10001&payId=88").openStream().close();
        // Caches the product detail that the checkout screen reads when it opens.
        CartTest.fetchDetail("p1001");
        Activity checkout = launch(new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("PID", "p1001").putExtra("GID", "g100101").putExtra("IS_AUTO_MIAOSHA", true)).get();
        assertTrue(waitFor(() -> checkout.findViewById(R.id.btn_submit_cf) != null
                && checkout.findViewById(R.id.btn_submit_cf).getVisibility() == View.VISIBLE));
        checkout.findViewById(R.id.btn_submit_cf).performClick();
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(AutoMiaoShaPayActivity.class.getName(), started.intent.getComponent().getClassName());
        AutoMiaoShaPayActivity pay = (AutoMiaoShaPayActivity) launch(started.intent).get();
        // mDialog has no accessor, so reflection is used. Its becoming non-null is the sign that
        // the SMS-code dialog is up and the code request has gone out.
        java.lang.reflect.Field dialog = AutoMiaoShaPayActivity.class.getDeclaredField("mDialog");
        dialog.setAccessible(true);
        assertTrue(waitFor(() -> {
            try {
                return dialog.get(pay) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        // the code as the dialog's confirm hands it on
        pay.sendVerifyRequest("123456");
        // The pay screen sets RESULT_OK once the booking is made with the code.
        assertTrue(waitFor(() -> shadowOf(pay).getResultCode() == Activity.RESULT_OK));

        Activity list = launch(new Intent(RuntimeEnvironment.getApplication(), AutoMiaoShaOrderListActivity.class)).get();
        assertTrue(waitFor(() -> row(list, "小米电视4A 43英寸") != null));
        row(list, "小米电视4A 43英寸").performClick();
        Activity detail = launch(new Intent(shadowOf(list).getNextStartedActivityForResult().intent)).get();
        // The detail must show the default delivery-time and personal-invoice settings that the
        // checkout sent with the booking.
        assertTrue(texts(detail.getWindow().getDecorView()).toString(),
                waitFor(() -> texts(detail.getWindow().getDecorView()).containsAll(java.util.List.of(
                        "送货时间：不限送货时间", "发票类型：个人发票", "发票抬头：个人"))));
    }
}
