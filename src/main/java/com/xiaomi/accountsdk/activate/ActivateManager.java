/*
 * Process-wide singleton that answers, per SIM slot, whether an active subscription is present, by
 * asking the system's SubscriptionManager on each call.
 */
package com.xiaomi.accountsdk.activate;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

/**
 * SIM activation state per SIM slot.
 */
public class ActivateManager {
    private static ActivateManager sInstance;

    private final Context mContext;

    private ActivateManager(Context context) {
        // Only the application context is kept, so the first caller's context, such as an
        // Activity, is not held for the life of the process.
        mContext = context.getApplicationContext();
    }

    public static synchronized ActivateManager get(Context context) {
        if (sInstance == null) {
            sInstance = new ActivateManager(context);
        }
        return sInstance;
    }

    /**
     * The activation info of a SIM slot: whether a SIM is inserted ("sim_inserted", the key
     * ActivateStatusReceiver reads); null when the state cannot be read.
     */
    public Bundle blockingGetActivateInfo(int simIndex) {
        SubscriptionManager sm = (SubscriptionManager) mContext
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (sm == null) {
            return null;
        }
        SubscriptionInfo info;
        try {
            // This throws SecurityException when the app lacks the phone-state permission; that
            // case returns null, just like a missing service.
            info = sm.getActiveSubscriptionInfoForSimSlotIndex(simIndex);
        } catch (SecurityException e) {
            return null;
        }
        Bundle bundle = new Bundle();
        // A slot with no active subscription gives false, not null.
        bundle.putBoolean("sim_inserted", info != null);
        return bundle;
    }
}
