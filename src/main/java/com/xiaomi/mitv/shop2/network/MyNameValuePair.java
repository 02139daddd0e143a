/*
 * A name/value pair that also records whether its value should be URL-encoded, and can return that
 * value encoded as UTF-8 form data.
 */
package com.xiaomi.mitv.shop2.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.message.BasicNameValuePair;

public class MyNameValuePair extends BasicNameValuePair {
	private boolean mNeedEncode = false;

	public MyNameValuePair(String name, String value) {
		super(name, value);
	}
	
	public MyNameValuePair(String name, String value, boolean needEncode) {
		super(name, value);
		mNeedEncode = needEncode;
	}

	
	public boolean needEncode() {
		return mNeedEncode;
	}

	
	public String getEncodeValue() {
		// Stays empty if encoding throws, so callers get "" rather than an exception.
		String ans = "";
		try {
			ans = URLEncoder.encode(getValue(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return ans;
	}
	
}
