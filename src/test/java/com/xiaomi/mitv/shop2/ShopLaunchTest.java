package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launch broadcast, delivered through the manifest's receiver, opens the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShopLaunchTest {
    private static final String HOME = "xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY";

    @Test
    public void launchBroadcastStartsHomeInNewTask() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.xiaomi.mitv.action.ShopLaunch").putExtra("data", "{}"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(HOME, started.getAction());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getFlags() & flags);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
