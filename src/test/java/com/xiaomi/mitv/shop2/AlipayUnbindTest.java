package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Alipay withhold agreement screen: unbinding, then the bind QR. */
@RunWith(RobolectricTestRunner.class)
public class AlipayUnbindTest extends ShopTestBase {

    private static String authState() throws Exception {
        // Only the reply's response_code is kept; the test compares it with 00000 after signing
        // and with 50800 after unbinding.
        return new JSONObject(AlipayFastPayTest.call("/pay/bind?operator=query_auth_state&payId=88&uid=10001", null))
                .getString("response_code");
    }

    /** A signed agreement: the unbind page; unbinding shows the bind QR and the auth state says unsigned. */
    @Test
    public void unbindIsReflectedByAuthState() throws Exception {
        signIn("10001");
        AlipayFastPayTest.call("/pay/bind/scan?uid=10001&payId=88", null);
        assertEquals("00000", authState());
        Activity unbind = launch(new Intent(RuntimeEnvironment.getApplication(), AlipayUnbindActivity.class)).get();
        assertTrue(waitFor(() -> unbind.findViewById(R.id.btn_unbind) != null));
        unbind.findViewById(R.id.btn_unbind).performClick();
        // Unbinding replaces the unbind button with the bind QR view.
        assertTrue(waitFor(() -> unbind.findViewById(R.id.btn_unbind) == null && unbind.findViewById(R.id.qr_view) != null));
        assertEquals("50800", authState());

        // the phone opens the bind QR's link: the screen's poll sees the agreement, shows the
        // unbind page again and opens the shop home
        AlipayFastPayTest.call("/pay/bind/scan?uid=10001&payId=88", null);
        // The screen polls on a real-time timer, hence waitLong.
        assertTrue(AlipayFastPayTest.waitLong(() -> unbind.findViewById(R.id.btn_unbind) != null));
        Intent home = shadowOf(unbind).getNextStartedActivity();
        assertEquals("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY", home.getAction());
        // The home screen is started with this JSON, its key spelled postion.
        assertEquals("{\"postion\":\"1003\"}", home.getStringExtra("data"));
    }
}
