/*
 * Drives the pay screen for an order bought without an account, from order creation to the
 * pay-done screen. An order is created through the anonymous buy path, and the pay screen is
 * opened for it. The test moves from the two-code view to the single WeChat QR and checks that the
 * amount shown matches the server's order. Both the launch amount and the expected text come from
 * server.orders, so they cannot drift apart. The screen keeps polling until server.markPaid flips
 * the order; only then does it finish and start PayDoneActivity with the same order id.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paying an order bought without an account: its QR codes from the order, polling, pay done. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousAlipayPayTest extends ShopTestBase {

    /** The pay screen of the anonymous order, as the order's detail opens it. */
    static Activity openPay(String orderId) throws Exception {
        // CREATE_ORDER_KEY false makes the screen pay the order it is given rather than create
        // one. The amount is read from the server's own record, so the orderId must already be in
        // server.orders, or get() returns null and optString throws.
        Bundle bundle = new Bundle();
        bundle.putString("ORDER_ID", orderId);
        bundle.putBoolean("CREATE_ORDER_KEY", false);
        bundle.putString("AMOUNT_KEY", server.orders.get(orderId).optString("amount"));
        return launch(new Intent(RuntimeEnvironment.getApplication(), AnonymousAlipayPayActivity.class)
                .putExtra("PAY_PARAS_KEY", bundle)).get();
    }

    /**
     * From the order (its QR codes asked for again with bankgo): both codes, then other ways,
     * WeChat alone; the order is polled on the anonymous path until the test pays it.
     */
    @Test
    public void weixinQrWaitsUntilPaidThenOpensPayDone() throws Exception {
        // The order is created on the server first; the order_id is taken from the response's body
        // object and used for every later lookup.
        String orderId = new JSONObject(AlipayFastPayTest.call("/anonymous/buy",
                "{\"address\":{\"consignee\":\"李四\",\"tel\":\"13900000000\",\"province_id\":\"2\",\"address\":\"清河路2号\"},"
                        + "\"itemList\":[{\"gid\":\"g100301\",\"num\":1}],\"deviceId\":\"dev1\"}"))
                .getJSONObject("body").getString("order_id");
        Activity pay = openPay(orderId);
        // Both views appear only after the screen has loaded the order's codes, so the test waits
        // for both before it can click the select button.
        assertTrue(waitFor(() -> pay.findViewById(R.id.weixin_qr_view) != null && pay.findViewById(R.id.btn_pay_select) != null));
        pay.findViewById(R.id.btn_pay_select).performClick();
        assertTrue(waitFor(() -> pay.findViewById(R.id.btn_weixin_pay) != null));
        pay.findViewById(R.id.btn_weixin_pay).performClick();
        // After WeChat is picked, the combined two-code view must be gone and only the single QR
        // present. The failure message dumps the screen's text.
        assertTrue(AlipayFastPayTest.text(pay), waitFor(() -> pay.findViewById(R.id.qr_view) != null && pay.findViewById(R.id.weixin_qr_view) == null));
        String amount = server.orders.get(orderId).optString("amount");
        assertTrue(AlipayFastPayTest.text(pay), AlipayFastPayTest.text(pay).contains("请使用微信扫码支付" + amount + "元"));
        // Before payment the screen only polls; it must not have finished on its own.
        assertFalse(pay.isFinishing());

        server.markPaid(orderId);
        // waitLong rather than waitFor, giving the screen's polling loop time to reach the paid
        // state after markPaid.
        assertTrue(AlipayFastPayTest.waitLong(pay::isFinishing));
        Intent done = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayDoneActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(orderId, done.getStringExtra("ORDER_ID"));
    }
}
