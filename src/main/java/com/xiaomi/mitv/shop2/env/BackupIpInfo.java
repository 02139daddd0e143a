/*
 * Holds candidate server hosts plus the millisecond time after which they expire.
 */
package com.xiaomi.mitv.shop2.env;

import java.util.ArrayList;

class BackupIpInfo {
	long mExpired = 0;
	ArrayList<String> mIps = new ArrayList<String>();
	BackupIpInfo(String aInitIp) {
		if(null != aInitIp) {
			mIps.add(aInitIp);
		}
	}
}
