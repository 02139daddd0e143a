package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Crowd funding: backing a project through its checkout raises the project's progress. */
@RunWith(RobolectricTestRunner.class)
public class CrowdFundingTest extends ShopTestBase {

    /** The project of the product as its detail shows it. */
    private static JSONObject project(String pid) throws Exception {
        try (InputStream in = new URL(server.getBaseUrl() + "/product/view?product=" + pid).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("crowdfunding");
        }
    }

    @Test
    public void backingRaisesProgressAndGoesOnToPay() throws Exception {
        signIn("10001");
        addAddress("10001");
        assertEquals(39, project("p5001").getInt("progress"));
        CartTest.fetchDetail("p5001");
        // the checkout as the goods selection of a crowd-funding product starts it
        Activity checkout = launch(new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("PID", "p5001").putExtra("GID", "5001").putExtra("GOOD_STATUS", 1)
                .putExtra("CROWD_FUNDING", true)).get();
        assertTrue(texts(checkout.getWindow().getDecorView()).toString(), waitFor(() -> checkout.findViewById(R.id.btn_submit_cf) != null
                && checkout.findViewById(R.id.btn_submit_cf).getVisibility() == View.VISIBLE));
        checkout.findViewById(R.id.btn_submit_cf).performClick();
        assertTrue(texts(checkout.getWindow().getDecorView()).toString(), waitFor(checkout::isFinishing));
        Intent pay = shadowOf(checkout).getNextStartedActivity();
        assertEquals(CFPayActivity.class.getName(), pay.getComponent().getClassName());
        String orderId = pay.getStringExtra("ORDER_ID");
        assertEquals("unpaid", server.orders.get(orderId).getString("status"));

        JSONObject project = project("p5001");
        assertEquals(3, project.getInt("saled_count"));
        assertEquals(59, project.getInt("progress"));
    }
}
