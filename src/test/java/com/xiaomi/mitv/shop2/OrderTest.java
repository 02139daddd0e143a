/*
 * Covers the signed-in order list and detail, and the anonymous orders kept on the device. Orders
 * are created over HTTP by call, through cart, address with SMS code and submit, or the anonymous
 * buy; then the list opens, a row is clicked and the detail is launched from the recorded
 * for-result intent. detailIntent keeps that intent so a test can return the detail's result to
 * the list with receiveResult, after which the list must show the new state. button finds header
 * buttons by resource string, so null means the button is absent.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.db.ShopDBManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** My orders and the order detail: the submitted order, its items and total, cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends ShopTestBase {

    /** What the stand-in answers at the path (POST of body when not null). */
    private static String call(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        // Only a body switches the request to POST; without one it stays a GET.
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, so a failed call fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * An order of the account submitted through the stand-in's own cart and submit path: the
     * goods in the cart, an address added with its SMS code, then the submit (unpaid).
     */
    static String submitOrder(String uid, String gid) throws Exception {
        call("/shopping/cart?uid=" + uid + "&operator=add&gid=" + gid + "&consumption=1", null);
        String address = new JSONObject().put("consignee", "张三").put("tel", "13800138000")
                .put("province_id", "2").put("province_name", "北京").put("city_id", "36")
                .put("city_name", "北京市").put("district_id", "377").put("district_name", "海淀区")
                .put("address", "清河中街68号").put("zipcode", "100085").toString();
        // The SMS code 246810 goes in the query and the address JSON as the POST body; the new
        // address id is at body.result.
        String addressId = new JSONObject(call("/address/add?uid=" + uid + "&type=common&checkCode=246810", address))
                .getJSONObject("body").getString("result");
        // The new order id is the reply's body string.
        return new JSONObject(call("/order/submit?uid=" + uid + "&addressId=" + addressId
                + "&bestTime=1&invoiceType=1&invoiceTitle=", null)).getString("body");
    }

    /** My orders as the home screen opens it, waited for until its list shows. */
    static Activity openMyOrders() throws Exception {
        Activity list = launch(new Intent(RuntimeEnvironment.getApplication(), OrderListWithAccountActivity.class)).get();
        // The list counts as loaded only once it holds more than four texts.
        assertTrue(waitFor(() -> list.findViewById(R.id.ship_list_view) != null
                && texts(list.findViewById(R.id.ship_list_view)).size() > 4));
        return list;
    }

    /** The row of the list that shows the text. */
    static View row(Activity list, String text) {
        android.view.ViewGroup grid = list.findViewById(R.id.ship_list_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(text)) {
                return grid.getChildAt(i);
            }
        }
        // Null when no row shows the text.
        return null;
    }

    /** The name the list and the detail show for the order's (one) goods. */
    static String goodsName(String orderId) {
        // Orders here have one item, so its name identifies the order's row.
        return server.orders.get(orderId).optJSONArray("items").optJSONObject(0).optString("name");
    }

    /** The intent of the detail screen last opened from the list. */
    static Intent detailIntent;

    /** The detail screen that a click on the order's row in the list opens (through the shared action). */
    static Activity openDetail(Activity list, String orderId) throws Exception {
        row(list, goodsName(orderId)).performClick();
        // The list starts the detail for result, so the intent is taken from the for-result queue.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("xiaomi.mitv.shop2.action.ORDER_DETAIL_ACTIVITY", started.intent.getAction());
        detailIntent = started.intent;
        // Launches a copy, leaving detailIntent as it was started.
        Activity detail = launch(new Intent(started.intent)).get();
        assertTrue(waitFor(() -> detail.findViewById(R.id.button_group) != null));
        return detail;
    }

    /** The detail's header button of that text. */
    static View button(Activity detail, int text) {
        android.view.ViewGroup group = detail.findViewById(R.id.button_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child of the group is cast to TextView and matched by its shown text.
            if (detail.getString(text).equals(((TextView) group.getChildAt(i)).getText().toString())) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void submittedOrderShowsInMyOrdersAndItsDetail() throws Exception {
        signIn("10001");
        String orderId = submitOrder("10001", "g100101");
        Activity list = openMyOrders();
        View row = row(list, goodsName(orderId));
        assertTrue(texts(list.getWindow().getDecorView()).toString(), row != null && texts(row).contains("等待付款"));

        Activity detail = openDetail(list, orderId);
        View root = detail.getWindow().getDecorView();
        String all = texts(root).toString();
        assertTrue(all, all.contains(orderId));
        ((android.support.v7.widget.RecyclerView) detail.findViewById(R.id.order_detail_list_view)).scrollToPosition(2);
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(goodsName(orderId))
                && texts(root).contains(detail.getString(R.string.order_detail_count, 1))));
        // One goods at 1499 gives the total 1499, with 0 as the format's second figure.
        assertTrue(all, all.contains(String.format(detail.getString(R.string.order_detail_total_money), "1499", "0")));
        // An unpaid order offers paying now and no refund.
        assertTrue(button(detail, R.string.pay_now_button_str) != null);
        assertTrue(button(detail, R.string.refund_apply) == null);
    }

    @Test
    public void cancelledOrderShowsCancelledInList() throws Exception {
        signIn("10001");
        String orderId = submitOrder("10001", "g200201");
        Activity list = openMyOrders();
        Activity detail = openDetail(list, orderId);

        button(detail, R.string.cancel_order_str).performClick();
        assertTrue(waitFor(detail::isFinishing));
        // Cancelling finishes the detail and sets the server record's status to cancelled.
        assertEquals("cancelled", server.orders.get(orderId).getString("status"));
        // The list gets RESULT_CANCELED back from the detail and must still show the row as
        // cancelled.
        shadowOf(list).receiveResult(detailIntent, Activity.RESULT_CANCELED, null);
        assertTrue(waitFor(() -> list.findViewById(R.id.ship_list_view) != null
                && row(list, goodsName(orderId)) != null && texts(row(list, goodsName(orderId))).contains("已取消")));
    }

    /**
     * No account: my orders are the ones kept on the device (as the anonymous buy stores them),
     * shown by order id; cancelling one on its detail cancels it on the server and drops it from
     * the device, so the list has no order left.
     */
    @Test
    public void anonymousOrdersComeFromDeviceAndCancelDropsThem() throws Exception {
        JSONObject address = new JSONObject().put("consignee", "王五").put("tel", "13900139000")
                .put("province_id", "2").put("city_id", "36").put("district_id", "377")
                .put("address", "清河中街68号").put("zipcode", "100085").put("type", "common");
        // One POST carries the address, item list and device id; the reply's body holds order_id
        // and amount.
        JSONObject buy = new JSONObject(call("/anonymous/buy", new JSONObject().put("address", address)
                .put("itemList", new JSONArray().put(new JSONObject().put("gid", "g100301").put("num", 1)))
                .put("deviceId", "5a1e2b3c").toString())).getJSONObject("body");
        String orderId = buy.getString("order_id");
        // Without an account the list shows only orders stored in ShopDBManager, so the new order
        // is added there.
        ShopDBManager.INSTANCE.addOrder(orderId, goodsName(orderId), buy.getString("amount"), 0);

        Activity list = openMyOrders();
        // Anonymous rows are found by order id rather than goods name.
        assertTrue(texts(list.getWindow().getDecorView()).toString(), row(list, orderId) != null);
        Activity detail = openDetail(list, orderId);
        assertTrue(texts(detail.getWindow().getDecorView()).toString().contains(orderId));
        button(detail, R.string.cancel_order_str).performClick();
        assertTrue(waitFor(detail::isFinishing));
        assertEquals("cancelled", server.orders.get(orderId).getString("status"));
        // Cancelling also empties the device store, which held only this order.
        assertTrue(ShopDBManager.INSTANCE.getAllOrders().isEmpty());

        shadowOf(list).receiveResult(detailIntent, Activity.RESULT_CANCELED, null);
        String none = list.getString(R.string.no_order);
        // With no orders left the list shows the no_order text.
        assertTrue(waitFor(() -> texts(list.getWindow().getDecorView()).contains(none)));
    }
}
