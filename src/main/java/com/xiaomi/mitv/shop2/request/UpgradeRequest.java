/*
 * Builds a request for the "/app/upgrade2" path that takes no arguments. getParameters sends the
 * fixed package name together with the version code reported by App as name-value pairs.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpgradeRequest extends MyDuokanBaseRequest {
	public UpgradeRequest() {
		super(false, null);
	}

	@Override
	protected byte[] getInput() { return null; }

	@Override
	protected List getParameters() {
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("package", "com.xiaomi.mitv.shop2"));
        // The version is read each time getParameters runs, not at construction, so it is whatever
        // App reports at that moment.
        parameters.add(new BasicNameValuePair("versionCode", String.valueOf(App.getInstance().getShopVersion())));
		return parameters;
	}

	@Override
	protected String getPath() {
		return "/app/upgrade2";
	}
}
