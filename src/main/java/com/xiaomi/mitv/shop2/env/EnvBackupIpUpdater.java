/*
 * Keeps a list of backup IP addresses for one refresh domain, cached in the default shared
 * preferences with an expiry time and fetched again from a JSON list on the configured servers
 * when the cache is missing or expired. execute reads the cache with getIp. A fresh cache is
 * published straight to the static volatile SBackupIpInfo. A stale one is published first, then
 * startSyncFromServer fetches new data, saveIp stores it and it replaces SBackupIpInfo. The
 * onPostExecute hook runs last, and all the network work happens on the thread that calls execute.
 */
package com.xiaomi.mitv.shop2.env;

import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public abstract class EnvBackupIpUpdater {
	private static final String TAG = "EnvBackupIpUpdater";
	
	/**
	 * Comma-separated URLs taken from a system property, with two defaults; startSyncFromServer
	 * picks among them by its failure count.
	 */
	static final String[] ServerAddr = System.getProperty("env.domainip.urls",
			"https://203.0.113.10/domain_ip/domain_ip.json,https://203.0.113.11/domain_ip/domain_ip.json").split(",");
	static final String KeyBackIp = "EnvBackIp";
	static final String JKeyExpired = "expired";
	static final String JKeyData = "data";
	static final String RefreshDomain = System.getProperty("env.refresh.host", "backup-refresh.example");
	/**
	 * Four hours in milliseconds: 1000 * 3600 * 4 = 14,400,000.
	 */
	static final long IPValidDuration = 1000 * 3600 * 4;
	/**
	 * Volatile so other threads see each newly published object; until execute replaces it, it
	 * holds only the refresh domain.
	 */
	public static volatile BackupIpInfo SBackupIpInfo = new BackupIpInfo(RefreshDomain);
	/**
	 * Null until initHttps first succeeds, and put back to null when setup fails, so the next call
	 * tries again.
	 */
	private static SSLContext SslContext = null;
	static final X509TrustManager STrustManager = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    };
    static HostnameVerifier SHostVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Runs at the end of every execute, whether or not a fetch succeeded.
     */
    protected abstract void onPostExecute();
    
    public void execute() {
        BackupIpInfo info = getIp();
        // A missing cache, or a saved expiry earlier than now, triggers a fetch; a stale copy is
        // still published so callers keep some addresses if the fetch fails.
        if(null == info || info.mExpired < System.currentTimeMillis()) {
            if(null != info) {
                SBackupIpInfo = info;
            }
            info = startSyncFromServer();
            if(null != info) {
            	saveIp(info);
            	SBackupIpInfo = info;
            }
        } else {
            SBackupIpInfo = info;
        }
        onPostExecute();
    }
    
    /**
     * Each exception counts as one failed attempt and moves on to the next server URL, with a 500
     * ms pause between attempts; the tenth failure ends the loop and null is returned. A response
     * with no matching domain returns null without retrying.
     */
    BackupIpInfo startSyncFromServer() {
    	int exceptCnt = 0;
        boolean gotExcept = false;
        do {
        	gotExcept = false;
        	HttpURLConnection conn = null;
        	JsonReader jr = null;
        	try {
        		initHttps();
        		// With two URLs, failure counts 0, 1, 2, 3 pick indexes 0, 1, 0, 1.
        		URL url = new URL(ServerAddr[exceptCnt%ServerAddr.length]);
     			conn = (HttpURLConnection) url.openConnection();
     			if(conn instanceof HttpsURLConnection) {
     				((HttpsURLConnection) conn).setSSLSocketFactory(SslContext.getSocketFactory());
     				((HttpsURLConnection) conn).setHostnameVerifier(SHostVerifier);
     			}
     			
     			conn.setConnectTimeout(10000);
     			conn.setReadTimeout(10000);
     			jr = new JsonReader(new BufferedReader(new InputStreamReader(conn.getInputStream())));
     			LinkedList<String> ipList = new LinkedList<String>();
     			boolean needBackup = false;
     			// Expects a top-level array of objects whose "domain", "ips" and "bakip" fields
     			// are read; other fields are skipped.
     			jr.beginArray();
     			while(jr.hasNext()) {
     				// Cleared at the start of each object, so after the break only the addresses
     				// of the matching object remain.
     				ipList.clear();
     				jr.beginObject();
     				while (jr.hasNext()) {
     					String name = jr.nextName();
     					if ("ips".equals(name)) {
     			            jr.beginArray();
     			            while (jr.hasNext()) {
     			            	ipList.add(jr.nextString());
     			            }
     			            jr.endArray();
     			        } else if("domain".equals(name)) {
     			        	if(jr.nextString().equals(RefreshDomain)) {
     			        		needBackup = true;
     			        	}
     			        } else if("bakip".equals(name)) {
     			        	// The single "bakip" value joins the same list, so its position
     			        	// depends on where the field appears in the object.
     			        	ipList.add(jr.nextString());
     			        } else {
     			        	jr.skipValue();
     			        }
     			    }
     			    jr.endObject();
     			    if(needBackup) {
     			    	// Stops at the first object whose domain matches; later objects are never
     			    	// read.
     			    	break;
     			    }
     			}
     			if(needBackup) {
     				BackupIpInfo retInfo = new BackupIpInfo(RefreshDomain);
     				retInfo.mExpired = System.currentTimeMillis() + IPValidDuration;
     				retInfo.mIps.addAll(ipList);
     				return retInfo;
     			}
     			// Reached only when no object matched, which leads to the null return.
     			jr.endArray();
        	} catch (Exception e) {
    			e.printStackTrace();
    			exceptCnt++;
            	// When the count reaches 10, gotExcept stays false and the do-while ends.
            	if(exceptCnt<10) {
            		gotExcept = true;
            		try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
            	} else {
            		Log.d(TAG, "got to much exception abort");
            	}
    		} finally {
    			Util.closeQuietly(jr);
    			if(null != conn) {
        			conn.disconnect();
        		}
    		}
        } while(gotExcept);
		return null;
    }
    
    /**
     * Reads the {"expired": millis, "data": [ips]} form that saveIp writes; nothing stored gives
     * null. The domain is not stored, so it is passed as null.
     */
    BackupIpInfo getIp() {
    	String jStr = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
    	        .getString(KeyBackIp, null);
    	BackupIpInfo info = null;
    	if(null !=  jStr) {
    		JsonReader jr = null;
	    	try {
	    		info = new BackupIpInfo(null);
	    		jr = new JsonReader(new StringReader(jStr));
	    		jr.beginObject();
		     	while(jr.hasNext()) {
		     		String name = jr.nextName();
		     		if(JKeyExpired.equals(name)) {
		     			info.mExpired = jr.nextLong();
		     		} else if(JKeyData.equals(name)) {
		     			jr.beginArray();
		     			while(jr.hasNext()) {
		     				String ip = jr.nextString();
		     				info.mIps.add(ip);
		     			}
			            jr.endArray();
		     		} else {
		     			jr.skipValue();
		     		}
		     	}
		     	jr.endObject();
	    	} catch (Exception e) {
				e.printStackTrace();
				// A partly parsed cache is dropped, so execute treats it as missing and fetches
				// again.
				info = null;
			} finally {
				Util.closeQuietly(jr);
			}
    	}
    	return info;
    }
    
    /**
     * commit writes synchronously. Errors are only printed, leaving the previous cached value in
     * place.
     */
    void saveIp(BackupIpInfo aInfo) {
    	JsonWriter jw = null;
    	try {
	    	StringWriter sw = new StringWriter();
	    	jw = new JsonWriter(sw);
	    	jw.beginObject();
	    	jw.name(JKeyExpired).value(aInfo.mExpired);
	    	jw.name(JKeyData);
	    	jw.beginArray();
	    	Iterator<String> ipItor = aInfo.mIps.iterator();
	    	while(ipItor.hasNext()){
	    		jw.value(ipItor.next());
	    	}
	    	jw.endArray();
	    	jw.endObject();
	    	jw.flush();
	    	String saveStr = sw.toString();
	    	Log.d(TAG, "save " + saveStr);
	    	PreferenceManager.getDefaultSharedPreferences(App.getInstance())
		    	        .edit().putString(KeyBackIp, saveStr).commit();
    	} catch(Exception err) {
    		err.printStackTrace();
    	} finally {
    		Util.closeQuietly(jw);
    	}
    }
    
    /**
     * Rethrows after clearing the context, so startSyncFromServer's catch counts a setup failure
     * as a failed attempt.
     */
    void initHttps() throws Exception {
    	if(null == SslContext) {
    		try{
    			SslContext = SSLContext.getInstance("TLS");
	            SslContext.init(null, new X509TrustManager[]{STrustManager}, new SecureRandom());
    		} catch(Exception error) {
    			error.printStackTrace();
    			SslContext = null;
    			throw error;
    		}
    	}
    }
}
