/*
 * Sends boot, push, test and master-clear broadcasts through the application, so the receiver
 * declared in the manifest handles them. It then checks what the receiver did: alarms on the
 * shadow AlarmManager, services recorded on the application's shadow, and, for master clear, the
 * Alipay binding state read back from ShopServer. startedServices drains the started-service
 * queue, so each call returns only the services started since the previous call.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The boot and push broadcasts, delivered to the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class StartBroadcastReceiverTest extends ShopTestBase {

    @Test
    public void bootSchedulesSyncInThreeMinutesAndStartsPush() {
        Application app = RuntimeEnvironment.getApplication();
        // Taken before the broadcast, so the trigger time minus this value is at least the
        // scheduled delay.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so nothing happens until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long delay = alarm.getTriggerAtMs() - before;
        // Accepts 3 to 4 minutes. An alarm at before + 180000 ms passes; the extra minute covers
        // the time between before and the scheduling.
        assertTrue(delay >= 3 * 60 * 1000 && delay < 3 * 60 * 1000 + 60 * 1000);
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(SyncDataService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // getNextScheduledAlarm removes the alarm it returns, so null here means exactly one alarm
        // was set.
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(List.of(PushService.class.getName()), startedServices(app));
    }

    @Test
    public void pushAndTestActionsStartPushOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the services started earlier, so only those the broadcasts start are counted.
        startedServices(app);
        app.sendBroadcast(new Intent(AppConfig.ACTION_PUSH));
        app.sendBroadcast(new Intent(AppConfig.ACTION_TEST));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PushService.class.getName(), PushService.class.getName()), startedServices(app));
        // Neither action schedules an alarm; peek checks this without removing anything.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void masterClearUnbindsSignedInAccountsAlipay() throws Exception {
        signIn("10001");
        get("/pay/bind/scan?uid=10001&payId=88"); // the user's phone signed the agreement
        // The binding must read NORMAL before the broadcast, so that UNSIGNED afterward shows the
        // receiver unbound it.
        assertTrue(get("/pay/bind?operator=query_auth_state&uid=10001&payId=88").contains("NORMAL"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(StartBroadcastReceiver.ACTION_MASTER_CLEAR));
        shadowOf(Looper.getMainLooper()).idle();
        // The unbind does not finish within the looper idle above, so the server state is polled.
        assertTrue(waitFor(() -> get("/pay/bind?operator=query_auth_state&uid=10001&payId=88").contains("UNSIGNED")));
    }

    /** What the shop server answers at the path (as another client sees it). */
    private static String get(String path) {
        // A plain GET outside the app. IO failures are rethrown unchecked so get can be called
        // inside lambdas.
        try (InputStream in = new URL(server.getBaseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The app's services started since the last call, leaving out EnvService of the App's start-up. */
    private static List<String> startedServices(Application app) {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one recorded intent; the loop runs until the
        // queue is empty.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // EnvService is left out by its class-name suffix.
            if (!i.getComponent().getClassName().endsWith(".env.EnvService")) {
                names.add(i.getComponent().getClassName());
            }
        }
        return names;
    }
}
