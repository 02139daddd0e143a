/*
 * Listens for the system broadcast that the set of signed-in accounts has changed, and refreshes
 * Session's cached system account so later Session.load calls compare against the new one.
 */
package com.xiaomi.xmsf.payment.model;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class AccountChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION, intent.getAction())) {
			Log.i("AccountChangedReceiver", "Account changed");
			Session.loadSystemAccount();
		}
	}
}
