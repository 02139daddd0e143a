package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shipment of an order: its traces once the test has paid it; none before. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentTest extends ShopTestBase {

    @Test
    public void paidOrderShowsItsShipmentTraces() throws Exception {
        signIn("10001");
        String orderId = OrderTest.submitOrder("10001", "g100301");
        Activity list = OrderTest.openMyOrders();
        Activity unpaid = OrderTest.openDetail(list, orderId);
        assertNull(OrderTest.button(unpaid, R.string.open_shipment_button_str));

        server.markPaid(orderId);
        Activity detail = OrderTest.openDetail(list, orderId);
        assertNull(OrderTest.button(detail, R.string.pay_now_button_str));
        OrderTest.button(detail, R.string.open_shipment_button_str).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShipmentActivity.class.getName(), intent.getComponent().getClassName());
        Activity shipment = launch(intent).get();
        View root = shipment.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("快件已签收")
                && texts(root).contains("商品已出库") && texts(root).toString().contains("SF" + orderId)));
    }
}
