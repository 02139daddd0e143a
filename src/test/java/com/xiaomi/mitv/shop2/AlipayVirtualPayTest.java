package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.mitv.shop2.account.MiTVAccount;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Virtual goods paid with MiBi through the withhold agreement and the billing server. */
@RunWith(RobolectricTestRunner.class)
public class AlipayVirtualPayTest extends ShopTestBase {

    @BeforeClass
    public static void pointBilling() {
        System.setProperty("shop.billing.url", server.getBaseUrl() + "/");
        System.setProperty("xmsf.billing.url", server.getBaseUrl() + "/");
    }

    @AfterClass
    public static void restoreBilling() {
        // Both properties are cleared after the class so they do not carry over into other test
        // classes.
        System.clearProperty("shop.billing.url");
        System.clearProperty("xmsf.billing.url");
    }

    /**
     * The billing stand-in takes the charge but never completes it: "in process", the screen
     * stays. The billing client signs in with the TV's system account and its billing token,
     * set up here as the platform would have them.
     */
    @Test
    public void mibiChargeStaysInProcess() throws Exception {
        signIn("10001");
        android.accounts.AccountManager am = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        // The system account and the shop account both exist in the account manager, as they would
        // on the device.
        android.accounts.Account system = new android.accounts.Account("10001", "com.xiaomi");
        android.accounts.Account shop = new MiTVAccount(RuntimeEnvironment.getApplication()).getAccount();
        org.robolectric.Shadows.shadowOf(am).addAccount(system);
        org.robolectric.Shadows.shadowOf(am).addAccount(shop);
        // The billing token is stored on the shop account under the billcenter token type.
        am.setAuthToken(shop, "billcenter", "stoken,ssecurity");
        AlipayFastPayTest.call("/pay/bind/scan?uid=10001&payId=89", null);
        Bundle bundle = new Bundle();
        bundle.putString("UID", "10001");
        bundle.putString("ORDER_ID", "v1");
        // 1250 is shown as 12.5, which the assert below checks, so the amount is in hundredths.
        bundle.putString("AMOUNT_KEY", "1250");
        bundle.putString("PROCESS_ID_KEY", "proc1");
        // false marks the order as not real goods.
        bundle.putBoolean("IS_REAL", false);
        Activity pay = launch(new Intent(RuntimeEnvironment.getApplication(), AlipayVirtualPayActivity.class)
                .putExtra("PAY_PARAS_KEY", bundle)).get();
        assertTrue(AlipayFastPayTest.text(pay), waitFor(() -> pay.findViewById(R.id.btn_ok) != null));
        assertTrue(AlipayFastPayTest.text(pay), AlipayFastPayTest.text(pay).contains("12.5"));
        pay.findViewById(R.id.btn_ok).performClick();
        String message = pay.getString(R.string.alipay_pay_in_process);
        // Confirming leads to a dialog with the app's in-process message, and the screen stays
        // open.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message)));
        assertFalse(pay.isFinishing());
    }
}
