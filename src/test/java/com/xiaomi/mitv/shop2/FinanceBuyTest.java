/*
 * Tests buying a finance product and what the purchase does to my assets. buyPage signs in,
 * installs a new enough wallet, presses OK on the detail page and launches the buy page once its
 * fragment and amount field exist. protocolDialog enters an amount and presses buy, which shows
 * the protocol popup. buy accepts it, catches the wallet request the page starts for a result, and
 * answers it through receiveResult with a response built from the page's own request data. The
 * purchase records read through FinanceApi then show whether the buy went through.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.xiaomi.mitv.shop2.fragment.FinanceBuyFragment;

import standin.FinanceApi;

/**
 * Finance: the buy page (amount, protocol, the wallet's risk check answered through
 * onActivityResult, postback verify, purchase) and the trade history of my assets.
 */
@RunWith(RobolectricTestRunner.class)
public class FinanceBuyTest extends ShopTestBase {
    /** Signed in, a new enough wallet: OK on the detail page opens the buy page. */
    private Activity buyPage() throws Exception {
        signIn("10001");
        // Version 12 is the lowest wallet version that gets the buy page rather than the upgrade
        // dialog.
        Activity detail = FinanceDetailTest.detailOk("2001", 12);
        Intent buy = shadowOf(detail).getNextStartedActivity();
        assertEquals(FinanceBuyActivity.class.getName(), buy.getComponent().getClassName());
        Activity page = launch(buy).get();
        // The page is ready only once the fragment, tagged with its canonical class name, has
        // added the amount field.
        assertTrue(waitFor(() -> page.getFragmentManager()
                .findFragmentByTag(FinanceBuyFragment.class.getCanonicalName()) != null
                && page.findViewById(R.id.buy_amount_edit_text) != null));
        return page;
    }

    /** An amount under the product's minimum shows the limit message and is not taken. */
    @Test
    public void amountUnderMinimumShowsLimit() throws Exception {
        Activity page = buyPage();
        EditText amount = page.findViewById(R.id.buy_amount_edit_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the field's delayed clearing
        amount.setText("500");
        TextView tips = page.findViewById(R.id.buy_amount_tips_2);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // 500 is under the product's minimum of 1000, which the tip shows through the input_amount
        // string.
        assertEquals(page.getString(R.string.input_amount, 1000), tips.getText().toString());
        page.findViewById(R.id.btn_buy_now).performClick();
        // Buying with a too-small amount clears the field and opens no popup, so no protocol
        // dialog follows.
        assertEquals("", amount.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** Enters the amount on the buy page and presses buy: the protocol dialog. */
    private static PopupWindow protocolDialog(Activity page, String amountText) throws Exception {
        EditText amount = page.findViewById(R.id.buy_amount_edit_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the field's delayed clearing
        amount.setText(amountText);
        page.findViewById(R.id.btn_buy_now).performClick();
        // The application's latest popup is the protocol dialog when the amount was taken;
        // otherwise it can be null.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A protocol of the dialog opens its pages. */
    @Test
    public void protocolOpensItsPages() throws Exception {
        Activity page = buyPage();
        PopupWindow protocol = protocolDialog(page, "2000");
        assertTrue(waitFor(() -> withText(protocol.getContentView(), "产品协议") != null));
        withText(protocol.getContentView(), "产品协议").performClick();
        // The protocol opens a paged screen, and 1/2 is its counter on the first of two pages.
        Activity pages = launch(shadowOf(page).getNextStartedActivity()).get();
        assertTrue(waitFor(() -> texts(pages.getWindow().getDecorView()).contains("1/2")));
    }

    /**
     * Buys through the protocol and the wallet's risk check (the wallet answers through
     * onActivityResult), returns the buy page.
     */
    private Activity buy(String amountText, boolean walletPasses) throws Exception {
        Activity page = buyPage();
        PopupWindow protocol = protocolDialog(page, amountText);
        protocol.getContentView().findViewById(R.id.finance_procotol_accept).performClick();
        ShadowActivity shadow = shadowOf(page);
        // A one-element array lets the lambda given to waitFor store the intent it found, because
        // a lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] wallet = new ShadowActivity.IntentForResult[1];
        assertTrue(waitFor(() -> (wallet[0] = shadow.getNextStartedActivityForResult()) != null));
        assertEquals(FinanceDetailTest.WALLET, wallet[0].intent.getPackage());
        // The page sends its request as the requestData query parameter of the intent's data URI,
        // and the answer must be built from it.
        String requestData = Uri.parse(wallet[0].intent.getDataString()).getQueryParameter("requestData");
        Bundle result = new Bundle();
        result.putString("responseData", FinanceApi.walletAnswer(server, requestData, walletPasses));
        // The answer arrives as RESULT_OK with a bundle under result holding responseData. The
        // page's onActivityResult reads it before the postback verify.
        shadow.receiveResult(wallet[0].intent, Activity.RESULT_OK, new Intent().putExtra("result", result));
        return page;
    }

    /**
     * A buy whose wallet check passes is recorded pending and shows in the trade history; my
     * assets show it pending, apart from the capital, until the shop confirms it.
     */
    @Test
    public void passedBuyIsPendingAndInTradeHistory() throws Exception {
        Activity page = buy("2000", true);
        assertTrue(waitFor(() -> texts(page.getWindow().getDecorView()).contains("购买成功")));
        JSONArray bought = FinanceApi.purchases(server, "10001");
        assertEquals(1, bought.length());
        JSONObject order = bought.getJSONObject(0);
        assertEquals("FI2001", order.getString("product_code"));
        assertEquals("2000", order.getString("amount"));
        // Status P is the pending state a passed check records before the shop confirms.
        assertEquals("P", order.getString("order_status"));

        // the success page goes on to my assets, whose trade-history button opens the history
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null));
        Activity assets = launch(next[0]).get();
        assertTrue(waitFor(() -> assets.findViewById(R.id.show_money_buying) != null && "2000.00"
                .equals(((TextView) assets.findViewById(R.id.show_money_buying)).getText().toString())));
        // The 2000 shows as buying, while the total stays at the data file's 5000.
        assertEquals("5000.00", ((TextView) assets.findViewById(R.id.show_money_total)).getText().toString());
        withText(assets.getWindow().getDecorView(), "交易记录").performClick();
        Activity history = launch(shadowOf(assets).getNextStartedActivity()).get();
        assertTrue(waitFor(() -> texts(history.getWindow().getDecorView()).contains("+2000.00")));

        // Confirming on the server moves the purchase into the capital, so a newly opened assets
        // screen shows 5000 + 2000 = 7000.
        FinanceApi.confirm(server, "10001", order.getString("business_id"));
        Activity after = launch(new Intent(RuntimeEnvironment.getApplication(), FinanceActivity.class)).get();
        assertTrue(waitFor(() -> after.findViewById(R.id.show_money_total) != null && "7000.00"
                .equals(((TextView) after.findViewById(R.id.show_money_total)).getText().toString())));
    }

    /** A risk check the wallet did not pass is refused at the postback: nothing is bought. */
    @Test
    public void refusedWalletCheckBuysNothing() throws Exception {
        // Counting first makes the later check independent of purchases already on record.
        int before = FinanceApi.purchases(server, "10001").length();
        Activity page = buy("2000", false);
        // A refused check shows the pay-failure string followed by a colon and the refusal code.
        assertTrue(waitFor(() -> texts(page.getWindow().getDecorView()).contains(page.getString(R.string.finance_pay_fail) + ":SF000201")));
        assertEquals(before, FinanceApi.purchases(server, "10001").length());
    }
}
