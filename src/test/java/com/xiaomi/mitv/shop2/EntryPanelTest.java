/*
 * Checks the manual panel EntryActivity, whose labelled buttons each start a screen, send a
 * request to the test server, or start a service. button finds a button by its label among the
 * panel's direct children. The test then reads, in turn, the started intents, the server's served
 * paths and the started services.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hand-test panel: its buttons open screens and send their requests to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EntryPanelTest extends ShopTestBase {

    /**
     * Only direct children of root_container are searched. A label that is not found fails the
     * test with an AssertionError naming it.
     */
    private static Button button(Activity panel, String label) {
        ViewGroup root = panel.findViewById(R.id.root_container);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void buttonsOpenScreensAndReachTheStandIn() throws Exception {
        signIn("10001");
        Activity panel = launch(new Intent().setClassName(
                "com.xiaomi.mitv.shop2", EntryActivity.class.getName())).get();

        button(panel, "buy").performClick();
        Intent detail = shadowOf(panel).getNextStartedActivity();
        assertEquals("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY", detail.getAction());
        // The detail intent carries the product as a URI ending in product=342.
        assertTrue(detail.getStringExtra("intent.shop.productid").endsWith("product=342"));

        button(panel, "bankList").performClick();
        button(panel, "alipay_auth").performClick();
        // The two requests run asynchronously, so the wait polls the server's list of served paths
        // until both appear.
        assertTrue(server.served.toString(), waitFor(() -> server.served.contains("/pay/banklistv2")
                && server.served.contains("/product/checkoutv2")));

        button(panel, "sync").performClick();
        java.util.List<String> services = new java.util.ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop collects every started
        // service once.
        for (Intent i; (i = shadowOf(panel).getNextStartedService()) != null; ) {
            services.add(i.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(SyncDataService.class.getName()));
    }
}
