/*
 * Acts as an outside app: binds the exported order service by its AIDL action and this package,
 * calls pullOrderList with a callback and reads the JSON the callback receives. bind resolves the
 * service through the package manager, builds it with Robolectric and registers its binder so
 * bindService connects; pull waits for the first callback result. addUnpaidOrder writes orders
 * straight into the server's order map, and watchOrderUri registers an observer that shows a pull
 * notifies the provider's order URI.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.xiaomi.mitv.shop2.mishopordersdk.aidl.IMiShopOrderService;
import com.xiaomi.mitv.shop2.mishopordersdk.aidl.IMiShopOrderServiceCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Another app binds the order service the manifest exports and pulls the signed-in user's orders
 * through IMiShopOrderService; watchers of the provider's order URI hear of each pull.
 */
@RunWith(RobolectricTestRunner.class)
public class MiShopOrderServiceTest extends ShopTestBase {
    private static final String ACTION = "com.xiaomi.mitv.shop2.mishopordersdk.aidl.IMiShopOrderService";

    @Test
    public void boundClientGetsSignedInUsersUnpaidOrder() throws Exception {
        signIn("10001");
        // Orders of two users, so the result must be filtered by the signed-in uid.
        String mine = addUnpaidOrder("10001");
        String others = addUnpaidOrder("20002");
        AtomicBoolean changed = watchOrderUri();

        List<String> results = pull(bind());
        // One callback per pull, carrying the whole list as one JSON string with a data array.
        assertEquals(1, results.size());
        JSONArray data = new JSONObject(results.get(0)).getJSONArray("data");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            ids.add(data.getJSONObject(i).getString("order_id"));
        }
        assertTrue(ids.toString(), ids.contains(mine) && !ids.contains(others));
        JSONObject order = data.getJSONObject(ids.indexOf(mine));
        // The server's unpaid status comes back as order_status 3, and the item name as
        // product_name inside a product array.
        assertEquals("3", order.getString("order_status"));
        assertEquals("小米电视4A 43英寸", order.getJSONArray("product").getJSONObject(0).getString("product_name"));
        // The observer runs on the main looper, so waiting lets its onChange run.
        assertTrue(waitFor(changed::get));
    }

    @Test
    public void signedOutClientGetsNullAndNullCallbackIsRefused() throws Exception {
        addUnpaidOrder("10001");
        IMiShopOrderService service = bind();
        // Signed out, the callback still fires, but with null.
        assertNull(pull(service).get(0));
        // A null callback is refused at once with -1, while pull expects 0 for an accepted call.
        assertEquals(-1, service.pullOrderList(null));
    }

    /** An unpaid order of the user on the server, as checkout leaves it. */
    private static String addUnpaidOrder(String uid) throws Exception {
        String id = server.newId();
        JSONObject item = new JSONObject().put("product_id", "p1001").put("name", "小米电视4A 43英寸")
                .put("price", "1499").put("num", 1);
        // add_time is in seconds: the current millis divided by 1000.
        server.orders.put(id, new JSONObject().put("order_id", id).put("uid", uid).put("status", "unpaid")
                .put("items", new JSONArray().put(item)).put("amount", "1499").put("address", new JSONObject())
                .put("add_time", System.currentTimeMillis() / 1000));
        return id;
    }

    /** Binds as another app does: the action, this package; the system hands over the service's binder. */
    private static IMiShopOrderService bind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        // Resolving by action and package proves the manifest declares a service for it; exported
        // must be true for another app to bind.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull(info);
        assertTrue(info.serviceInfo.exported);
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // Robolectric does not create bound services by itself, so the service is built here and
        // its onBind binder registered for this intent.
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), binder);

        AtomicReference<IBinder> bound = new AtomicReference<>();
        assertTrue(app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.set(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        // The connection is delivered through the main looper, hence the wait after bindService
        // returns true.
        assertTrue(waitFor(() -> bound.get() != null));
        return IMiShopOrderService.Stub.asInterface(bound.get());
    }

    private static List<String> pull(IMiShopOrderService service) throws Exception {
        // Synchronized because the callback may run on a thread other than the waiting one.
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        assertEquals(0, service.pullOrderList(new IMiShopOrderServiceCallback.Stub() {
            @Override
            public void onCommandResult(String result) {
                results.add(result);
            }
        }));
        assertTrue(waitFor(() -> !results.isEmpty()));
        return results;
    }

    private static AtomicBoolean watchOrderUri() {
        AtomicBoolean changed = new AtomicBoolean();
        // notifyForDescendants is false: only a change to exactly this URI counts.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                Uri.parse("content://" + AppConfig.AUTHORITY + "/order"), false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changed.set(true);
                    }
                });
        return changed;
    }
}
