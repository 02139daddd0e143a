/*
 * Keeps a static cache of activation info for two SIM slots and tells registered listeners when a
 * slot changes. Incoming broadcasts are turned into an Event, and the slot's cached Bundle is
 * refreshed in an AsyncTask background step. Listeners are then called from onPostExecute, so they
 * run after the cache write. All state is static and shared by every caller, and register adds at
 * most one receiver at a time.
 */
package com.xiaomi.accountsdk.activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ActivateStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "ActivateStatusReceiver";

    /**
     * Receives the slot index, the triggering event and that slot's freshly cached Bundle.
     */
    public interface ActivateStatusListener {
        void onActivateStatusChanged(int simIndex, Event event, Bundle info);
    }
    /**
     * EVENT_NONE marks a manual refresh or an unknown status; INSERTED and REMOVED come from
     * SIM-state broadcasts, and the other three from status values 1 to 3.
     */
    public enum Event {
        EVENT_NONE, EVENT_INSERTED, EVENT_REMOVED, 
        EVENT_UNACTIVATED, EVENT_ACTIVATING, EVENT_ACTIVATED,
    }

    // cached activate info for each SIM card slot
    private static final AtomicReferenceArray<Bundle> sActivateInfos
            = new AtomicReferenceArray<Bundle>(new Bundle[]{new Bundle(), new Bundle()});

    /**
     * Listeners in order of registration; dispatch iterates this list directly.
     */
    private static ArrayList<ActivateStatusListener> sListeners
            = new ArrayList<ActivateStatusListener>();
    /**
     * Non-null while a receiver is registered; it blocks a second registration.
     */
    private static ActivateStatusReceiver sInstance = null;

    /**
     * Public refresh that reports EVENT_NONE; pass -1 to refresh both slots.
     */
    public static void updateActivateInfo(final Context context,
            final int simIndex) {
        updateActivateInfo(context, simIndex, Event.EVENT_NONE);
    }

    private static void updateActivateInfo(final Context context,
            final int simIndex, final Event event) {
        // Fetching happens in doInBackground and dispatch in onPostExecute, so listeners see the
        // updated cache and never run before the fetch ends.
        new AsyncTask<Void, Void, Bundle[]>() {
            @Override
            public Bundle[] doInBackground(Void... params) {
                Bundle[] result = new Bundle[2];
                // -1 means every slot, so slots 0 and 1 are refreshed one after the other.
                if (simIndex != -1) {
                    internalUpdateActivateInfo(context, simIndex);
                } else {
                    internalUpdateActivateInfo(context, 0);
                    internalUpdateActivateInfo(context, 1);
                }
                return result;
            }

            @Override
            public void onPostExecute(Bundle[] result) {
                if (simIndex != -1) {
                    dispatchActivateStatusChangedEvent(simIndex, event);
                } else {
                    dispatchActivateStatusChangedEvent(0, event);
                    dispatchActivateStatusChangedEvent(1, event);
                }
            }
        }.execute();
    }

    private static void dispatchActivateStatusChangedEvent(int simIndex,
            Event event) {
        Bundle info = sActivateInfos.get(simIndex);
        if (null != info) {
            for (ActivateStatusListener l : sListeners) {
                l.onActivateStatusChanged(simIndex, event, info);
            }
        }
    }

    private static void internalUpdateActivateInfo(Context context,
            final int simIndex) {
        // Fetches through the application context, so the passed context is not retained by the
        // manager.
        ActivateManager am = ActivateManager.get(context.getApplicationContext());
        Bundle info = am.blockingGetActivateInfo(simIndex);
        // A missing result is stored as an empty Bundle, so the readers below return their
        // defaults instead of failing on null.
        if (null == info) {
            Log.w(TAG, "Updating activate info with empty value");
            sActivateInfos.set(simIndex, new Bundle());
        } else {
            boolean inserted = info.getBoolean("sim_inserted");
            // The -1 default here only affects the log line.
            int status = info.getInt("activate_status", -1);
            Log.v(TAG, "Updating activate info for sim " +
                    simIndex + " inserted=" + inserted + " status=" + status);
            sActivateInfos.set(simIndex, info);
        }
    }

    public static void register(Context context) {
        // Later calls, even with another context, do nothing until unregister clears the instance.
        if (null == sInstance) {
            IntentFilter f = new IntentFilter();
            f.addAction(ActivateIntent.ACTION_ACTIVATE_STATUS_CHANGED);
            f.addAction(ActivateIntent.ACTION_MICLOUD_SIM_STATE_CHANGED);
            sInstance = new ActivateStatusReceiver();
            context.registerReceiver(sInstance, f);
        }
    }

    public static void unregister(Context context) {
        if (null != sInstance) {
            // Clearing the instance lets a later register create and register a new receiver.
            context.unregisterReceiver(sInstance);
            sInstance = null;
        }
    }

    public static void addListener(ActivateStatusListener l) {
        // Duplicates, judged by equals, are ignored, so a listener is called once per event.
        if (!sListeners.contains(l)) {
            sListeners.add(l);
        }
    }

    public static void removeListener(ActivateStatusListener l) {
        sListeners.remove(l);
    }

    /**
     * 返回单张SIM卡的激活信息
     * @param simIndex SIM卡槽的index，通常为0或者1
     * @return 激活信息的Bundle对象，可能的key包括
     * sim_inserted - 卡已插入
     * activate_status - 激活状态
     */
    public static Bundle getActivateInfo(int simIndex) {
        // AtomicReferenceArray throws IndexOutOfBoundsException for an index outside 0 and 1.
        return sActivateInfos.get(simIndex);
    }

    /**
     * 方便读取SIM卡是否已经插入的状况
     */
    public static boolean isSimInserted(int simIndex) {
        // False when the slot was never filled or was stored empty.
        return sActivateInfos.get(simIndex).getBoolean("sim_inserted");
    }

    /**
     * 方便读取SIM卡激活状态
     */
    public static int getActivateStatus(int simIndex) {
        // Returns 1 when the key is absent, for example before the first update or after an empty
        // result.
        return sActivateInfos.get(simIndex).getInt("activate_status", 1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // -1 stays when the action is unknown or carries no index, and then nothing is refreshed.
        int simIndex = -1;
        Event event = Event.EVENT_NONE;
        if (ActivateIntent.ACTION_MICLOUD_SIM_STATE_CHANGED.equals(action)) {
            simIndex = intent.getIntExtra(ActivateIntent.EXTRA_SIM_INDEX, -1);
            // A missing inserted extra counts as false and reports EVENT_REMOVED.
            boolean inserted = intent.getBooleanExtra(ActivateIntent.EXTRA_SIM_INSERTED, false);
            if (inserted) {
                event = Event.EVENT_INSERTED;
            } else {
                event = Event.EVENT_REMOVED;
            }
        } else if (ActivateIntent.ACTION_ACTIVATE_STATUS_CHANGED.equals(action)) {
            simIndex = intent.getIntExtra(ActivateIntent.EXTRA_SIM_INDEX, -1);
            int status = intent.getIntExtra(ActivateIntent.EXTRA_SIM_ACTIVATE_STATUS, -1);
            // Any other status leaves EVENT_NONE, but the slot is still refreshed.
            switch (status) {
                case 1:
                    event = Event.EVENT_UNACTIVATED;
                    break;

                case 2:
                    event = Event.EVENT_ACTIVATING;
                    break;

                case 3:
                    event = Event.EVENT_ACTIVATED;
                    break;
            }
        } else {
            Log.e(TAG, "Unknown action " + action);
        }
        if (simIndex != -1) {
            // Example: index 2 fails against a length of 2 and is logged and dropped; -2 is
            // dropped the same way.
            if (simIndex < 0 || simIndex >= sActivateInfos.length()) {
                Log.w(TAG, "Ignoring sim index " + simIndex);
                return;
            }
            updateActivateInfo(context, simIndex, event);
        }
    }
}
