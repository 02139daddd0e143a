/*
 * Tests crowd-funding payment through the external cashier screen, against the test server. The
 * cashier's base URL is pointed at the server for the whole class through the ucashier.url system
 * property. openCashier starts CFPayActivity for an existing order, captures the cashier intent it
 * starts for result, and builds that CounterActivity by hand. polls advances the main looper's
 * clock so the cashier's timed trade queries run. Finishing the cashier's result has to be handed
 * back to CFPayActivity with receiveResult; this decides whether it reports not-paid or opens pay
 * done.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.norlatix.ucashier.ui.CounterActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Crowd-funding pay through the cashier: the trade QR, its polling, the result back on CFPayActivity. */
@RunWith(RobolectricTestRunner.class)
public class CFPayTest extends ShopTestBase {

    /**
     * Set before any test in the class, so every cashier request goes to the server; the property
     * is cleared afterwards so other classes do not inherit it.
     */
    @BeforeClass
    public static void pointCashier() {
        System.setProperty("ucashier.url", server.getBaseUrl() + "/");
    }

    @AfterClass
    public static void restoreCashier() {
        System.clearProperty("ucashier.url");
    }

    /**
     * The next three fields are filled by openCashier and read by the test that called it.
     * cashierIntent is kept so the counter's result can later be delivered against the same
     * request.
     */
    private Activity cf;
    private ShadowActivity.IntentForResult cashierIntent;
    private Activity counter;

    /** CFPayActivity as the order detail starts it for a crowd-funding order paid by the cashier; the cashier's screen. */
    private void openCashier(String orderId) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("ORDER_ID", orderId);
        bundle.putBoolean("CREATE_ORDER_KEY", false);
        // PAY_TYPE ucashier is what makes CFPayActivity hand the payment to the cashier rather
        // than pay itself.
        cf = launch(new Intent(RuntimeEnvironment.getApplication(), CFPayActivity.class)
                .putExtra("PAY_PARAS_KEY", bundle).putExtra("PAY_TYPE", "ucashier")).get();
        // The assignment inside the lambda stores the first intent started for result; waitFor
        // retries until CFPayActivity has started it.
        assertTrue(waitFor(() -> (cashierIntent = shadowOf(cf).getNextStartedActivityForResult()) != null));
        assertEquals(810, cashierIntent.requestCode);
        assertEquals(CounterActivity.class.getName(), cashierIntent.intent.getComponent().getClassName());
        // Robolectric does not start activities for real, so the counter is built from the
        // captured intent and taken through setup to resumed.
        counter = Robolectric.buildActivity(CounterActivity.class, cashierIntent.intent).setup().get();
        String price = server.orders.get(orderId).optString("amount");
        // The order's price appearing on the counter shows that its trade has loaded.
        assertTrue(waitFor(() -> AlipayFastPayTest.text(counter).contains(price)));
    }

    /** The cashier's polls (after 10 s, then every 2 s) as the clock goes on. */
    private void polls(int seconds) throws Exception {
        // The loop runs seconds / 2 rounds, each advancing the clock by 2 s, so an odd count loses
        // its last second. For example, polls(20) runs 10 rounds (20 s): past the first query at
        // 10 s and through five more.
        for (int i = 0; i < seconds / 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(100); // the stand-in's answer comes back on the cashier's worker
            // A second idle runs whatever the worker's answer posted to the main thread during the
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unpaidTradeReturnsNotPaid() throws Exception {
        signIn("10001");
        String orderId = AlipayFastPayTest.submittedOrder("10001");
        openCashier(orderId);
        polls(20);
        // Twenty seconds of polling an unpaid order must leave the cashier open.
        assertFalse(counter.isFinishing());

        counter.onBackPressed();
        assertTrue(counter.isFinishing());
        // The counter's own result code and intent are passed back, so CFPayActivity sees exactly
        // what the back press left.
        shadowOf(cf).receiveResult(cashierIntent.intent, shadowOf(counter).getResultCode(), shadowOf(counter).getResultIntent());
        String message = cf.getString(R.string.pay_not_finish);
        assertTrue(waitFor(() -> AlipayFastPayTest.text(cf).contains(message)));
        // Backing out changes nothing on the server.
        assertEquals("unpaid", server.orders.get(orderId).getString("status"));
    }

    /** The test pays the order: the cashier's next poll hears TRADE_SUCCESS and CFPayActivity opens pay done. */
    @Test
    public void paidTradeOpensPayDone() throws Exception {
        signIn("10001");
        String orderId = AlipayFastPayTest.submittedOrder("10001");
        openCashier(orderId);
        // Twelve seconds takes the clock past the first query while the order is still unpaid.
        polls(12);
        assertFalse(counter.isFinishing());
        server.markPaid(orderId);
        // Up to 20 more rounds (40 s of clock) for a query to see the paid trade and close the
        // counter; the loop stops as soon as it finishes.
        for (int i = 0; i < 20 && !counter.isFinishing(); i++) {
            polls(2);
        }
        assertTrue(counter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(counter).getResultCode());
        shadowOf(cf).receiveResult(cashierIntent.intent, shadowOf(counter).getResultCode(), shadowOf(counter).getResultIntent());
        Intent done = shadowOf(cf).getNextStartedActivity();
        assertEquals(PayDoneActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(orderId, done.getStringExtra("ORDER_ID"));
    }
}
