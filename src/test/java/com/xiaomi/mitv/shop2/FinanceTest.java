/*
 * Walks my assets from the finance category page: the data file's capital and total earnings, the
 * earnings history and the redeem QR page. click waits for a view with the given text, clicks it
 * and returns the intent it started. Each screen is then launched from that intent, so the test
 * moves from one screen to the next this way.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Finance: my assets (FinanceActivity, from the finance category page's button) with the capital
 * of the data file, its earnings history and the redeem QR page.
 */
@RunWith(RobolectricTestRunner.class)
public class FinanceTest extends ShopTestBase {

    /** Clicks the visible view showing the text; returns the activity it started. */
    private static Intent click(Activity activity, String text) throws Exception {
        View[] view = new View[1];
        // The text can appear only after loading, so the view is held in a one-element array that
        // the waiting lambda fills.
        assertTrue(waitFor(() -> (view[0] = withText(activity.getWindow().getDecorView(), text)) != null));
        view[0].performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void myAssetsShowCapitalEarningsAndRedeemQr() throws Exception {
        signIn("10001");
        Activity category = launch(new Intent(RuntimeEnvironment.getApplication(), FinanceCategoryActivity.class)
                .putExtra("parent_id", "wealth")).get();
        Activity assets = launch(click(category, "我的资产")).get();
        assertEquals(FinanceActivity.class, assets.getClass());
        assertTrue(waitFor(() -> assets.findViewById(R.id.show_money_total) != null));
        assertEquals("5000.00", ((TextView) assets.findViewById(R.id.show_money_total)).getText().toString());
        // show_money_all holds the summed earnings with a plus sign and two decimals.
        assertEquals("+36.50", ((TextView) assets.findViewById(R.id.show_money_all)).getText().toString());

        Activity earnings = launch(click(assets, "收益记录")).get();
        // Earnings history rows carry the amount with a plus sign.
        assertTrue(waitFor(() -> texts(earnings.getWindow().getDecorView()).contains("+0.58")));
        assertTrue(texts(earnings.getWindow().getDecorView()).contains("2026-12-13"));

        Activity redeem = launch(click(assets, assets.getString(R.string.finance_redeem))).get();
        assertEquals(FinanceQrActivity.class, redeem.getClass());
        // The redeem page is FinanceQrActivity showing its redeem title.
        assertTrue(waitFor(() -> texts(redeem.getWindow().getDecorView())
                .contains(redeem.getString(R.string.finance_qr_title_redeem))));
    }
}
