/*
 * Fetches activity info from "/activity/info", optionally for one pid. It passes false and a null
 * activity to the base.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetActivityInfoRequest extends MyDuokanBaseRequest {

	private String mPid;
	
	public GetActivityInfoRequest(String pid) {
		super(false, null);
		mPid = pid;
	}

	@Override
	protected byte[] getInput() {
		return null;
	}

	@Override
	protected String getPath() {
		return "/activity/info";
	}

	@Override
	protected List<NameValuePair> getParameters() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// A null pid sends no parameters at all, so the list comes back empty.
		if (mPid != null) {
			list.add(new BasicNameValuePair("pid", mPid));
		}
		return list;
	}

}
