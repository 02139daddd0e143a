package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch broadcast and the deep link both open the home page, through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ShopLaunchTest extends ShopTestBase {
    private static final String HOME = "xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY";
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void launchBroadcastStartsHomeInNewTask() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.xiaomi.mitv.action.ShopLaunch").putExtra("data", "{}"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(HOME, started.getAction());
        assertEquals(NEW_TASK, started.getFlags() & NEW_TASK);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deepLinkWithPositionForwardsToHome() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mitvshop://launch?position=2001&productid=p1001"));
        Activity wrapper = launch(link).get();

        Intent started = shadowOf(wrapper).getNextStartedActivity();
        assertEquals(HOME, started.getAction());
        assertEquals(NEW_TASK, started.getFlags() & NEW_TASK);
        JSONObject data = new JSONObject(started.getStringExtra("data"));
        assertEquals("2001", data.getString("postion"));
        assertEquals("p1001", data.getString("productID"));
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0));
        assertTrue(wrapper.isFinishing());
    }

    @Test
    public void deepLinkWithoutPositionStartsNothing() throws Exception {
        Activity wrapper = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mitvshop://launch?productid=p1001"))).get();
        assertNull(shadowOf(wrapper).getNextStartedActivity());
        assertTrue(wrapper.isFinishing());
    }
}
