/*
 * Tests the finance product detail page and its check of the installed wallet version before
 * buying. installWallet registers the wallet package at a given version in Robolectric's package
 * manager. detailOk opens the detail for a product and presses OK on its parameter list, and other
 * finance tests reuse both to reach the buy page.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Finance: the product detail page and its check of the wallet app's version. */
@RunWith(RobolectricTestRunner.class)
public class FinanceDetailTest extends ShopTestBase {
    /**
     * This is the package name the detail looks up, and the package the buy page's wallet request
     * targets.
     */
    static final String WALLET = "com.norlatix.wallet.tv";

    static void installWallet(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = WALLET;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Presses OK on the detail page of the product, the wallet app installed at the version. */
    static Activity detailOk(String productId, int walletVersion) throws Exception {
        // A version of zero or less installs nothing, leaving the wallet absent.
        if (walletVersion > 0) {
            installWallet(walletVersion);
        }
        Activity detail = launch(new Intent(RuntimeEnvironment.getApplication(), FinanceDetailActivity.class)
                .putExtra("finance_product", productId)).get();
        // OK is pressed only after the product's name shows, so the data has loaded.
        assertTrue(waitFor(() -> texts(detail.getWindow().getDecorView()).contains("稳盈宝30天")));
        View list = detail.findViewById(R.id.param_listview);
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        return detail;
    }

    /** A wallet older than version 12 gets the upgrade dialog instead of the buy page. */
    @Test
    public void oldWalletGetsUpgradeDialog() throws Exception {
        Activity detail = detailOk("2001", 11);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        assertTrue(window.isShowing());
        assertNotNull(window.getContentView().findViewById(R.id.norlatix_upgrade_botton));
        // With the upgrade dialog shown, no buy page or other screen is started.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

}
