/*
 * Builds a request for the "/aggrement/get" path that carries a product id and a type, both fixed
 * at construction. getParameters turns them into the "product" and "type" name-value pairs;
 * TYPE_MOBILE and TYPE_PRESALE are the type values this class offers.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InsuranceRequest extends MyDuokanBaseRequest {
	public static final String TYPE_MOBILE = "mobile";
	public static final String TYPE_PRESALE = "presale";
	
	private final String mPid;
	private final String mType;
	/**
	 * Both values are stored as given and only read when getParameters builds the pair list.
	 */
	public InsuranceRequest(String pid, String type) {
		super(true, null);
		mPid = pid;
		mType = type;
	}

	@Override
	protected byte[] getInput() { return null; }

	@Override
	protected List getParameters() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("product", mPid));
        params.add(new BasicNameValuePair("type", mType));
		return params;
	}

	@Override
	protected String getPath() {
		return "/aggrement/get";
	}
}
