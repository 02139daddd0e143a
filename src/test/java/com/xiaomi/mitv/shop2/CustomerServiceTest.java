/*
 * Checks after-sales of a paid order: a return is filed with a problem text, and the order detail
 * then offers its progress instead. The order is created through OrderTest, taken through
 * JDActivity's confirm step, marked paid on the server and then opened from the order list.
 * pressReturn is used twice on the same detail screen, first for the return label and later for
 * the progress label. Each time it clears earlier started intents, so only the screen its key
 * press starts is launched.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** After-sales of a paid JD order's goods: the return form with its problem text, then its progress. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest extends ShopTestBase {

    /** The product row's return button once it shows the text, pressed with OK. */
    private static Activity pressReturn(Activity detail, int text) throws Exception {
        ((RecyclerView) detail.findViewById(R.id.order_detail_list_view)).scrollToPosition(2);
        // Scrolling to position 2 brings the product row into view. The wait then polls until the
        // button exists, is visible and carries exactly the wanted string, which tells the return
        // state apart from the progress state.
        assertTrue(texts(detail.getWindow().getDecorView()).toString(), waitFor(() -> {
            TextView b = detail.findViewById(R.id.return_product_button);
            return b != null && b.getVisibility() == View.VISIBLE && detail.getString(text).equals(b.getText().toString());
        }));
        // getNextStartedActivity removes the intent it returns, so looping until null empties the
        // queue.
        while (shadowOf(detail).getNextStartedActivity() != null) {
            // screens started earlier (the detail itself): only the one the key starts counts
        }
        View row = detail.findViewById(R.id.order_item_root);
        assertTrue(row.requestFocus());
        // The key goes to the focused row, not the button; DPAD_CENTER is the OK key that starts
        // the return or progress screen.
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        return launch(shadowOf(detail).getNextStartedActivity()).get();
    }

    @Test
    public void returnOfJdGoodsThenItsProgress() throws Exception {
        signIn("10001");
        String orderId = OrderTest.submitOrder("10001", "g100101");
        // the order goes to JD on JDActivity, as the pay screen's JD button opens it; the test pays it
        Activity jd = launch(new Intent(RuntimeEnvironment.getApplication(), JDActivity.class)
                .putExtra("ORDER_ID", orderId).putExtra("ANONYMOUS_BUY", false).putExtra("UID", "10001")).get();
        assertTrue(waitFor(() -> jd.findViewById(R.id.jd_btn_ok) != null));
        jd.findViewById(R.id.jd_btn_ok).performClick();
        assertTrue(waitFor(() -> jd.findViewById(R.id.jd_done_title_2) != null));
        JSONObject order = server.orders.get(orderId);
        // The order is marked paid on the server before any order screen is opened, so the list
        // and detail load it as paid.
        server.markPaid(orderId);

        Activity list = OrderTest.openMyOrders();
        OrderTest.row(list, OrderTest.goodsName(orderId)).performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        // The list starts the detail for a result, with TYPE_KEY 1 for this order; 0 would mean
        // the extra is absent.
        assertEquals(1, detailIntent.getIntExtra("TYPE_KEY", 0));
        ActivityController<Activity> controller = launch(detailIntent);
        Activity detail = controller.get();
        Activity service = pressReturn(detail, R.string.return_button_text);
        assertEquals(CustomerServiceActivity.class, service.getClass());
        assertTrue(waitFor(() -> service.findViewById(R.id.problem_desc_item) != null));

        service.findViewById(R.id.problem_desc_item).performClick();
        ShadowActivity.IntentForResult descIntent = shadowOf(service).getNextStartedActivityForResult();
        // The description screen is launched from the intent the service asked for, so its result
        // can be handed back below.
        Activity desc = launch(new Intent(descIntent.intent)).get();
        ((EditText) desc.findViewById(R.id.problem_edit)).setText("屏幕有亮点");
        desc.onBackPressed();
        // receiveResult calls the service's onActivityResult with what the description screen set
        // on back. This is how the problem text reaches the form before submit.
        shadowOf(service).receiveResult(descIntent.intent, shadowOf(desc).getResultCode(), shadowOf(desc).getResultIntent());
        service.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(service::isFinishing));
        assertEquals(service.getString(R.string.customer_service_return_ok), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // order still refers to the server's record read before payment, and the problem text is
        // expected on its first item.
        assertEquals("屏幕有亮点", order.getJSONArray("items").getJSONObject(0).getString("afs_question"));

        // Pause then resume returns the detail to the foreground, as after coming back from the
        // service screen. pressReturn then waits for the label to change to the progress text.
        controller.pause().resume();
        Activity progress = pressReturn(detail, R.string.return_button_progress_text);
        assertEquals(CustomerServiceProgressActivity.class, progress.getClass());
        View root = progress.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("您的服务单已提交，等待审核")));
    }
}
