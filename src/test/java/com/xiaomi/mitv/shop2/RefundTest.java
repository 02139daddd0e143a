package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.xiaomi.mitv.shop2.widget.MyEditText2;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The refund of a paid order: the captcha image, and a wrong captcha code refused with its error. */
@RunWith(RobolectricTestRunner.class)
public class RefundTest extends ShopTestBase {

    /** The refund screen of the test-paid order, as its detail's refund button opens it. */
    private static Activity openRefund(String orderId) throws Exception {
        return refundScreen(orderId).get();
    }

    /** The same screen's controller, for a case that takes the screen through its end. */
    private static ActivityController<Activity> refundScreen(String orderId) throws Exception {
        server.markPaid(orderId);
        Activity detail = OrderTest.openDetail(OrderTest.openMyOrders(), orderId);
        OrderTest.button(detail, R.string.refund_apply).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(RefundActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<Activity> screen = launch(intent);
        Activity refund = screen.get();
        assertTrue(waitFor(() -> refund.findViewById(R.id.iv_refund_code) != null));
        assertTrue(((ImageView) refund.findViewById(R.id.iv_refund_code)).getDrawable() != null);
        ((MyEditText2) refund.findViewById(R.id.reason_edit_text)).setText("不想要了");
        return screen;
    }

    /**
     * The digits of a new captcha image, read as a person reads its seven-segment figures (the
     * app's own Bitmap has no pixels under Robolectric): this image's code is the one now due.
     */
    private static String readNewCaptcha() throws Exception {
        BufferedImage image = ImageIO.read(new URL(server.getBaseUrl() + "/refund/code"));
        int[][] centres = {{8, 7}, {16, 15}, {16, 33}, {8, 40}, {1, 33}, {1, 15}, {8, 23}};
        int[] shapes = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int shape = 0;
            for (int seg = 0; seg < 7; seg++) {
                if ((image.getRGB(10 + i * 28 + centres[seg][0], centres[seg][1]) & 0xffffff) == 0x203080) {
                    shape |= 1 << seg;
                }
            }
            for (int d = 0; d < 10; d++) {
                if (shapes[d] == shape) {
                    code.append(d);
                }
            }
        }
        return code.toString();
    }

    private static PopupWindow smsDialog() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing()
                && popup.getContentView().findViewById(R.id.sms_edit_text) != null ? popup : null;
    }

    private static void enterSms(String code) {
        View content = smsDialog().getContentView();
        ((MyEditText2) content.findViewById(R.id.sms_edit_text)).setText(code);
        content.findViewById(R.id.btn_refund_confirm_ok).performClick();
    }

    /**
     * The captcha's code brings the SMS confirmation; a wrong SMS code is refused with its
     * error; the right one refunds the order and closes the screen.
     */
    @Test
    public void smsCodeConfirmsRefund() throws Exception {
        signIn("10001");
        String orderId = OrderTest.submitOrder("10001", "g100101");
        Activity refund = openRefund(orderId);
        ((MyEditText2) refund.findViewById(R.id.refund_code)).setText(readNewCaptcha());
        refund.findViewById(R.id.btn_refund_confirm).performClick();
        assertTrue(waitFor(() -> smsDialog() != null));

        enterSms("000000");
        String invalid = refund.getString(R.string.sms_invalid);
        assertTrue(waitFor(() -> invalid.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals("paid", server.orders.get(orderId).getString("status"));

        enterSms("135790");
        String done = refund.getString(R.string.refund_success);
        assertTrue(waitFor(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals("refunding", server.orders.get(orderId).getString("status"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(refund.isFinishing());
    }

    /** Leaving the screen within the second after the refund succeeds, before it closes itself, is safe. */
    @Test
    public void leavingRightAfterRefundSucceedsIsSafe() throws Exception {
        signIn("10001");
        String orderId = OrderTest.submitOrder("10001", "g100101");
        ActivityController<Activity> screen = refundScreen(orderId);
        Activity refund = screen.get();
        ((MyEditText2) refund.findViewById(R.id.refund_code)).setText(readNewCaptcha());
        refund.findViewById(R.id.btn_refund_confirm).performClick();
        assertTrue(waitFor(() -> smsDialog() != null));
        enterSms("135790");
        String done = refund.getString(R.string.refund_success);
        assertTrue(waitFor(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        refund.onBackPressed();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("refunding", server.orders.get(orderId).getString("status"));
    }

    @Test
    public void wrongCaptchaCodeShowsItsError() throws Exception {
        signIn("10001");
        String orderId = OrderTest.submitOrder("10001", "g200201");
        Activity refund = openRefund(orderId);
        ((MyEditText2) refund.findViewById(R.id.refund_code)).setText("abcd");
        refund.findViewById(R.id.btn_refund_confirm).performClick();
        String error = refund.getString(R.string.refund_code_invalid);
        assertTrue(waitFor(() -> error.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals("", ((MyEditText2) refund.findViewById(R.id.refund_code)).getInputText());
        assertEquals("paid", server.orders.get(orderId).getString("status"));
    }
}
