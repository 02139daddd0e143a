/*
 * Drives the bundle and add-on purchase screens against ShopServer. It reaches a product's detail
 * or checkout through GoodSelectionTest helpers, opens the screen that the detail or a checkout
 * box starts, and confirms there. It then checks both the result handed back to the caller and the
 * cart the server holds for the account. Screens started for a result are built by hand from the
 * recorded intent, and their result code and intent are read from the shadow once they finish.
 * Agreement popups are confirmed through the application's latest popup window.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bundle product: Enter on its detail opens the bundle, whose confirmation buys it. */
@RunWith(RobolectricTestRunner.class)
public class SuiteTest extends ShopTestBase {

    @Test
    public void confirmedBundleGoesToCheckoutAndCart() throws Exception {
        signIn("10001");
        // Returns the intent the detail starts on Enter; for this bundle product it must target
        // SuiteActivity.
        Intent suiteIntent = GoodSelectionTest.pressEnterOnDetail("p3001", "batch");
        assertEquals(SuiteActivity.class.getName(), suiteIntent.getComponent().getClassName());
        Activity suite = Robolectric.buildActivity(SuiteActivity.class, suiteIntent).setup().get();
        View root = suite.getWindow().getDecorView();
        // The title is the string resource formatted with the bundle's name, so the check follows
        // the resource's wording.
        String title = suite.getString(R.string.suite_title, "小米电视盒子套装");
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(title)));

        root.findViewById(R.id.confirm).performClick();
        Intent checkout = shadowOf(suite).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("g300101", checkout.getStringExtra("GID"));
        // The checkout gets the bundle's goods id and its item ids joined by "|".
        assertEquals("g100101|g100301", checkout.getStringExtra("ITEM_ID"));
        // Creating the checkout is enough for it to add the bundle to the account's cart on the
        // server.
        Robolectric.buildActivity(CheckoutActivity.class, checkout).setup();
        assertTrue(waitFor(() -> GoodSelectionTest.cartHas("10001", "g300101")));
    }

    /** The cart item of the goods in the account's cart, or null. */
    private static JSONObject cartItem(String uid, String gid) {
        // server.carts is keyed by uid. An account without a cart gives null, the loop does not
        // run, and null is returned.
        JSONArray cart = server.carts.get(uid);
        for (int i = 0; cart != null && i < cart.length(); i++) {
            // Compares on goods_id and returns the first matching line; the opt getters avoid
            // exceptions on lines that lack the field.
            if (gid.equals(cart.optJSONObject(i).optString("goods_id"))) {
                return cart.optJSONObject(i);
            }
        }
        return null;
    }

    /** Clicks the confirmation of the agreement popup the screen opened. */
    static void confirmPopup() {
        // Takes the last popup shown anywhere in the app, so the screen must have shown its popup
        // before this is called.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.confirm_button).performClick();
    }

    /**
     * Opens the checkout that the choice screen started, waits for its add-on box and checks it:
     * the screen the box opens, started for its result.
     */
    private static Intent checkBox(Intent checkoutIntent, int boxId) throws Exception {
        Activity checkout = launch(checkoutIntent).get();
        // The checkout's texts are the message if the box never becomes visible.
        assertTrue(texts(checkout.getWindow().getDecorView()).toString(), waitFor(() ->
                checkout.findViewById(boxId) != null && checkout.findViewById(boxId).getVisibility() == View.VISIBLE));
        checkout.findViewById(boxId).performClick();
        // Read from the for-result queue; an activity started without a request for a result would
        // not appear here.
        return shadowOf(checkout).getNextStartedActivityForResult().intent;
    }

    @Test
    public void wallMountIsAddedToCartAndItsItemReturned() throws Exception {
        signIn("10001");
        // the checkout of a TV whose cart line offers a wall mount
        Intent intent = checkBox(GoodSelectionTest.chooseTvVoiceEdition(), R.id.check_box_wallmount);
        assertEquals(WallMountActivity.class.getName(), intent.getComponent().getClassName());
        Activity wallMount = Robolectric.buildActivity(WallMountActivity.class, intent).setup().get();
        View root = wallMount.getWindow().getDecorView();
        String confirm = wallMount.getString(R.string.confirm_wall_mount);
        // Waits for both the install text and the confirm button, since the page fills in after it
        // loads.
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("专业师傅上门安装")
                && withText(root, confirm) != null));

        withText(root, confirm).performClick();
        assertTrue(waitFor(wallMount::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(wallMount).getResultCode());
        // The returned id must be the item_id the server gave the mount's cart line, which proves
        // the mount is in the cart.
        assertEquals(cartItem("10001", "g900101").getString("item_id"),
                shadowOf(wallMount).getResultIntent().getStringExtra("WALL_MOUNT_ITEM_ID"));
    }

    @Test
    public void insuranceAgreedInPopupIsAddedToCart() throws Exception {
        signIn("10001");
        // the checkout of a phone whose cart line offers an insurance
        Intent intent = checkBox(GoodSelectionTest.choosePhone(), R.id.check_box);
        assertEquals(InsuranceActivity.class.getName(), intent.getComponent().getClassName());
        // The insurance goods id reaches the screen as an extra.
        assertEquals("g900201", intent.getStringExtra("INSURANCE_GOODS_ID"));
        Activity insurance = Robolectric.buildActivity(InsuranceActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> insurance.findViewById(R.id.confirm_text) != null));

        insurance.findViewById(R.id.confirm_text).performClick();
        // Clicking confirm opens the agreement popup; the test then confirms that popup.
        confirmPopup();
        assertTrue(waitFor(insurance::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(insurance).getResultCode());
        assertEquals(cartItem("10001", "g900201").getString("item_id"),
                shadowOf(insurance).getResultIntent().getStringExtra("INSURANCE_ITEM_ID"));
    }

    @Test
    public void presaleAgreementAcceptedReturnsOk() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PresaleActivity.class)
                .putExtra("PID", "p1001");
        Activity presale = Robolectric.buildActivity(PresaleActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> presale.findViewById(R.id.btn_pay_select) != null));

        presale.findViewById(R.id.btn_pay_select).performClick();
        confirmPopup();
        // Checked at once, without waitFor: the test expects the popup's confirm to finish the
        // screen synchronously.
        assertTrue(presale.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(presale).getResultCode());
    }

    @Test
    public void phoneBundleIsAddedToCart() throws Exception {
        signIn("10001");
        // the checkout of the phone, whose bundle box opens the bundle choice
        Intent intent = checkBox(GoodSelectionTest.choosePhone(), R.id.check_box_suite);
        assertEquals(PhoneSuiteActivity.class.getName(), intent.getComponent().getClassName());
        Activity phoneSuite = Robolectric.buildActivity(PhoneSuiteActivity.class, intent).setup().get();
        View root = phoneSuite.getWindow().getDecorView();
        // the pager lays its pages out on the next frames
        assertTrue(texts(root).toString(), waitFor(() -> {
            // idleFor moves the looper clock forward 50 ms each round, so callbacks scheduled for
            // later frames run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return texts(root).contains("手机保护壳 黑色");
        }));
        root.findViewById(R.id.next_step).performClick();
        assertTrue(waitFor(phoneSuite::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(phoneSuite).getResultCode());
        // The cart must now hold goods 4001001; all carts are the message on failure.
        assertTrue(server.carts.toString(), cartItem("10001", "4001001") != null);
    }
}
