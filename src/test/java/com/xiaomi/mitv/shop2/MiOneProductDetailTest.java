/*
 * Walks a draw product's buy flow from the lottery home through detail, count dialog, agreement
 * and pay screens, and checks both balance outcomes plus the detail's other buttons. Robolectric
 * only records started activities, so each step reads the intent the current screen started,
 * through started or getNextStartedActivityForResult, and launches it explicitly. A result of a
 * screen opened for result is fed back with receiveResult. popup reads the latest popup window,
 * which the count dialog and agreement both use. openDetail, started, popup, buy and balance are
 * shared with the other lottery tests, and balance writes straight into the server's state.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.xiaomi.mitv.shop2.fragment.ProductParamFragment;
import com.xiaomi.mitv.shop2.widget.MiOneHomeItemView;

/**
 * A draw product's detail and buying numbers: the count dialog, the agreement, checkout and submit,
 * then paying from the balance (pay-done screen, my records) or, short of balance, the recharge.
 */
@RunWith(RobolectricTestRunner.class)
public class MiOneProductDetailTest extends ShopTestBase {

    /** The detail screen that a click on the product's tile of the lottery home opens. */
    static Activity openDetail(String name) throws Exception {
        Activity home = MiOneHomeTest.openHome();
        ViewGroup grid = home.findViewById(R.id.mione_scroll_view);
        // Every matching tile is clicked rather than only the first; started keeps only the last
        // detail intent, so a repeated tile does no harm.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof MiOneHomeItemView && texts(child).contains(name)) {
                child.performClick();
            }
        }
        // The click only records the start; launching the recorded intent is what creates the
        // detail activity.
        Activity detail = launch(started(home, MiOneProductDetailActivity.class)).get();
        assertTrue(waitFor(() -> detail.findViewById(R.id.tv_mi_one_detail_title) != null));
        return detail;
    }

    /**
     * The last intent started (for result or not) for the screen's class, waited for; the app's
     * earlier starts are passed over.
     */
    static Intent started(Activity from, Class<?> screen) throws InterruptedException {
        // A one-slot array lets the lambda store its find, since captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll drains the whole started-intent queue, so earlier starts, of other screens
            // or of this one, are consumed and only the latest match stays in found[0].
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            // When nothing matches in time, waitFor's result is ignored and null is returned;
            // callers assert on it or fail when launching it.
            return found[0] != null;
        });
        return found[0];
    }

    /** The content of the popup window shown last (the count dialog, the agreement). */
    static View popup() {
        android.widget.PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup that was shown and then dismissed can still be the latest one, so isShowing
        // filters it out and the method returns null.
        return window == null || !window.isShowing() ? null : window.getContentView();
    }

    /**
     * Buys num numbers on the open detail: the buy button, the count dialog stepped up to num, its
     * confirm, the agreement accepted; answers the pay screen that the submit starts.
     */
    static Intent buy(Activity detail, int num) throws Exception {
        detail.findViewById(R.id.btn_mi_one_submit).performClick();
        assertTrue(waitFor(() -> popup() != null && popup().findViewById(R.id.tv_count) != null));
        View count = popup().findViewById(R.id.mi_one_input_num_layout);
        // The loop assumes the dialog starts at 1, so num-1 presses reach num: for num 2, one
        // press. Each press is a down then an up event, as a remote sends.
        for (int i = 1; i < num; i++) {
            count.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            count.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        popup().findViewById(R.id.mi_one_input_btn_submit).performClick();

        ShadowActivity.IntentForResult protocol;
        // Other for-result starts are skipped until the agreement's appears; if the queue runs
        // dry, protocol is null and the loop throws, failing the test.
        do {
            protocol = shadowOf(detail).getNextStartedActivityForResult();
        } while (!MiOneProtocolActivity.class.getName().equals(protocol.intent.getComponent().getClassName()));
        Activity agreement = launch(protocol.intent).get();
        assertTrue(waitFor(() -> popup() != null && popup().findViewById(R.id.confirm_button) != null));
        popup().findViewById(R.id.confirm_button).performClick();
        // Accepting must finish the agreement; its result code is handed to the detail by hand,
        // since Robolectric does not deliver it.
        assertTrue(agreement.isFinishing());
        shadowOf(detail).receiveResult(protocol.intent, shadowOf(agreement).getResultCode(), null);

        // The submit follows the agreement's result, so the pay intent can only be read once
        // receiveResult has run.
        Intent pay = started(detail, MiOnePayActivity.class);
        assertTrue(pay != null);
        return pay;
    }

    @Test
    public void buyTwoWithBalanceShowsPayDoneAndRecords() throws Exception {
        // A balance of 100 covers two numbers, so the pay screen offers 确认支付 instead of a
        // recharge.
        balance("10001", 100);
        signIn("10001");
        Activity detail = openDetail("红米Note 4");
        String all = texts(detail.getWindow().getDecorView()).toString();
        assertTrue(all, all.contains("第3001期  总需100人次"));

        Activity pay = launch(buy(detail, 2)).get();
        assertTrue(waitFor(() -> texts(pay.getWindow().getDecorView()).toString().contains("确认支付")));
        withText(pay.getWindow().getDecorView(), "确认支付").performClick();
        Activity payDone = launch(started(pay, MiOnePayDoneActivity.class)).get();
        String shown = texts(payDone.getWindow().getDecorView()).toString();
        // The two numbers bought are the period's first two, 10000001 and 10000002.
        assertTrue(shown, shown.contains("参与成功") && shown.contains("10000001 10000002"));

        payDone.findViewById(R.id.mi_one_goto_history).performClick();
        Activity records = launch(started(payDone, DuoBaoRecordListActivity.class)).get();
        assertTrue(waitFor(() -> records.findViewById(R.id.list_view) != null
                && texts(records.findViewById(R.id.list_view)).contains("红米Note 4")));
        // the newest record first; right of its rebuy button is its detail: the numbers bought
        View row = ((ViewGroup) records.findViewById(R.id.list_view)).getChildAt(0);
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        row.performClick();
        Activity numbers = launch(started(records, MiOneRecordDetailActivity.class)).get();
        assertTrue(waitFor(() -> texts(numbers.getWindow().getDecorView()).toString().contains("10000002")));
        String bought = texts(numbers.getWindow().getDecorView()).toString();
        // Exactly two numbers: 10000003 missing shows no extra number was allotted.
        assertTrue(bought, bought.contains("10000001") && !bought.contains("10000003"));
        // bought today
        assertTrue(bought, bought.contains(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
    }

    @Test
    public void tooLittleBalanceOpensRecharge() throws Exception {
        // With 0 balance the two numbers cannot be paid, so the pay intent is an alipay_precreate
        // recharge whose amount, 2, is the whole shortfall.
        balance("10001", 0);
        signIn("10001");
        Activity detail = openDetail("小米移动电源");
        Intent payIntent = buy(detail, 2);
        assertEquals("alipay_precreate", payIntent.getStringExtra("PAY_TYPE"));
        assertEquals("2", payIntent.getStringExtra("RECHARGE_AMOUNT"));

        Activity pay = launch(payIntent).get();
        // not bound to withhold: the QR codes to recharge by (the order stays unpaid)
        assertTrue(texts(pay.getWindow().getDecorView()).toString(), waitFor(() -> pay.getFragmentManager()
                .findFragmentById(android.R.id.content) instanceof com.xiaomi.mitv.shop2.fragment.MiOneDoubleQRFragment));
        // Showing the QR codes must not change the balance; it stays 0.
        assertEquals(server.data.toString(), 0, server.data.getJSONObject("mione").getJSONObject("balances").getInt("10001"));
    }

    /** Sets the account's lottery balance in the stand-in's state. */
    static void balance(String uid, int yuan) throws Exception {
        // Overwrites any earlier value for the uid.
        server.data.getJSONObject("mione").getJSONObject("balances").put(uid, yuan);
    }

    @Test
    public void detailButtonsShowJoinersSharesAndGallery() throws Exception {
        Activity detail = openDetail("小米手环2");
        View root = detail.getWindow().getDecorView();

        // Each started call drains all queued intents, so each button is clicked and its screen
        // read before the next click.
        withText(root, "参与记录").performClick();
        Activity joiners = launch(started(detail, PeriodJoinListActivity.class)).get();
        assertTrue(waitFor(() -> texts(joiners.getWindow().getDecorView()).contains("米粉小王")));

        withText(root, "晒单分享").performClick();
        Activity shares = launch(started(detail, MiOneShareListActivity.class)).get();
        assertTrue(waitFor(() -> texts(shares.getWindow().getDecorView()).contains("第一次参与就中了，手环很好用")));

        withText(root, "商品详情").performClick();
        Activity gallery = launch(started(detail, MiOneProductViewActivity.class)).get();
        // The gallery counts as open once a fragment tagged with ProductParamFragment's canonical
        // name is present.
        assertTrue(waitFor(() -> gallery.getFragmentManager()
                .findFragmentByTag(ProductParamFragment.class.getCanonicalName()) != null));
    }
}
