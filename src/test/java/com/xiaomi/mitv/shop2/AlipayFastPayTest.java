package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ShopServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Paying a submitted order on the pay screen: the QR codes, the waiting, the withhold path, pay done. */
@RunWith(RobolectricTestRunner.class)
public class AlipayFastPayTest extends ShopTestBase {

    /** A stand-in call as a phone or the cart would make it; the reply text. */
    static String call(String pathAndQuery, String postBody) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + pathAndQuery).openConnection();
        if (postBody != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(postBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An unpaid order of the account, submitted through the stand-in's cart: its id. */
    static String submittedOrder(String uid) throws Exception {
        call("/shopping/cart?uid=" + uid + "&operator=add&gid=g100101&consumption=1", null);
        String address = new JSONObject(call("/address/add?uid=" + uid + "&checkCode=246810",
                "{\"consignee\":\"张三\",\"tel\":\"13800000000\",\"province_id\":\"2\",\"address\":\"清河路1号\"}"))
                .getJSONObject("body").getString("result");
        return new JSONObject(call("/order/submit?uid=" + uid + "&addressId=" + address, null)).getString("body");
    }

    /** The pay screen as the cart starts it after submitting. */
    static Intent payIntent(String uid, String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString("UID", uid);
        bundle.putString("ORDER_ID", orderId);
        bundle.putString("AMOUNT_KEY", server.orders.get(orderId).optString("amount"));
        bundle.putBoolean("IS_REAL", true);
        return new Intent(RuntimeEnvironment.getApplication(), AlipayFastPayActivity.class)
                .putExtra("PAY_PARAS_KEY", bundle);
    }

    /** waitFor for the app's own 5 s / 2 s polling timers (java.util.Timer, real time). */
    static boolean waitLong(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            if (waitFor(condition)) {
                return true;
            }
        }
        return false;
    }

    static String text(Activity a) {
        return texts(a.getWindow().getDecorView()).toString();
    }

    /**
     * A submitted order, scan pay chosen by the bank list: both QR codes, the pay window's
     * countdown and JD's way; while the stand-in says unpaid the screen stays; once the test pays
     * the order, the next poll opens pay done with its id.
     */
    @Test
    public void qrPayWaitsUntilPaidThenOpensPayDone() throws Exception {
        signIn("10001");
        String orderId = submittedOrder("10001");
        Activity pay = launch(payIntent("10001", orderId)).get();
        String amount = server.orders.get(orderId).optString("amount");
        assertTrue(waitFor(() -> pay.findViewById(R.id.weixin_qr_view) != null
                && pay.findViewById(R.id.alipay_qr_view) != null && text(pay).contains("内完成支付")));
        assertTrue(text(pay), text(pay).contains("应付金额：" + amount + " 元  订单号：" + orderId));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.btn_jd).getVisibility()); // JD has the goods in stock

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());

        server.markPaid(orderId);
        assertTrue(waitLong(pay::isFinishing));
        Intent done = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayDoneActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(orderId, done.getStringExtra("ORDER_ID"));
        Activity doneScreen = launch(done).get();
        assertTrue(text(doneScreen).contains("订单" + orderId + "支付成功"));
    }

    /**
     * The WeChat QR page of the pay choices; the user leaves while a status query is on its way,
     * and its answer says paid: the left screen opens nothing and nothing fails.
     */
    @Test
    public void leavingQrPageWhilePaidAnswerIsOnItsWay() throws Exception {
        signIn("10001");
        String orderId = submittedOrder("10001");
        call("/pay/bind/scan?uid=10001&payId=88", null); // WeChat is offered beside a bound Alipay
        ActivityController<Activity> screen = launch(payIntent("10001", orderId));
        Activity pay = screen.get();
        assertTrue(waitFor(() -> pay.findViewById(R.id.btn_pay_select) != null));
        pay.findViewById(R.id.btn_pay_select).performClick();
        assertTrue(waitFor(() -> pay.findViewById(R.id.btn_weixin_pay) != null));
        pay.findViewById(R.id.btn_weixin_pay).performClick();
        assertTrue(waitFor(() -> pay.findViewById(R.id.alipay_bind_info) != null));

        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        ShopServer.Handler view = holdAnswers("/order/view_order", answer, asked);
        AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed.set(e));
        try {
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            server.markPaid(orderId);
            screen.pause().stop().destroy();
            answer.countDown();
            Thread.sleep(1000);
            assertNull(failed.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            server.route("/order/view_order", view);
        }
    }

    /** An order past its pay window (submitted 31 minutes ago): the countdown's timeout message. */
    @Test
    public void expiredPayWindowShowsOrderInvalid() throws Exception {
        signIn("10001");
        String orderId = submittedOrder("10001");
        JSONObject order = server.orders.get(orderId);
        order.put("add_time", order.getLong("add_time") - 31 * 60);
        Activity pay = launch(payIntent("10001", orderId)).get();
        assertTrue(waitFor(() -> text(pay).contains("订单已失效，请重新下单")));
        assertFalse(pay.isFinishing());
    }

    /**
     * With a signed withhold agreement and withhold as the Alipay way, the confirm page pays; the
     * stand-in leaves it pending, the app polls the order three times and shows its timeout text.
     */
    @Test
    public void withholdLeftPendingEndsInTimeoutMessage() throws Exception {
        JSONObject select = server.data.getJSONObject("pay").getJSONObject("payment_select");
        select.put("alipay_agreementpay", 1);
        try {
            signIn("10001");
            String orderId = submittedOrder("10001");
            call("/pay/bind/scan?uid=10001&payId=88", null);
            Activity pay = launch(payIntent("10001", orderId)).get();
            assertTrue(waitFor(() -> pay.findViewById(R.id.btn_ok) != null));
            pay.findViewById(R.id.btn_ok).performClick();
            String message = pay.getString(R.string.pay_error_timeout) + pay.getString(R.string.goto_xiaomi, orderId);
            assertTrue(waitLong(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(message)));
            assertNull(shadowOf(pay).getNextStartedActivity());
            assertEquals("unpaid", server.orders.get(orderId).getString("status"));
        } finally {
            select.put("alipay_agreementpay", 2);
        }
    }

    /**
     * Paying an order that is already paid: the agreement QR is refused, the loading page stays
     * until its timeout (under Robolectric the loading animation's 2000 s runs the clock past it),
     * then the failure page shows the reason and a retry.
     */
    @Test
    public void paidOrderShowsFailurePage() throws Exception {
        signIn("10001");
        String orderId = submittedOrder("10001");
        server.markPaid(orderId);
        Activity pay = launch(payIntent("10001", orderId)).get();
        // The failure page with its retry; on a slow machine the loading page's timeout may name
        // the failed status query instead of the server's reason.
        assertTrue(text(pay), waitFor(() -> (text(pay).contains("订单已支付") || text(pay).contains("支付失败"))
                && text(pay).contains("重试")));
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    /**
     * Other pay ways, then the wallet: XiaomiPayActivity asks for the wallet order and hands it to
     * the wallet SDK, which (no wallet installed) answers not paid; the pay screen stays.
     */
    @Test
    public void walletPayWithoutWalletReturnsNotPaid() throws Exception {
        signIn("10001");
        String orderId = submittedOrder("10001");
        Activity pay = launch(payIntent("10001", orderId)).get();
        assertTrue(waitFor(() -> pay.findViewById(R.id.btn_pay_select) != null));
        pay.findViewById(R.id.btn_pay_select).performClick();
        assertTrue(waitFor(() -> pay.findViewById(R.id.btn_xiaomi_pay) != null));
        pay.findViewById(R.id.btn_xiaomi_pay).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult wallet = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(AlipayFastPayActivity.REQUEST_CODE_XIAOMIPAY, wallet.requestCode);
        assertEquals(orderId, wallet.intent.getStringExtra("ORDER_ID"));
        Activity xiaomiPay = launch(wallet.intent).get();
        assertTrue(waitFor(xiaomiPay::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(xiaomiPay).getResultCode());
        shadowOf(pay).receiveResult(wallet.intent, shadowOf(xiaomiPay).getResultCode(), shadowOf(xiaomiPay).getResultIntent());
        assertFalse(pay.isFinishing());
        assertEquals("unpaid", server.orders.get(orderId).getString("status"));
    }

    /** Back on the pay screen: the survey of the bank list; an answer goes to the server and the screen ends. */
    @Test
    public void leavingAsksWhyAndSendsTheAnswer() throws Exception {
        signIn("10001");
        String orderId = submittedOrder("10001");
        Activity pay = launch(payIntent("10001", orderId)).get();
        assertTrue(waitFor(() -> pay.findViewById(R.id.weixin_qr_view) != null));
        pay.onBackPressed();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(texts(popup.getContentView()).toString(), texts(popup.getContentView()).contains("为什么不付款了？"));
        View answer = null;
        for (int i = 0; i < ((android.view.ViewGroup) popup.getContentView().findViewById(R.id.questions_layout)).getChildCount(); i++) {
            View v = ((android.view.ViewGroup) popup.getContentView().findViewById(R.id.questions_layout)).getChildAt(i);
            if ("价格不合适".equals(((android.widget.TextView) v).getText().toString())) {
                answer = v;
            }
        }
        answer.performClick();
        assertTrue(pay.isFinishing());
        assertTrue(waitFor(() -> server.data.optJSONObject("pay").has("answers")));
        JSONObject sent = server.data.getJSONObject("pay").getJSONArray("answers").getJSONObject(0);
        assertEquals("10001 q1 2", sent.getString("uid") + " " + sent.getString("type") + " " + sent.getString("answer"));
    }

    /** The pay-done page's two buttons: the order's detail, the user centre. */
    @Test
    public void payDoneButtons() throws Exception {
        Activity done = launch(new Intent(RuntimeEnvironment.getApplication(), PayDoneActivity.class)
                .putExtra("ORDER_ID", "42")).get();
        ((PayDoneActivity) done).gotoOrderList(null);
        Intent detail = shadowOf(done).getNextStartedActivity();
        assertEquals("xiaomi.mitv.shop2.action.ORDER_DETAIL_ACTIVITY", detail.getAction());
        assertEquals("42", detail.getStringExtra("intent.shop.orderid"));
        ((PayDoneActivity) done).gotoUserCenter(null);
        assertEquals(UserCenterActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }
}
