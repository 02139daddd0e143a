package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.widget.MiOneWinnerDialog;
import com.xiaomi.mitv.tvpush.demo.DemoPushBump;
import com.xiaomi.mitv.tvpush.tvpushservice.TVPushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mitv.notification.NotificationItem;

/**
 * The push broadcast starts PushService, which registers with the TV push service (the stand-in)
 * and subscribes the news topic; the messages that service delivers do what their kind says.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest extends ShopTestBase {
    private static final String PUSH_PKG = "com.xiaomi.mitv.tvpush.tvpushservice";
    private static final String DETAIL = "xiaomi.mitv.shop2.action.DETAIL_ACTIVITY";
    private Application app;

    /**
     * Runs before each test: the binding must be registered before startPushService, or
     * PushService's bind would find no service.
     */
    @Before
    public void bindPushService() {
        app = RuntimeEnvironment.getApplication();
        TVPushService.reset();
        Intent bind = new Intent(TVPushService.ACTION).setPackage(PUSH_PKG);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PUSH_PKG, TVPushService.class.getName()), TVPushService.getBinder());
        // The home page marks every notice seen; start from that state.
        ShopDBManager.INSTANCE.invalidAllNotifyInfo();
    }

    /**
     * Resets again so that state does not leak into the next test.
     */
    @After
    public void resetPushService() {
        TVPushService.reset();
    }

    @Test
    public void newsMessagePostsNotificationThatOpensItsAction() throws Exception {
        startPushService();
        // A version 1 news message with an action and an extra becomes a notification; the extra's
        // productID is carried into the intent the notification opens.
        JSONObject news = new JSONObject().put("version", "1").put("message", "新品到货")
                .put("action", DETAIL).put("extra", new JSONObject().put("productID", "p1001"));
        assertEquals(1, TVPushService.deliver(PushService.PUSH_TOPIC_NEWS, news.toString()));

        NotificationItem item = postedNotification();
        assertNotNull(item);
        assertEquals("新品到货", item.description.toString());
        assertEquals(app.getString(R.string.app_name), item.title.toString());
        Intent opens = shadowOf(item.contentPendingIntent).getSavedIntent();
        assertEquals(DETAIL, opens.getAction());
        assertEquals("p1001", opens.getStringExtra("productID"));
        assertEquals("新品到货", opens.getStringExtra("NOTIFY_MSG"));
        // The action must resolve to an activity of the installed app, or tapping the notification
        // would open nothing.
        assertNotNull(app.getPackageManager().resolveActivity(opens, 0));
    }

    @Test
    public void newsForNewerFormatOrOtherPlatformIsDropped() throws Exception {
        startPushService();
        JSONObject news = new JSONObject().put("version", "2").put("message", "m").put("action", DETAIL);
        TVPushService.deliver(PushService.PUSH_TOPIC_NEWS, news.toString());
        // Adding one to the device's platform guarantees that ptf names a different platform.
        news.put("version", "1").put("ptf", String.valueOf(mitv.os.System.getPlatform() + 1));
        TVPushService.deliver(PushService.PUSH_TOPIC_NEWS, news.toString());
        // Dropping ptf restores the platform match, so the third message fails only for its
        // missing action.
        news.remove("ptf");
        news.remove("action");
        TVPushService.deliver(PushService.PUSH_TOPIC_NEWS, news.toString());
        assertNull(postedNotification());
    }

    @Test
    public void notifyMessageIsStoredAndReportedByProvider() throws Exception {
        // Starts at 0 because the @Before step marked every stored notice invalid.
        Uri order = Uri.parse("content://" + AppConfig.AUTHORITY + "/order");
        assertEquals(0, unpaidFlag(order));
        startPushService();
        // A unique key keeps this notice from matching one stored by an earlier test.
        String key = "notice-" + System.nanoTime();
        TVPushService.deliver(PushService.PUSH_TOPIC_NEWS, new JSONObject().put("key", key).toString());
        assertEquals(1, unpaidFlag(order));
        // A path the provider does not know yields a null cursor rather than an empty one.
        assertNull(app.getContentResolver().query(Uri.parse("content://" + AppConfig.AUTHORITY + "/x"),
                null, null, null, null));
    }

    @Test
    public void expiredMessageDropsCachedProductInfo() throws Exception {
        // Two cached entries are set up, so the test can show that only the listed product is
        // dropped.
        ShopDBManager.INSTANCE.setValue("1001", "{}", "product_info", null);
        ShopDBManager.INSTANCE.setValue("1002", "{}", "product_info", null);
        startPushService();
        TVPushService.deliver(PushService.PUSH_TOPIC_NEWS, "{\"products\":[1001]}");
        assertNull(ShopDBManager.INSTANCE.getValue("1001", "product_info"));
        assertNotNull(ShopDBManager.INSTANCE.getValue("1002", "product_info"));
    }

    @Test
    public void lotteryResultShowsWinnerDialogOrNotifiesOtherAccount() throws Exception {
        // The signed-in account 10001 is the winner of the first result below.
        signIn("10001");
        // The topic is built from the product id and period, as below: p1001 and 7.
        String topic = "mitv.mishop.mione.p1001.7";
        // as the one-yuan lottery's payment starts it after a paid draw
        Intent draw = new Intent(app, PushService.class).putExtra("TYPE_KEY", PushService.PUSH_TYPE_MI_ONE)
                .putExtra("PID", "p1001").putExtra("PERIOD_ID", "7");
        Robolectric.buildService(PushService.class, draw).create().startCommand(0, 1);
        // The service subscribes to the period's topic before any result can arrive on it.
        assertTrue(waitFor(() -> TVPushService.getTopics("my_push", app.getPackageName()).contains(topic)));

        JSONObject result = new JSONObject().put("periodId", "7").put("productId", "p1001")
                .put("userId", "10001").put("productName", "小米电视4A 43英寸");
        TVPushService.deliver(topic, result.toString());
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MiOneWinnerDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
                .contains("小米电视4A 43英寸"));
        // After the result arrives the topic is unsubscribed, and the winner sees the dialog
        // instead of a notification.
        assertFalse(TVPushService.getTopics("my_push", app.getPackageName()).contains(topic));
        assertNull(postedNotification());

        // The same object is changed to another user, so the signed-in account did not win; it
        // gets a notification that opens the records list. This postedNotification call sees only
        // what was posted after the earlier call drained the queue.
        TVPushService.deliver(null, result.put("userId", "20002").toString());
        NotificationItem item = postedNotification();
        assertEquals(app.getString(R.string.mi_one_notify_title), item.title.toString());
        assertEquals(DuoBaoRecordListActivity.class.getName(),
                shadowOf(item.contentPendingIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The push demo's bump service answers a step it receives with the next one to the demo server. */
    @Test
    public void demoBumpSendsNextStepToDemoServer() throws Exception {
        // Points the demo at the test server, which collects what it receives under demo_pushes.
        System.setProperty("tvpush.demo.url", server.getBaseUrl() + "/push/test?msg=");
        Intent received = new Intent(app, DemoPushBump.class).putExtra("msg", "{\"step\":1,\"stamp\":5}");
        Robolectric.buildService(DemoPushBump.class, received).create().startCommand(0, 1);
        assertTrue(waitFor(() -> server.data.optJSONArray("demo_pushes") != null));
        assertEquals(2, server.data.getJSONArray("demo_pushes").getJSONObject(0).getInt("step"));
    }

    /** Another app's start of the demo by its action alone, with no extras, opens the exchange at step 1. */
    @Test
    public void demoActionWithoutExtrasSendsFirstStepToDemoServer() throws Exception {
        System.setProperty("tvpush.demo.url", server.getBaseUrl() + "/push/test?msg=");
        server.data.remove("demo_pushes");
        Intent start = new Intent("com.xiaomi.mitv.tvpush.action.PUSH_SDK_DEMO").setPackage(app.getPackageName());
        // Shows that the manifest maps the action, sent with no extras, to DemoPushBump.
        assertEquals(DemoPushBump.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        Robolectric.buildService(DemoPushBump.class, start).create().startCommand(0, 1);
        assertTrue(waitFor(() -> server.data.optJSONArray("demo_pushes") != null));
        JSONArray pushes = (JSONArray) server.data.remove("demo_pushes"); // the sibling case expects none
        assertEquals(1, pushes.getJSONObject(0).getInt("step"));
    }

    /** Sends the push broadcast and runs the service it starts until it has subscribed the news. */
    private void startPushService() throws InterruptedException {
        // Idling the main looper lets the receiver run and start PushService.
        app.sendBroadcast(new Intent(AppConfig.ACTION_PUSH));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !PushService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService(); // App's own start-up starts EnvService
        }
        assertNotNull(started);
        // Robolectric only records started services, so the service is built and run here by hand.
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        // Subscription to the news topic marks the service as ready to receive messages.
        assertTrue(waitFor(() -> TVPushService.getTopics("my_push", app.getPackageName())
                .contains(PushService.PUSH_TOPIC_NEWS)));
    }

    /** The notification the app last handed to the system UI, or null. */
    private NotificationItem postedNotification() {
        NotificationItem item = null;
        // Drains the whole started-service queue and keeps the last add-notification command. Each
        // call therefore consumes everything posted so far, and a later call sees only newer
        // notifications.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getIntExtra(mitv.notification.Util.COMMAND_KEY_IN_EXTRA, 0)
                    == mitv.notification.Util.MITV_ADD_NOTIFICATION_COMMAND_ID) {
                item = i.getParcelableExtra(mitv.notification.Util.COMMAND_NOTIFICATION_KEY_IN_EXTRA);
            }
        }
        return item;
    }

    private int unpaidFlag(Uri uri) {
        // Asserts that the provider returned a row, then reads unpaidcount from its first row;
        // try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndexOrThrow("unpaidcount"));
        }
    }
}
