/*
 * Asks an update server whether a newer build of a package exists, trying the hosts published by
 * EnvBackupIpUpdater in rotation, and reports the installed version of com.norlatix.wallet.tv.
 * checkAppInfoFromServers drives retries around getAppInfoFromServer. That method turns the JSON
 * reply into a DldPackageInfo when an update is offered, returns null when the server reports
 * none, and throws otherwise.
 */
package com.xiaomi.mitv.shop2.env;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.xiaomi.mitv.shop2.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class EnvCheck {

    
    /**
     * Describes one downloadable package; getAppInfoFromServer sets mDldId to -1. Equality
     * compares only package name and download id, ignoring version, URL and md5.
     */
    public static class DldPackageInfo {
        public String mPkgName;
        public long mDldVer;
        public String mDldUrl;
        public String md5;
        public long mDldId;
        public DldPackageInfo() {
        	
        }
        public DldPackageInfo(String aPkgName, long aDldId,
                long aDldVer, String aDldUrl, String aMd5) {
            mPkgName = aPkgName;
            mDldId = aDldId;
            mDldVer = aDldVer;
            mDldUrl = aDldUrl;
            md5 = aMd5;
        }
        
        
        @Override
        public boolean equals(Object o) {
            if(null != o && o instanceof DldPackageInfo) {
                DldPackageInfo other = (DldPackageInfo)o;
                return TextUtils.equals(mPkgName, other.mPkgName)
                        && mDldId == other.mDldId;
            }
            return false;
        }
    }

    private static final String TAG = "EnvCheck";
    /**
     * Returns the installed versionCode, or -2048 when the package is not installed or the lookup
     * throws.
     */
    public static int getNorlatixVersion(PackageManager pm) {
        try {
            PackageInfo info = null;
            try{
                info = pm.getPackageInfo("com.norlatix.wallet.tv", 0);
            } catch(PackageManager.NameNotFoundException nameNotFound) {
                
            }
            if(null != info) {
                Log.v(TAG, "com.norlatix.wallet.tv version:" + info.versionCode);
                return info.versionCode;
            }
        } catch(Exception e) {
            
        }
        return -2048;
    }

    
    
    public static DldPackageInfo checkAppInfoFromServers(String aPkgName, int aCurVer) {
        return checkAppInfoFromServers(aPkgName, aCurVer, true);
    }

    public static DldPackageInfo checkAppInfoFromServers(String aPkgName, int aCurVer, boolean threadsleep) {
        DldPackageInfo ret = null;
        // Passing threadsleep as false shrinks the pause between failed attempts to 1 ms.
        long sleeptime = threadsleep ? 500 : 1;
        int exceptCnt = 0;
        boolean gotExcept;
        do {
            gotExcept = false;
            // The list is re-read on each attempt, so a refresh that replaces SBackupIpInfo takes
            // effect mid-loop. The modulo walks the hosts; e.g. with three hosts, exceptCnt 4
            // picks index 1.
            final ArrayList<String> serverIpList = EnvBackupIpUpdater.SBackupIpInfo.mIps;
            final String tryIp = serverIpList.get(exceptCnt%serverIpList.size());
            Log.d(TAG, "checkAppInfoFromServers tryIp:" + tryIp);
            try{
                ret = getAppInfoFromServer(tryIp, aPkgName, aCurVer);
            } catch(Exception e) {
                e.printStackTrace();
                exceptCnt++;
                // After ten failures the loop stops with ret still null, since only a successful
                // call assigns it and success ends the loop.
                if(exceptCnt<10) {
                    gotExcept = true;
                    try {
                        Thread.sleep(sleeptime);
                    } catch (InterruptedException err) {
                        err.printStackTrace();
                    }
                }
            }
        } while(gotExcept);
        return ret;
    }
    private static DldPackageInfo getAppInfoFromServer(String aHost, String aPkgName, int aCurVer) throws Exception {
        // The request sends the current version, package, device id and platform as query
        // parameters over plain HTTP to the chosen host.
        URL url = new URL(String.format("http://%s/app/upgrade?versionCode=%d&package=%s&deviceid=%s&platformid=%d",
                aHost, aCurVer, aPkgName, mitv.os.System.getDeviceID(), mitv.os.System.getPlatform()));
        Log.d(TAG, "asking url " + url);
        HttpURLConnection conn = null;
        JsonReader jr = null;
        int serverRet = -1;
        int latestVerCode = -1;
        String apkUrl = null;
        String apkMd5 = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            jr = new JsonReader(new BufferedReader(new InputStreamReader(conn.getInputStream())));
            jr.beginObject();
            while(jr.hasNext()) {
                String name = jr.nextName();
                if("code".equals(name)) {
                    serverRet = jr.nextInt();
                } else if("data".equals(name)) {
                    apkUrl = jr.nextString();
                } else if("versionName".equals(name)) {
                    jr.nextString();
                } else if("versionCode".equals(name)) {
                    latestVerCode = jr.nextInt();
                } else if("md5".equals(name)) {
                    apkMd5 = jr.nextString();
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
            
        } finally {
            Util.closeQuietly(jr);
            if(null != conn) {
                conn.disconnect();
            }
        }
        Log.d(TAG, "checkNewerAppFromServer serverRet " + serverRet
                + " latestVerCode " + latestVerCode
                + " aCurVer " + aCurVer
                + " apkUrl " + apkUrl);
        DldPackageInfo retInfo = null;
        // Code 1 with a URL, an md5 and a strictly higher version yields a package to download,
        // and code 2 returns null. Any other result throws, including code 1 with missing fields
        // or an equal or lower version, so the caller moves to the next host.
        if(1 == serverRet && null != apkUrl && latestVerCode > aCurVer && null != apkMd5) {
            retInfo = new DldPackageInfo(aPkgName, -1, latestVerCode, apkUrl, apkMd5);
        } else if(2 != serverRet) {
            throw new RuntimeException("server err");
        }
        return retInfo;
    }
}
