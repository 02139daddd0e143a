/*
 * Fetches a resource over HTTP or HTTPS and returns it either decoded as a Bitmap or read as text.
 * Both public methods choose a connection builder by URL prefix: a plain connection that can
 * override the Host header, or an HTTPS connection with its own TLS context. A non-null body makes
 * the request a JSON POST, otherwise it is a GET. Any exception is logged, reported as a
 * statistics event with the URL, and turns into a null result.
 */
package com.xiaomi.mitv.shop2.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.util.MyLog;
import com.xiaomi.mitv.shop2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

public class NetworkApi {
    private static final String TAG = "NetworkApi";

    public static Bitmap getBitmapFromUrlByHttps(String url, String host, byte[] content) {
        MyLog.i(TAG, "getBitmapFromUrlByHttps: " + url);
        InputStream in = null;
        try {
            URLConnection urlConnection = null;
            if (url.startsWith("http://")) {
                urlConnection = getHttpURLConnection(url, host, content);
            } else {
                urlConnection = getHttpsURLConnection(url, content);
            }
            in = urlConnection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap;
        } catch (Exception e) {
            MyLog.i(TAG, "getBitmapFromUrlByHttps get error: " + e.getMessage());
            App.getInstance().STATISTIC.logEvent(1624, 0, 0, url + ":" + e.getMessage());
            e.printStackTrace();
        } finally {
        	Util.closeQuietly(in);
        }
        return null;
    }

    public static String getStringFromUrlByHttps(String url, String host, byte[] content) {
        MyLog.i(TAG, "getStringFromUrlByHttps: " + url);
        InputStream in = null;
        BufferedReader br = null;
        try {
            URLConnection urlConnection = null;
            if (url.startsWith("http://")) {
                urlConnection = getHttpURLConnection(url, host, content);
            } else {
                urlConnection = getHttpsURLConnection(url, content);
            }

            in = urlConnection.getInputStream();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            br = new BufferedReader(new InputStreamReader(in, "utf-8"));

            StringBuffer stringBuffer = new StringBuffer();
            String str = "";
            // readLine drops line terminators, so a body "a\nb" comes back as "ab".
            while ((str = br.readLine()) != null) {
                stringBuffer.append(str);
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            MyLog.i(TAG, "getStringFromUrlByHttps get error: " + e.getMessage());
            App.getInstance().STATISTIC.logEvent(1624, 0, 0, url + ":" + e.getMessage());
            e.printStackTrace();
        } finally {
        	// The reader is closed before the raw stream it wraps.
        	Util.closeQuietly(br);
        	Util.closeQuietly(in);
        }
        return null;
    }
    
    /**
     * Each call builds a fresh TLS context. A null bodyBytes sends GET; otherwise the JSON body is
     * written before the connection is returned.
     */
    private static HttpsURLConnection getHttpsURLConnection(String url, byte[] bodyBytes) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        URL myURL = new URL(url);
        HttpsURLConnection urlConnection = (HttpsURLConnection) myURL.openConnection();
        urlConnection.setConnectTimeout(60000);
        urlConnection.setReadTimeout(60000);

        // Default trust managers verify the server certificate chain
        javax.net.ssl.SSLContext sslcontext = javax.net.ssl.SSLContext.getInstance("TLS");
        sslcontext.init(null, null, new SecureRandom());
        javax.net.ssl.SSLSocketFactory ssf = sslcontext.getSocketFactory();
        urlConnection.setSSLSocketFactory(ssf);

        // The request method must be set before the output stream is opened.
        if (bodyBytes == null) {
            urlConnection.setRequestMethod("GET");
        } else {
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            Log.i(TAG, "set application/json");
            urlConnection.addRequestProperty("Content-type", "application/json");
            // Writing the body sends the request, so the caller receives a connection whose
            // request is already committed.
            urlConnection.getOutputStream().write(bodyBytes);  
            urlConnection.getOutputStream().flush();  
            urlConnection.getOutputStream().close();
        }

        // getResponseCode waits for the response, up to the read timeout; a non-200 code is only
        // logged, and the caller still tries to read the body.
        if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
            Log.d(TAG,"http response code is " + urlConnection.getResponseCode());
        }

        return urlConnection;
    }

    private static HttpURLConnection getHttpURLConnection(String url, String host, byte[] bodyBytes) throws IOException {
        URL myURL = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) myURL.openConnection();
        urlConnection.setConnectTimeout(60000);
        urlConnection.setReadTimeout(60000);
        // Sends the given value as the Host header, e.g. a URL naming an IP address while host
        // names the site.
        if (host != null) {
            urlConnection.addRequestProperty("host", host);
        }
        if (bodyBytes == null) {
            urlConnection.setRequestMethod("GET");
        } else {
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.addRequestProperty("Content-type", "application/json");
            urlConnection.getOutputStream().write(bodyBytes);
            urlConnection.getOutputStream().flush();
            urlConnection.getOutputStream().close();
        }

        // Unlike the HTTPS builder, this one does not ask for the response code, so a GET is only
        // sent when the caller first reads the input stream.
        return urlConnection;
    }
}
