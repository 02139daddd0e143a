/*
 * Follows the lottery balance screen, reached through the fourth child of the home's button group:
 * it shows the balance, pops an amount dialog and starts a recharge pay screen with QR codes. The
 * test plays the payer by marking the matching recharge paid in the server's state, then checks
 * the pay screen finishes with RESULT_OK and the balance grows. The same activity class also
 * serves the recharge and consume logs, checked for dates and order. bought creates paid buys over
 * HTTP before the app starts.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

import com.xiaomi.mitv.shop2.fragment.MiOneDoubleQRFragment;

/** The lottery balance (the home's fourth button): balance, recharge by QR, unpaid until paid. */
@RunWith(RobolectricTestRunner.class)
public class MiOneRechargeTest extends ShopTestBase {
    /** A row's date, as the pay log shows it. */
    private static final String DATED = "(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*";

    @Test
    public void rechargeByQrAddsToBalanceOnlyWhenPaid() throws Exception {
        MiOneProductDetailTest.balance("10001", 7);
        signIn("10001");
        Activity home = MiOneHomeTest.openHome();
        ((ViewGroup) home.findViewById(R.id.mione_button_group)).getChildAt(3).performClick();
        Activity balance = launch(MiOneProductDetailTest.started(home, MiOneRechargeActivity.class)).get();
        // Waits for both the balance text and the amount dialog, which opens over the screen
        // without a click.
        assertTrue(waitFor(() -> texts(balance.getWindow().getDecorView()).toString().contains("7")
                && MiOneProductDetailTest.popup() != null));
        String shown = texts(balance.getWindow().getDecorView()).toString();
        // Compares with the formatted resource string, so the check does not depend on its
        // wording.
        assertTrue(shown, shown.contains(balance.getString(R.string.recharge_balance, "7")));

        // the amount dialog opens over it
        withText(MiOneProductDetailTest.popup(), "20").performClick();
        Intent payIntent = MiOneProductDetailTest.started(balance, MiOnePayActivity.class);
        assertTrue(payIntent.getBooleanExtra("ONLY_RECHARGE", false));
        Activity pay = launch(payIntent).get();
        assertTrue(waitFor(() -> pay.getFragmentManager()
                .findFragmentById(android.R.id.content) instanceof MiOneDoubleQRFragment));
        assertTrue(!pay.isFinishing());
        // Until paid, the screen stays open and the balance is still 7.
        assertEquals(7, server.data.getJSONObject("mione").getJSONObject("balances").getInt("10001"));

        // the test pays the scanned recharge: the screen sees it and closes, the balance grows
        JSONObject recharges = server.data.getJSONObject("mione").getJSONObject("recharges");
        // Every alipay recharge of the uid is marked paid; with 20 chosen, the balance must go
        // from 7 to 27.
        for (Iterator<String> ids = recharges.keys(); ids.hasNext(); ) {
            JSONObject recharge = recharges.getJSONObject(ids.next());
            if ("10001".equals(recharge.getString("uid")) && recharge.getString("pay_type").startsWith("alipay")) {
                recharge.put("status", "paid");
            }
        }
        // Nothing here notifies the pay screen, so it must notice the payment itself and finish;
        // the assertion fails if it never does.
        assertTrue(waitFor(pay::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(27, server.data.getJSONObject("mione").getJSONObject("balances").getInt("10001"));

        // 充值记录 lists the recharge with its date
        withText(balance.getWindow().getDecorView(), "充值记录").performClick();
        // The log opens as another MiOneRechargeActivity; started gives the log, as the balance
        // screen's start was drained when it was launched.
        Activity log = launch(MiOneProductDetailTest.started(balance, MiOneRechargeActivity.class)).get();
        assertTrue(waitFor(() -> texts(log.getWindow().getDecorView()).contains("20")));
        String logged = texts(log.getWindow().getDecorView()).toString();
        assertTrue(logged, logged.matches(DATED));
    }

    /** 消费记录 of the balance screen: every buy paid from the balance, the newest first. */
    @Test
    public void consumeListShowsEveryBuy() throws Exception {
        MiOneProductDetailTest.balance("10001", 10);
        bought("10001", "5001");
        // 6001 is bought last, so with the newest first its product leads the log.
        bought("10001", "6001");
        signIn("10001");
        Activity home = MiOneHomeTest.openHome();
        ((ViewGroup) home.findViewById(R.id.mione_button_group)).getChildAt(3).performClick();
        Activity balance = launch(MiOneProductDetailTest.started(home, MiOneRechargeActivity.class)).get();
        assertTrue(waitFor(() -> MiOneProductDetailTest.popup() != null));
        withText(balance.getWindow().getDecorView(), "消费记录").performClick();
        Activity log = launch(MiOneProductDetailTest.started(balance, MiOneRechargeActivity.class)).get();
        assertTrue(waitFor(() -> texts(log.getWindow().getDecorView()).contains("小米插线板")));
        String shown = texts(log.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.indexOf("小米插线板") < shown.indexOf("米家电水壶") && shown.matches(DATED));
    }

    /** One number of the period, bought earlier: its order submitted and paid at the stand-in. */
    static void bought(String uid, String periodId) throws Exception {
        // The operator parameter is left open: SubmitOrder is appended first, then the same prefix
        // is reused with PayOrder and the returned order id.
        String order = server.getBaseUrl() + "/mione/order?uid=" + uid + "&operator=";
        // miCoinNumber=1 buys a single number; the reply's data.order_id names the order to pay.
        try (java.io.InputStream in = new java.net.URL(order + "SubmitOrder&miCoinNumber=1&periodId=" + periodId).openStream()) {
            order += "PayOrder&orderId=" + new JSONObject(new String(in.readAllBytes(), "UTF-8"))
                    .getJSONObject("data").getString("order_id");
        }
        // Opening and closing the stream sends the pay request; its reply is not read.
        new java.net.URL(order).openStream().close();
    }
}
