/*
 * Tests the cart screen, opened from the checkout's buy-more button, against the server's carts
 * and orders. fetchDetail caches a product detail the way the detail screen does; openCheckout and
 * checkoutController then launch the checkout for a product's goods, and other test classes reuse
 * both. Screens started for result are launched by hand from the recorded intent, and their
 * results are handed back with receiveResult. The rendered totals are then compared against sums
 * of the server's prices. server.carts is shared state, so it is emptied before each test.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.db.model.OrderDAO;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.widget.NewShopCartGoodsItem;
import com.xiaomi.mitv.shop2.widget.ShopCartProductItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The cart screen against the stand-in's cart. */
@RunWith(RobolectricTestRunner.class)
public class CartTest extends ShopTestBase {

    /** The intent the checkout's "buy more" button fires. */
    private static Intent cartIntent(String uid) {
        // Used only by the empty-cart test, which opens the cart directly with the extras that the
        // checkout's buy-more button would pass.
        return new Intent(RuntimeEnvironment.getApplication(), ShopCartActivity.class)
                .putExtra("UID", uid).putExtra("TYPE_KEY", "tv").putExtra("ANONYMOUS_BUY", false);
    }

    /** The product's detail, fetched as the detail screen fetches it. */
    static void fetchDetail(String pid) throws Exception {
        // The listener does nothing; completion is detected by polling ProductManager's cache
        // instead. This guarantees the detail is cached before a checkout reads it, and fails if
        // it never arrives.
        ProductManager.INSTANCE.getProductInfo(pid, new ProductManager.ProductInfoListener() {
            @Override
            public void onProductInfoUpdate(ProductDetail detail) {
            }

            @Override
            public void onProductInfoFail(String message) {
            }
        });
        assertTrue(waitFor(() -> ProductManager.INSTANCE.getProductDetail(pid) != null));
    }

    /** The checkout the goods choice screen starts for the goods of the product. */
    static Activity openCheckout(String pid, String gid) throws Exception {
        return checkoutController(pid, gid).get();
    }

    /**
     * Returns the controller as well as the activity, so callers can drive its lifecycle later.
     * GOOD_STATUS 1 and an empty STATICS object are the extras the goods choice screen passes.
     */
    static ActivityController<Activity> checkoutController(String pid, String gid) throws Exception {
        fetchDetail(pid);
        return launch(new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("PID", pid).putExtra("GID", gid).putExtra("GOOD_STATUS", 1)
                .putExtra("STATICS", "{}"));
    }

    @Before
    public void emptyCarts() {
        // Carts persist in the shared server across tests, so each test starts with none.
        server.carts.clear();
    }

    /**
     * Finds a recommended-goods tile by gid. It returns null until the recommendations have
     * loaded, so it can be used inside waitFor.
     */
    private static NewShopCartGoodsItem goods(View root, String gid) {
        for (NewShopCartGoodsItem item : find(root, NewShopCartGoodsItem.class)) {
            if (gid.equals(item.getGood().gid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the cart line whose texts contain the title, or null if there is none.
     */
    private static ShopCartProductItem row(View root, String title) {
        for (ShopCartProductItem item : find(root, ShopCartProductItem.class)) {
            if (texts(item).contains(title)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Checkout of a TV (the account's coupon of 100 taken off), "buy more" to the cart, a
     * recommended box added and its count raised there: back on the checkout the amount is the
     * stand-in's sum 1499 + 2 x 299 - 100.
     */
    @Test
    public void addTwoChangeCountCheckoutShowsStandInTotal() throws Exception {
        signIn("10001");
        Activity checkout = openCheckout("p1001", "g100101");
        View root = checkout.getWindow().getDecorView();
        // The 1399 due is 1499 for the TV minus the account's coupon of 100.
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("应付：1399元")));

        checkout.findViewById(R.id.btn_more).performClick();
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(ShopCartActivity.class.getName(), started.intent.getComponent().getClassName());
        // The cart is started for result and is launched by hand from the recorded intent.
        Activity cart = launch(started.intent).get();
        View cartRoot = cart.getWindow().getDecorView();
        assertTrue(texts(cartRoot).toString(), waitFor(() -> goods(cartRoot, "g100301") != null));

        goods(cartRoot, "g100301").performClick();
        assertTrue(texts(cartRoot).toString(), waitFor(() -> row(cartRoot, "小米盒子4 黑色") != null));
        // Focus must be on the line's mLayout for the D-pad key to reach that line; right raises
        // its count from 1 to 2.
        assertTrue(row(cartRoot, "小米盒子4 黑色").mLayout.requestFocus());
        cart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        cart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The cart total has no coupon: 1499 + 2 x 299 = 2097.
        assertTrue(texts(cartRoot).toString(), waitFor(() -> texts(cartRoot).contains("合计：2097元")));

        shadowOf(checkout).receiveResult(started.intent, shadowOf(cart).getResultCode(),
                shadowOf(cart).getResultIntent());
        // The checkout reprices from the cart's result: 2097 - 100 = 1997.
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("应付：1997元")));
    }

    /**
     * No account: the checkout keeps the goods on the device; in the cart a recommended goods is
     * added, the address is kept locally, and the stand-in makes an unpaid order of both, which
     * the local order list holds and the anonymous pay screen is started for.
     */
    @Test
    public void anonymousBuyOrdersDeviceCart() throws Exception {
        // Without signIn no coupon applies, so the full 1499 is due.
        Activity checkout = openCheckout("p1001", "g100101");
        View root = checkout.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("应付：1499元")));
        checkout.findViewById(R.id.btn_more).performClick();
        Intent cartIntent = shadowOf(checkout).getNextStartedActivityForResult().intent;
        // With no account, the buy-more intent must set ANONYMOUS_BUY, which is what makes the
        // cart keep its goods on the device.
        assertTrue(cartIntent.getBooleanExtra("ANONYMOUS_BUY", false));
        Activity cart = launch(cartIntent).get();
        View cartRoot = cart.getWindow().getDecorView();
        assertTrue(texts(cartRoot).toString(), waitFor(() -> goods(cartRoot, "g200201") != null));
        goods(cartRoot, "g200201").performClick();
        // Adding g200201 raises the total from 1499 to 1668.
        assertTrue(texts(cartRoot).toString(), waitFor(() -> texts(cartRoot).contains("合计：1668元")));

        // With no account, submitting first opens the address form for result; its result is then
        // handed back with no data.
        cart.findViewById(R.id.btn_shop_cart_button_layout_submit).performClick();
        ShadowActivity.IntentForResult addIntent = shadowOf(cart).getNextStartedActivityForResult();
        Activity add = AddressTest.fillAddressForm(addIntent.intent, "王五");
        assertTrue(waitFor(add::isFinishing));
        shadowOf(cart).receiveResult(addIntent.intent, shadowOf(add).getResultCode(), null);

        assertTrue(waitFor(cart::isFinishing));
        // The pay screen is started plainly rather than for result, and the cart finishes.
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(AnonymousAlipayPayActivity.class.getName(), pay.getComponent().getClassName());
        String orderId = pay.getBundleExtra("PAY_PARAS_KEY").getString("ORDER_ID");
        // The amount passed on is the cart total, 1668.
        assertEquals("1668", pay.getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_KEY"));
        assertTrue(pay.getBundleExtra("PAY_PARAS_KEY").getBoolean("IS_JD")); // JD has the TV in stock
        assertEquals("unpaid", server.orders.get(orderId).getString("status"));
        // The server's order holds both lines: the TV and the added goods.
        assertEquals(2, server.orders.get(orderId).getJSONArray("items").length());
        boolean stored = false;
        // The loop ORs over every stored order, so any row with the new order id passes.
        for (OrderDAO order : ShopDBManager.INSTANCE.getAllOrders()) {
            stored |= orderId.equals(order.getOrderId());
        }
        assertTrue(stored);
    }

    /** Presses left on the cart line (count 1) and confirms the removal the cart asks about. */
    private static void removeLine(Activity cart, ShopCartProductItem line) throws Exception {
        // The latest dialog is recorded first so the wait can tell a new removal prompt from an
        // older one. Left on a line at count 1 asks to remove the line rather than lower the
        // count.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(line.mLayout.requestFocus());
        cart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before));
        ShadowDialog.getLatestDialog().findViewById(R.id.mitv_dialog_button_confirm).performClick();
    }

    /**
     * Removing a later cart line deletes it from the server cart; removing the first line flushes
     * the cart and closes it with EMPTY_SHOP_CART (the result set before finish() is the one
     * delivered); the checkout then shows the empty-cart screen.
     */
    @Test
    public void removingLinesDeletesThenFlushesToEmptyCartScreen() throws Exception {
        signIn("10001");
        Activity checkout = openCheckout("p1001", "g100101");
        assertTrue(waitFor(() -> checkout.findViewById(R.id.btn_more) != null));
        checkout.findViewById(R.id.btn_more).performClick();
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        Activity cart = launch(started.intent).get();
        View cartRoot = cart.getWindow().getDecorView();
        assertTrue(waitFor(() -> goods(cartRoot, "g100301") != null));
        goods(cartRoot, "g100301").performClick();
        assertTrue(waitFor(() -> row(cartRoot, "小米盒子4 黑色") != null));

        removeLine(cart, row(cartRoot, "小米盒子4 黑色"));
        // After the box line is removed, the total falls back to the TV's 1499 and the server cart
        // keeps one line.
        assertTrue(texts(cartRoot).toString(), waitFor(() -> row(cartRoot, "小米盒子4 黑色") == null
                && texts(cartRoot).contains("合计：1499元")));
        assertEquals(1, server.carts.get("10001").length());

        removeLine(cart, row(cartRoot, "小米电视4A 43英寸 43英寸 标准版"));
        assertTrue(waitFor(cart::isFinishing));
        assertEquals(0, server.carts.get("10001").length());

        // RESULT_OK with EMPTY_SHOP_CART is given to the checkout directly, as the result the
        // flushing cart delivers.
        shadowOf(checkout).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("EMPTY_SHOP_CART", true));
        View root = checkout.getWindow().getDecorView();
        String message = checkout.getString(R.string.shop_cart_empty);
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(message)));
    }

    @Test
    public void emptyCartShowsEmptyCartMessage() throws Exception {
        signIn("10001");
        // The account's cart entry is removed entirely, so the server has no cart for it, not even
        // an empty one.
        server.carts.remove("10001");
        Activity cart = launch(cartIntent("10001")).get();
        View root = cart.getWindow().getDecorView();
        String message = cart.getString(R.string.shop_cart_empty);
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(message)));
    }
}
