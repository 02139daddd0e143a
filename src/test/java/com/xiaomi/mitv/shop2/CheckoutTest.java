/*
 * Tests the checkout screen and the screens it opens: the submit check for a missing address, the
 * coupon, delivery-time and invoice choices, the drone insurance form, the phone-shop back page
 * and the queued checkout. Each test launches the checkout (mostly through CartTest's helpers,
 * which cache the product detail first) and waits for rendered text. Screens started for result
 * are launched by hand from the recorded intent, and their results are passed back with
 * receiveResult. Totals are checked as the due amount text, where the account's coupon takes 100
 * off 1499.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.xiaomi.mitv.shop2.fragment.CheckoutFragment;
import com.xiaomi.mitv.shop2.widget.MyEditText2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The checkout screen: its submit rule and the choice screens that return into it. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends ShopTestBase {

    /** The checkout of the flash-sale booking (its own submit button), for an account with no address. */
    @Test
    public void submitWithoutAddressShowsEmptyAddressError() throws Exception {
        // The account gets no address, so the checkout shows the add-address prompt instead of
        // one.
        signIn("10001");
        CartTest.fetchDetail("p1001");
        // IS_AUTO_MIAOSHA gives the checkout the btn_submit_cf button that the test presses.
        Activity checkout = launch(new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("PID", "p1001").putExtra("GID", "g100101").putExtra("IS_AUTO_MIAOSHA", true)).get();
        assertTrue(waitFor(() -> checkout.findViewById(R.id.btn_submit_cf) != null
                && checkout.findViewById(R.id.btn_submit_cf).getVisibility() == View.VISIBLE));
        assertTrue(texts(checkout.getWindow().getDecorView()).contains(checkout.getString(R.string.add_address)));

        checkout.findViewById(R.id.btn_submit_cf).performClick();
        String message = checkout.getString(R.string.address_is_empty);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message)));
        // The refused submit must not have created any order on the server.
        assertTrue(server.orders.isEmpty());
    }

    /**
     * The account's coupon is applied at once; without it the full price is due; on the coupon
     * screen a typed unknown code is refused and the listed coupon brings the discount back.
     */
    @Test
    public void couponChoiceReprices() throws Exception {
        signIn("10001");
        Activity checkout = CartTest.openCheckout("p1001", "g100101");
        View root = checkout.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("应付：1399元")));

        CheckBox coupon = checkout.findViewById(R.id.coupon_check_box);
        // Unchecking the automatically applied coupon brings the due back to the full 1499.
        coupon.performClick();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("应付：1499元")));

        // Checking the box again opens the coupon screen for result instead of reapplying the
        // coupon at once.
        coupon.performClick();
        ShadowActivity.IntentForResult couponIntent = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(CouponActivity.class.getName(), couponIntent.intent.getComponent().getClassName());
        Activity coupons = launch(couponIntent.intent).get();
        assertTrue(waitFor(() -> coupons.findViewById(R.id.coupon_list) != null));
        ((MyEditText2) coupons.findViewById(R.id.coupon_edit)).setText("nosuchcode");
        coupons.findViewById(R.id.coupon_btn_input).performClick();
        // An unknown typed code is refused with a toast, and the coupon screen stays open.
        assertTrue(waitFor(() -> "优惠券无效".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(coupons.isFinishing());
        ListView list = coupons.findViewById(R.id.coupon_list);
        assertTrue(texts(list).toString(), texts(list).toString().contains("满1000减100"));
        // Picking the listed coupon finishes the screen at once; its result is handed back and the
        // discount returns.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(coupons.isFinishing());
        shadowOf(checkout).receiveResult(couponIntent.intent, shadowOf(coupons).getResultCode(), null);
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("应付：1399元")));
    }

    /**
     * Delivery time and a company invoice with its typed title (a blank one is refused), chosen on
     * their screens, show on the checkout.
     */
    @Test
    public void deliveryAndInvoiceChoicesReturnIntoCheckout() throws Exception {
        signIn("10001");
        CartTest.fetchDetail("p1001");
        // The controller is kept so that the checkout can be paused and resumed after both choices
        // are made.
        ActivityController<Activity> controller = launch(new Intent(RuntimeEnvironment.getApplication(),
                CheckoutActivity.class).putExtra("PID", "p1001").putExtra("GID", "g100101")
                .putExtra("GOOD_STATUS", 1));
        Activity checkout = controller.get();
        View root = checkout.getWindow().getDecorView();
        assertTrue(waitFor(() -> checkout.findViewById(R.id.deliver_time_item) != null));

        checkout.findViewById(R.id.deliver_time_item).performClick();
        Activity deliver = launch(shadowOf(checkout).getNextStartedActivity()).get();
        // Picking btn_2 finishes the delivery screen at once; neither choice screen's result is
        // passed back with receiveResult.
        deliver.findViewById(R.id.btn_2).performClick();
        assertTrue(deliver.isFinishing());

        checkout.findViewById(R.id.invoice_item).performClick();
        Activity invoice = launch(shadowOf(checkout).getNextStartedActivity()).get();
        button(invoice, "单位发票").performClick();
        ShadowActivity.IntentForResult titleIntent = shadowOf(invoice).getNextStartedActivityForResult();
        Activity title = launch(titleIntent.intent).get();
        // A blank title is refused with a toast, and the screen stays open.
        title.findViewById(R.id.btn_ok).performClick(); // no title yet
        assertEquals(title.getString(R.string.invoice_title_empty), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(title.isFinishing());
        ((MyEditText2) title.findViewById(R.id.edit_text)).setText("某某科技有限公司");
        title.findViewById(R.id.btn_ok).performClick();
        // The title screen's result goes to the invoice screen, which then finishes.
        shadowOf(invoice).receiveResult(titleIntent.intent, shadowOf(title).getResultCode(),
                shadowOf(title).getResultIntent());
        assertTrue(invoice.isFinishing());

        // The pause and resume make the checkout show the delivery time and invoice type that were
        // chosen.
        controller.pause().resume();
        assertTrue(texts(root).toString(), texts(root).contains(checkout.getString(R.string.deliver_time_working_day))
                && texts(root).contains("单位发票"));
    }

    /**
     * Returns the first Button whose text equals the given text exactly, or null if there is none.
     */
    private static View button(Activity activity, String text) {
        for (Button b : find(activity.getWindow().getDecorView(), Button.class)) {
            if (text.equals(b.getText().toString())) {
                return b;
            }
        }
        return null;
    }

    /**
     * The drone insurance form the crowd-funding checkout opens: a phone number of the wrong length
     * is refused; its agreement is fetched and shown; once the terms are accepted the insured's
     * details go back to the checkout.
     */
    @Test
    public void droneInsuranceFormReturnsInsured() throws Exception {
        Activity drone = launch(new Intent(RuntimeEnvironment.getApplication(), DroneActivity.class)
                .putExtra("PID", "p1001")).get();
        ((EditText) drone.findViewById(R.id.et_name)).setText("孙七");
        ((EditText) drone.findViewById(R.id.et_tel)).setText("1380013800");
        ((EditText) drone.findViewById(R.id.et_id)).setText("11010119900307123X");
        // The latest popup is captured first so a later one can be told apart.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        button(drone, "下一步").performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == before);

        drone.findViewById(R.id.drone_protocol).performClick();
        Intent protocolIntent = shadowOf(drone).getNextStartedActivity();
        // The agreement link asks for protocol 107, whose text the protocol screen fetches and
        // shows.
        assertEquals("107", protocolIntent.getStringExtra("PROTOCOL_ID_KEY"));
        Activity protocol = launch(protocolIntent).get();
        View root = protocol.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).toString().contains("请遵守当地法规")));

        ((EditText) drone.findViewById(R.id.et_tel)).setText("13800138000");
        button(drone, "下一步").performClick();
        PopupWindow terms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(terms != before && terms.isShowing());
        terms.getContentView().findViewById(R.id.finance_procotol_accept).performClick();
        // Accepting the terms finishes the form with RESULT_OK and the insured's name, phone and
        // id.
        assertTrue(drone.isFinishing());
        Intent result = shadowOf(drone).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(drone).getResultCode());
        assertEquals("孙七", result.getStringExtra("INSURANCE_NAME"));
        assertEquals("13800138000", result.getStringExtra("TEL_KEY"));
        assertEquals("11010119900307123X", result.getStringExtra("INSURANCE_ID"));
    }

    /** Back on the checkout of goods the phone shop sells shows their QR page, whose button opens the one-yuan shop. */
    @Test
    public void backOnPhoneShopGoodsShowsTheirQrPage() throws Exception {
        signIn("10001");
        Activity checkout = CartTest.openCheckout("p2002", "g200201");
        // The checkout fragment must be visible before back is pressed, so that back acts on the
        // checkout itself.
        assertTrue(waitFor(() -> checkout.getFragmentManager().findFragmentByTag(
                CheckoutFragment.class.getCanonicalName()) != null
                && checkout.getFragmentManager().findFragmentByTag(CheckoutFragment.class.getCanonicalName()).isVisible()));
        // For p2002, back does not close the checkout; it switches to the QR page.
        checkout.onBackPressed();
        assertFalse(checkout.isFinishing());
        View root = checkout.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains(checkout.getString(R.string.goto_mobile))));

        checkout.findViewById(R.id.btn_goto_mi_one).performClick();
        // The button fires this action and then closes the checkout.
        assertEquals("xiaomi.mitv.shop2.action.MI_ONE_ACTIVITY", shadowOf(checkout).getNextStartedActivity().getAction());
        assertTrue(checkout.isFinishing());
    }

    /**
     * A checkout the shop queues (code 1000003, the seconds in info) shows the wait page for that
     * long, then says it failed (the test clock may run the wait out at once).
     */
    @Test
    public void queuedCheckoutWaitsThenFails() throws Exception {
        signIn("10001");
        Activity checkout = CartTest.openCheckout("p1002", "g100201"); // queued for 2 s
        View root = checkout.getWindow().getDecorView();
        String failed = checkout.getString(R.string.fail_to_get_hd);
        // The queued wait may end at once on the test clock, so only the final failure text is
        // awaited.
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(failed)));
        // Once it has failed, the waiting-in-queue text is gone.
        assertFalse(texts(root).contains("排队中"));
    }
}
