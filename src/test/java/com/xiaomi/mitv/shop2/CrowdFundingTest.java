/*
 * Drives a crowd-funding purchase from start to finish and checks its effect on the server's data.
 * project reads the product's crowdfunding object straight from the test server's detail endpoint,
 * so progress can be compared before and after without going through any screen. The screens are
 * walked in order: the detail's Enter intent, GoodSelectionActivity with its confirm popup, the
 * checkout flagged as crowd funding, and finally the pay screen. Each screen is reached by taking
 * the intent the previous one started and launching it.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Crowd funding: backing a project through its checkout raises the project's progress. */
@RunWith(RobolectricTestRunner.class)
public class CrowdFundingTest extends ShopTestBase {

    /** The project of the product as its detail shows it. */
    private static JSONObject project(String pid) throws Exception {
        // openStream does a blocking GET against the server's base URL, and try-with-resources
        // closes the stream even when parsing throws.
        try (InputStream in = new URL(server.getBaseUrl() + "/product/view?product=" + pid).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("crowdfunding");
        }
    }

    /**
     * Enter on the project's detail opens the choice screen, whose agreement leads to the
     * checkout; two backings are counted there and submitted.
     */
    @Test
    public void backingRaisesProgressAndGoesOnToPay() throws Exception {
        signIn("10001");
        addAddress("10001");
        assertEquals(39, project("p5001").getInt("progress"));
        Intent choose = GoodSelectionTest.pressEnterOnDetail("p5001", "crowdfunding");
        ActivityController<GoodSelectionActivity> selection =
                Robolectric.buildActivity(GoodSelectionActivity.class, choose).setup().windowFocusChanged(true);
        SuiteTest.confirmPopup();
        Intent toCheckout = shadowOf(selection.get()).getNextStartedActivity();
        assertTrue(toCheckout.getBooleanExtra("CROWD_FUNDING", false));
        Activity checkout = launch(toCheckout).get();
        View root = checkout.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> checkout.findViewById(R.id.btn_submit_cf) != null
                && checkout.findViewById(R.id.btn_submit_cf).getVisibility() == View.VISIBLE));
        // The count field must hold focus for the right key to reach it. One right press raises
        // the count from 1 to 2, so the payable amount becomes 2 × 1999 = 3998.
        assertTrue(checkout.findViewById(R.id.count_item).requestFocus());
        checkout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("应付：3998元")));
        checkout.findViewById(R.id.btn_submit_cf).performClick();
        // Submit finishes the checkout only once the order is created. If it never finishes, the
        // assertion message is the screen's texts.
        assertTrue(texts(checkout.getWindow().getDecorView()).toString(), waitFor(checkout::isFinishing));
        Intent pay = shadowOf(checkout).getNextStartedActivity();
        assertEquals(CFPayActivity.class.getName(), pay.getComponent().getClassName());
        String orderId = pay.getStringExtra("ORDER_ID");
        // Submitting only creates the order, so it is still unpaid; payment is left to
        // CFPayActivity.
        assertEquals("unpaid", server.orders.get(orderId).getString("status"));

        JSONObject project = project("p5001");
        assertEquals(4, project.getInt("saled_count"));
        // saled_count is 4 after two backings, so two were counted before. Progress rose by 40,
        // from 39 to 79.
        assertEquals(79, project.getInt("progress"));
    }
}
