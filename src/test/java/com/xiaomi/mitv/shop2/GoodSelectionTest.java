/*
 * Drives product detail screens into the goods choice screens and checks where each choice leads.
 * pressEnterOnDetail is the shared entry point: it loads a detail, waits for its price, lets the
 * overlay menu hide and returns whatever Enter started. Other test classes reuse it, together with
 * chooseTvVoiceEdition and choosePhone. Single-list products use GoodSelectionActivity and
 * multi_select products use GoodSelectionActivityV2. Each test builds the screen from the captured
 * intent, then checks the next started activity, the finishing flag, the screen's texts or the
 * server's carts map.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.model.ProductDetail;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing what to buy: Enter on the detail screen opens the choice of the product's goods. */
@RunWith(RobolectricTestRunner.class)
public class GoodSelectionTest extends ShopTestBase {

    /** Opens the detail of the product, waits for its price and presses Enter. */
    static Intent pressEnterOnDetail(String pid, String character) throws Exception {
        // launch returns a controller, and get() gives the running detail activity.
        Activity detail = launch(DetailTest.detailIntent(pid, character)).get();
        View price = detail.findViewById(R.id.price_tag);
        // A visible price tag means the detail data has loaded; pressing Enter earlier may start
        // nothing.
        assertTrue(waitFor(() -> price.getVisibility() == View.VISIBLE));
        // the menu shown on the first picture hides by itself after half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // This is null if Enter started nothing, and callers dereference it at once.
        return shadowOf(detail).getNextStartedActivity();
    }

    /**
     * Reads the user's cart from the server's carts map. A user with no cart gives null, which
     * ends the loop at once and returns false. Entries match on their goods_id string.
     */
    static boolean cartHas(String uid, String gid) {
        JSONArray cart = server.carts.get(uid);
        for (int i = 0; cart != null && i < cart.length(); i++) {
            if (gid.equals(cart.optJSONObject(i).optString("goods_id"))) {
                return true;
            }
        }
        return false;
    }

    /** The checkout that the TV's choice screen starts for its voice edition. */
    static Intent chooseTvVoiceEdition() throws Exception {
        Intent choose = pressEnterOnDetail("p1001", "physical");
        assertEquals(GoodSelectionActivity.class.getName(), choose.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its goods request is
        // already sent.
        Activity selection = Robolectric.buildActivity(GoodSelectionActivity.class, choose).setup().get();
        View root = selection.getWindow().getDecorView();
        // Builds the row's text the same way the screen does, from good_item_text with the name
        // and the price. Waiting for this exact string shows that the goods list has loaded.
        String voice = selection.getString(R.string.good_item_text, "43英寸 语音版", "1599");
        // Passing the screen's texts as the message shows what was on screen if the wait times
        // out.
        assertTrue(texts(root).toString(), waitFor(() -> withText(root, voice) != null));

        withText(root, voice).performClick();
        Intent checkout = shadowOf(selection).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        return checkout;
    }

    @Test
    public void chosenVariantGoesToCheckoutAndCart() throws Exception {
        signIn("10001");
        Intent checkout = chooseTvVoiceEdition();
        // The GID extra carries the goods id of the clicked row.
        assertEquals("g100102", checkout.getStringExtra("GID"));
        // Only a signed-in checkout adds the goods to the server cart. The request runs in the
        // background, so the cart is polled.
        Robolectric.buildActivity(CheckoutActivity.class, checkout).setup();
        assertTrue(waitFor(() -> cartHas("10001", "g100102")));
    }

    @Test
    public void singleGoodOnSaleGoesStraightToCheckout() throws Exception {
        Intent choose = pressEnterOnDetail("p2002", "physical");
        Activity selection = Robolectric.buildActivity(GoodSelectionActivity.class, choose).setup().get();
        // With only one goods on sale, the choice screen finishes during setup and forwards to
        // checkout without showing a list.
        assertTrue(selection.isFinishing());
        Intent checkout = shadowOf(selection).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("g200201", checkout.getStringExtra("GID"));
    }

    @Test
    public void nothingOnSaleShowsTheProductsMessage() throws Exception {
        Intent choose = pressEnterOnDetail("p1002", "physical");
        Activity selection = Robolectric.buildActivity(GoodSelectionActivity.class, choose).setup().get();
        View root = selection.getWindow().getDecorView();
        // The sold-out message is built from the product name followed by the sold-out wording.
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("小米电视4 55英寸已售罄")));
    }

    /** The option value view of the row whose value has the name. */
    static View optionValue(View view, String name) {
        // Scans every view under the root and returns the first one whose tag is a TagOptionsValue
        // with that name, or null.
        for (View v : find(view, View.class)) {
            if (v.getTag() instanceof ProductDetail.TagOptionsValue
                    && name.equals(((ProductDetail.TagOptionsValue) v.getTag()).name)) {
                return v;
            }
        }
        return null;
    }

    /** The checkout that the phone's choice screen starts for 陶瓷白, 6GB+128GB. */
    static Intent choosePhone() throws Exception {
        Intent choose = pressEnterOnDetail("p4001", "multi_select");
        assertEquals(GoodSelectionActivityV2.class.getName(), choose.getComponent().getClassName());
        Activity selection = Robolectric.buildActivity(GoodSelectionActivityV2.class, choose).setup().get();
        View root = selection.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> optionValue(root, "陶瓷白") != null));

        // The colour is focused first, and the looper is idled a second, so the version row
        // reflects that colour before the version is picked. The click on the version then
        // confirms the goods for both values.
        optionValue(root, "陶瓷白").requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View version = optionValue(root, "6GB+128GB");
        version.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        version.performClick();
        Intent checkout = shadowOf(selection).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        return checkout;
    }

    /** The chosen goods go to the checkout with the phone's type, for its bundles. */
    @Test
    public void colourAndVersionPickTheirGoods() throws Exception {
        Intent checkout = choosePhone();
        // g400103 is the goods the server data gives for this colour and version pair.
        assertEquals("g400103", checkout.getStringExtra("GID"));
        assertEquals("mi6", checkout.getStringExtra("PHONE_TYPE"));
    }

    /** A product with no option rows: confirm picks no goods, so the choice screen stays open. */
    @Test
    public void confirmWithoutOptionRowsStaysOnChoice() throws Exception {
        // Finds the p4001 entry in the server's shared details data. If there were several, the
        // last match would win.
        JSONArray details = server.data.getJSONArray("details");
        JSONObject phone = null;
        for (int i = 0; i < details.length(); i++) {
            if ("p4001".equals(details.getJSONObject(i).optString("product_id"))) {
                phone = details.getJSONObject(i);
            }
        }
        JSONArray options = phone.getJSONArray("tag_options");
        // This edits the shared server data in place. The finally block puts the original array
        // back so later tests still see the option rows.
        phone.put("tag_options", new JSONArray());
        try {
            Intent choose = pressEnterOnDetail("p4001", "multi_select");
            Activity selection = Robolectric.buildActivity(GoodSelectionActivityV2.class, choose).setup().get();
            View root = selection.getWindow().getDecorView();
            assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("小米手机6")));

            selection.findViewById(R.id.confirm).performClick();
            // No next started activity means confirm started nothing.
            assertNull(shadowOf(selection).getNextStartedActivity());
            assertFalse(selection.isFinishing());
            assertTrue(texts(root).toString(), texts(root).contains("小米手机6"));
        } finally {
            phone.put("tag_options", options);
        }
    }

    @Test
    public void noGoodScreenShowsItsMessage() throws Exception {
        // Started with an explicit intent, not through a detail screen.
        Activity noGood = Robolectric.buildActivity(NoGoodActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NoGoodActivity.class)).setup().get();
        View root = noGood.getWindow().getDecorView();
        // the message of its pinned string id
        String message = noGood.getString(2131230804);
        // The message is polled because the text is set after layout.
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(message)));
    }
}
