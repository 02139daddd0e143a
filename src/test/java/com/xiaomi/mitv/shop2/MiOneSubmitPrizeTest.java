/*
 * Checks the winner list and the prize claim. The winners button, child 1 of the home's button
 * group, lists period 4001, and its row opens the claim screen showing the account's address.
 * claimWith drives the SMS dialog: a wrong code must leave the screen open with an error toast and
 * no new order, the right code must finish the screen and add exactly one order on the server.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.xiaomi.mitv.shop2.widget.MyEditText2;

/** My wins (the home's winners button) and claiming a prize with the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class MiOneSubmitPrizeTest extends ShopTestBase {

    /** Sends the code on the claim screen: its submit button, the SMS dialog, the code, confirm. */
    static void claimWith(Activity claim, String code) throws Exception {
        claim.findViewById(R.id.mi_one_submit_btn).performClick();
        assertTrue(waitFor(() -> MiOneProductDetailTest.popup() != null
                && MiOneProductDetailTest.popup().findViewById(R.id.sms_edit_text) != null));
        View dialog = MiOneProductDetailTest.popup();
        ((MyEditText2) dialog.findViewById(R.id.sms_edit_text)).setText(code);
        dialog.findViewById(R.id.btn_refund_confirm_ok).performClick();
    }

    @Test
    public void wrongSmsCodeShowsErrorAndRightOneClaims() throws Exception {
        signIn("10001");
        // The claim screen shows this address, so it is added before the list opens.
        addAddress("10001");
        Activity home = MiOneHomeTest.openHome();
        ((ViewGroup) home.findViewById(R.id.mione_button_group)).getChildAt(1).performClick();
        Activity wins = launch(MiOneProductDetailTest.started(home, WinnerListActivity.class)).get();
        // period 4001 of the data file: all its numbers are the account's, so it won
        assertTrue(waitFor(() -> wins.findViewById(R.id.list_view) != null
                && texts(wins.findViewById(R.id.list_view)).contains("小米活塞耳机")));
        // its 3 numbers, and the draw's date
        String won = texts(wins.findViewById(R.id.list_view)).toString();
        // The wins row shows 3 numbers and a full yyyy-MM-dd HH:mm:ss draw time; (?s) lets .*
        // cross line breaks in the joined texts.
        assertTrue(won, won.contains("本期参与：3人次") && won.matches("(?s).*揭晓时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
        ((ViewGroup) wins.findViewById(R.id.list_view)).getChildAt(0).performClick();
        Activity claim = launch(MiOneProductDetailTest.started(wins, MiOneSubmitPrizeActivity.class)).get();
        assertTrue(waitFor(() -> claim.findViewById(R.id.mi_one_submit_btn) != null
                && texts(claim.getWindow().getDecorView()).toString().contains("清河中街68号")));
        // The order count is taken before any claim, so each attempt's change can be measured.
        int orders = server.orders.size();

        claimWith(claim, "000000");
        // String.valueOf turns an absent toast's null into "null", so equals never throws.
        assertTrue(waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(claim.isFinishing());
        assertEquals(orders, server.orders.size());

        // The same dialog runs again on the screen left open by the failed try.
        claimWith(claim, "135790");
        assertTrue(waitFor(claim::isFinishing));
        assertEquals(orders + 1, server.orders.size());
    }
}
