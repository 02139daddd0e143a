/*
 * Tests the JDActivity flow end to end. A goods chosen on the choice screen goes through checkout
 * to JDActivity and is confirmed, then marked paid so its order detail and shipment can be
 * checked. A signed-out buy is checked at its JD price, an address outside the delivery regions
 * opens the region page, and a second pending order must be cancelled first. jdBuy posts a buy
 * straight to the server and returns the order id that openJD passes on. The tests share the
 * server's orders map, which they read to check what reached it.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** JD fulfilment: a JD buy confirmed on JDActivity goes to JD and shows in my orders. */
@RunWith(RobolectricTestRunner.class)
public class JDFulfilmentTest extends ShopTestBase {

    /**
     * The JD buy as checkout submits it (JDBuyRequest's body) to the stand-in, for the district
     * and phone (JD holds one pending order of a goods per phone); answers the order id that
     * checkout hands to JDActivity.
     */
    private static String jdBuy(String uid, String district, String tel) throws Exception {
        // The body follows JDBuyRequest's fields. Only the district and the phone vary; the goods
        // is always g100101, count 1, subtotal 1499.
        JSONObject body = new JSONObject().put("address", "清河中街68号")
                .put("province", new JSONObject().put("id", "2").put("name", "北京"))
                .put("city", new JSONObject().put("id", "36").put("name", "北京市"))
                .put("district", new JSONObject().put("id", district).put("name", "海淀区"))
                .put("consignee", "张三").put("tel", tel).put("zipcode", "100085")
                .put("type", "jd").put("invoice_type", "1").put("deviceId", "5a1e2b3c")
                .put("product", new JSONArray().put(new JSONObject().put("goods_id", "g100101")
                        .put("product_count", 1).put("product_name", "小米电视4A 43英寸").put("subtotal", "1499")))
                .put("goods_amount", 1499);
        // The uid goes in the query string, and the JSON body is sent by POST.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/jd/mi_order?uid=" + uid).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The body must be written and closed before getInputStream, which sends the request and
        // throws on an error status.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
        }
    }

    /** JDActivity as CheckoutFragment starts it after the JD buy. */
    private static Activity openJD(String orderId) throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), JDActivity.class);
        in.putExtra("ORDER_ID", orderId);
        // NO_MI_ORDER true and ANONYMOUS_BUY false match a signed-in buy that checkout has already
        // placed.
        in.putExtra("NO_MI_ORDER", true);
        in.putExtra("ANONYMOUS_BUY", false);
        in.putExtra("UID", "10001");
        return launch(in).get();
    }

    /**
     * The goods JD alone sells, chosen on the product's goods list at its JD price, goes through
     * the JD checkout to JD; once paid, its detail shows its shipment, delivery time and invoice,
     * and its JD track.
     */
    @Test
    public void confirmedJDOrderIsDoneAndListed() throws Exception {
        signIn("10001");
        // Checkout needs an account and a saved address before it shows the submit button.
        addAddress("10001");
        Activity selection = launch(GoodSelectionTest.pressEnterOnDetail("p1001", "physical")).get();
        // The row text is built like the screen's own, for the 典藏版 edition at 1899.
        String jdOnly = selection.getString(R.string.good_item_text, "43英寸 典藏版", "1899");
        assertTrue(waitFor(() -> withText(selection.getWindow().getDecorView(), jdOnly) != null));
        withText(selection.getWindow().getDecorView(), jdOnly).performClick();
        Activity checkout = launch(shadowOf(selection).getNextStartedActivity()).get();
        // The submit button is null-checked before its visibility, because the checkout layout
        // fills in after its data loads.
        assertTrue(waitFor(() -> checkout.findViewById(R.id.btn_submit_cf) != null
                && checkout.findViewById(R.id.btn_submit_cf).getVisibility() == View.VISIBLE));
        checkout.findViewById(R.id.btn_submit_cf).performClick();
        // Checkout finishes after the submit; its next started activity is JDActivity, carrying
        // ORDER_ID.
        assertTrue(waitFor(checkout::isFinishing));
        Intent toJD = shadowOf(checkout).getNextStartedActivity();
        String orderId = toJD.getStringExtra("ORDER_ID");
        Activity jd = launch(toJD).get();
        assertTrue(texts(jd.getWindow().getDecorView()).toString(),
                waitFor(() -> jd.findViewById(R.id.jd_btn_ok) != null));
        // The availability text is checked once, after the confirm button shows that the page has
        // loaded.
        assertTrue(texts(jd.getWindow().getDecorView()).contains(jd.getString(R.string.jd_available)));
        jd.findViewById(R.id.jd_btn_ok).performClick();
        assertTrue(texts(jd.getWindow().getDecorView()).toString(),
                waitFor(() -> jd.findViewById(R.id.jd_done_title_2) != null));
        // Confirming stores the item's jd_sku on the server order.
        assertEquals("5001003", server.orders.get(orderId).getJSONArray("items").getJSONObject(0).getString("jd_sku"));

        // Marking the order paid lets its detail show the shipment fields and the shipment button.
        server.markPaid(orderId);
        Activity detail = OrderTest.openDetail(OrderTest.openMyOrders(), orderId);
        assertTrue(texts(detail.getWindow().getDecorView()).toString(), texts(detail.getWindow().getDecorView())
                .containsAll(java.util.List.of("运费：0元", "送货时间：不限送货时间", "发票类型：个人发票")));
        OrderTest.button(detail, R.string.open_shipment_button_str).performClick();
        Activity shipment = launch(shadowOf(detail).getNextStartedActivity()).get();
        assertTrue(texts(shipment.getWindow().getDecorView()).toString(),
                waitFor(() -> texts(shipment.getWindow().getDecorView()).contains("快件已签收")));
    }

    /**
     * The goods JD alone sells, bought without an account (its address added on the checkout's
     * address list): the checkout asks JD's price, and JD's confirm page opens for the order.
     */
    @Test
    public void signedOutJDOnlyBuyConfirmsAtJDPrice() throws Exception {
        Activity selection = launch(GoodSelectionTest.pressEnterOnDetail("p1001", "physical")).get();
        String jdOnly = selection.getString(R.string.good_item_text, "43英寸 典藏版", "1899");
        assertTrue(waitFor(() -> withText(selection.getWindow().getDecorView(), jdOnly) != null));
        withText(selection.getWindow().getDecorView(), jdOnly).performClick();
        // The controller is kept so the checkout can be paused and resumed after the address form.
        ActivityController<Activity> controller = launch(shadowOf(selection).getNextStartedActivity());
        Activity checkout = controller.get();
        assertTrue(texts(checkout.getWindow().getDecorView()).toString(),
                waitFor(() -> texts(checkout.getWindow().getDecorView()).contains("应付：1899元")));
        Activity add = AddressTest.fillAddressForm(AddressTest.addFromCheckout(checkout), "张三");
        assertTrue(waitFor(add::isFinishing));
        // Pausing and resuming runs the checkout's resume path again, as when returning from the
        // address form, so it picks up the new address.
        controller.pause().resume();
        checkout.findViewById(R.id.btn_submit_cf).performClick();
        assertTrue(waitFor(checkout::isFinishing));
        Intent toJD = shadowOf(checkout).getNextStartedActivity();
        Activity jd = launch(toJD).get();
        assertTrue(texts(jd.getWindow().getDecorView()).toString(),
                waitFor(() -> jd.findViewById(R.id.jd_btn_ok) != null));
        // The server stores the order amount as the string "1899".
        assertEquals("1899", server.orders.get(toJD.getStringExtra("ORDER_ID")).getString("amount"));
    }

    /**
     * An order of JD goods bought without an account: its pay screen (as the order's detail opens
     * it) offers JD; to an address JD doesn't deliver to, JD opens the address page (JD regions),
     * and nothing goes to JD.
     */
    @Test
    public void undeliverableAddressAsksForJDRegion() throws Exception {
        // District 999 is the one this test expects the delivery check to reject; the province and
        // city are the same as in jdBuy.
        JSONObject address = new JSONObject().put("consignee", "张三").put("tel", "13800138002").put("province_id", "2")
                .put("city_id", "36").put("district_id", "999").put("address", "清河中街68号");
        // The order is placed through /anonymous/buy, and its id comes back under body.order_id.
        String orderId = new JSONObject(AlipayFastPayTest.call("/anonymous/buy", new JSONObject().put("address", address)
                .put("itemList", new JSONArray().put(new JSONObject().put("gid", "g100101").put("num", 1))).toString()))
                .getJSONObject("body").getString("order_id");
        Activity pay = AnonymousAlipayPayTest.openPay(orderId);
        assertTrue(AlipayFastPayTest.text(pay), waitFor(() -> pay.findViewById(R.id.btn_jd) != null
                && pay.findViewById(R.id.btn_jd).getVisibility() == View.VISIBLE));
        pay.findViewById(R.id.btn_jd).performClick();
        // The pay screen starts JDActivity for a result, so it is read from
        // getNextStartedActivityForResult.
        Activity jd = launch(shadowOf(pay).getNextStartedActivityForResult().intent).get();
        assertTrue(texts(jd.getWindow().getDecorView()).toString(),
                waitFor(() -> jd.findViewById(R.id.tv_jd_address_tips) != null));
        assertTrue(texts(jd.getWindow().getDecorView()).toString().contains("清河中街68号"));
        // No jd_order_id on the server order shows that nothing was sent on.
        assertTrue(!server.orders.get(orderId).has("jd_order_id"));
    }

    /**
     * A second JD buy of the goods while the first JD order is unpaid: the failure page offers to
     * cancel that order; cancelling it lets the new one on to confirm.
     */
    @Test
    public void pendingJDOrderMustBeCancelledFirst() throws Exception {
        signIn("10001");
        // Both buys use the same district and phone, so the second one hits the one-pending-order
        // rule described on jdBuy.
        String first = jdBuy("10001", "377", "13800138003");
        Activity jd = openJD(first);
        assertTrue(waitFor(() -> jd.findViewById(R.id.jd_btn_ok) != null));
        jd.findViewById(R.id.jd_btn_ok).performClick();
        // The first order is now confirmed but stays unpaid.
        assertTrue(waitFor(() -> jd.findViewById(R.id.jd_done_title_2) != null));

        Activity again = openJD(jdBuy("10001", "377", "13800138003"));
        String needCancel = again.getString(R.string.jd_order_need_cancel);
        assertTrue(texts(again.getWindow().getDecorView()).toString(),
                waitFor(() -> texts(again.getWindow().getDecorView()).contains(needCancel)));
        // The failure view's button cancels the pending order and then retries, so the confirm
        // button comes back.
        again.findViewById(R.id.jd_failure_view_btn).performClick();
        assertTrue(texts(again.getWindow().getDecorView()).toString(),
                waitFor(() -> again.findViewById(R.id.jd_btn_ok) != null));
        assertEquals("cancelled", server.orders.get(first).getString("status"));
    }
}
