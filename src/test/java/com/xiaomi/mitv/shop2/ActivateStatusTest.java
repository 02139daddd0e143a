/*
 * Checks that a SIM-state broadcast for slot 0 makes the receiver report that slot as inserted, on
 * a device whose only active subscription sits in slot 0. A listener and a latch only tell the
 * test when the refresh has run.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import com.xiaomi.accountsdk.activate.ActivateIntent;
import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The account SDK's SIM state: the SIM-state broadcast refreshes its slot from the SIMs in the device. */
@RunWith(RobolectricTestRunner.class)
public class ActivateStatusTest {

    @Test
    public void simStateBroadcastReadsTheSimInItsSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One active subscription in slot 0, so a refresh of that slot finds a SIM.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        CountDownLatch refreshed = new CountDownLatch(1);
        ActivateStatusReceiver.ActivateStatusListener listener = (slot, event, info) -> refreshed.countDown();
        // The listener and the receiver are both in place before the broadcast is sent.
        ActivateStatusReceiver.addListener(listener);
        ActivateStatusReceiver.register(app);
        try {
            app.sendBroadcast(new Intent(ActivateIntent.ACTION_MICLOUD_SIM_STATE_CHANGED)
                    .putExtra(ActivateIntent.EXTRA_SIM_INDEX, 0).putExtra(ActivateIntent.EXTRA_SIM_INSERTED, true));
            // Up to 200 rounds of idling the main looper plus a 25 ms wait, about 5 s in all. The
            // loop ends early once the listener has fired.
            for (int i = 0; i < 200 && refreshed.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                refreshed.await(25, TimeUnit.MILLISECONDS);
            }
            assertTrue(ActivateStatusReceiver.isSimInserted(0));
        } finally {
            // The receiver and the listener list are static, so both are removed even when the
            // assert fails, to keep later tests unaffected.
            ActivateStatusReceiver.unregister(app);
            ActivateStatusReceiver.removeListener(listener);
        }
    }
}
