// Stand-in for the TV push service app (package com.xiaomi.mitv.tvpush.tvpushservice, bound through
// action com.xiaomi.mitv.action.TVPushService). There is no push server here: the service keeps the
// registered clients, their aliases and topics, answers each command with a command result, and
// delivers to the clients the messages a test or run hands to deliver().
package com.xiaomi.mitv.tvpush.tvpushservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.mitv.tvpush.tvpushservice.aidl.ITVPushService;
import com.xiaomi.mitv.tvpush.tvpushservice.aidl.ITVPushServiceCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TVPushService extends Service {
    private static final String TAG = "TVPushService";
    public static final String ACTION = "com.xiaomi.mitv.action.TVPushService";

    private static class Client {
        ITVPushServiceCallback callback;
        final Set<String> topics = new HashSet<String>();
        final Set<String> aliases = new HashSet<String>();
    }

    /** Clients by "appId/packageName"; shared by the process, like the one service of the real app. */
    private static final Map<String, Client> sClients = new LinkedHashMap<String, Client>();

    private static final ITVPushService.Stub sBinder = new ITVPushService.Stub() {
        @Override
        public void setAlias(String appId, String packageName, String alias, String category)
                throws RemoteException {
            client(appId, packageName).aliases.add(alias);
            result(appId, packageName, "set-alias", "alias", alias);
        }

        @Override
        public void unsetAlias(String appId, String packageName, String alias, String category)
                throws RemoteException {
            client(appId, packageName).aliases.remove(alias);
            result(appId, packageName, "unset-alias", "alias", alias);
        }

        @Override
        public void subscribe(String appId, String packageName, String topic, String category)
                throws RemoteException {
            client(appId, packageName).topics.add(topic);
            result(appId, packageName, "subscribe-topic", "topic", topic);
        }

        @Override
        public void unsubscribe(String appId, String packageName, String topic, String category)
                throws RemoteException {
            client(appId, packageName).topics.remove(topic);
            result(appId, packageName, "unsubscribe-topic", "topic", topic);
        }

        @Override
        public void registCallback(String appId, String packageName,
                ITVPushServiceCallback callback) throws RemoteException {
            client(appId, packageName).callback = callback;
            result(appId, packageName, "register", null, null);
        }

        @Override
        public void removeCallback(String appId, String packageName) throws RemoteException {
            synchronized (sClients) {
                Client c = sClients.get(appId + "/" + packageName);
                if (c != null) {
                    c.callback = null;
                }
            }
        }
    };

    private static Client client(String appId, String packageName) {
        synchronized (sClients) {
            String key = appId + "/" + packageName;
            Client c = sClients.get(key);
            if (c == null) {
                c = new Client();
                sClients.put(key, c);
            }
            return c;
        }
    }

    private static void result(String appId, String packageName, String command, String key,
            String value) throws RemoteException {
        ITVPushServiceCallback cb = client(appId, packageName).callback;
        if (cb == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", command);
            json.put("resultcode", 0);
            if (key != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        cb.onCommandResult(json.toString());
    }

    /** The binder a client gets when it binds the service. */
    public static IBinder getBinder() {
        return sBinder;
    }

    /**
     * Delivers a message to every registered client subscribed to the topic, or to every
     * registered client when the topic is null. Returns how many clients got it.
     */
    public static int deliver(String topic, String message) {
        List<ITVPushServiceCallback> targets = new ArrayList<ITVPushServiceCallback>();
        synchronized (sClients) {
            for (Client c : sClients.values()) {
                if (c.callback != null && (topic == null || c.topics.contains(topic))) {
                    targets.add(c.callback);
                }
            }
        }
        int n = 0;
        for (ITVPushServiceCallback cb : targets) {
            try {
                cb.onReceiveMessage(message);
                n++;
            } catch (RemoteException e) {
                Log.e(TAG, "deliver failed", e);
            }
        }
        return n;
    }

    /** The topics the client of this app id and package subscribes. */
    public static Set<String> getTopics(String appId, String packageName) {
        synchronized (sClients) {
            return new HashSet<String>(client(appId, packageName).topics);
        }
    }

    /** Forgets every client. */
    public static void reset() {
        synchronized (sClients) {
            sClients.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sBinder;
    }
}
