/*
 * Downloads a URL with an HTTP GET into a local file. requestFile opens the output stream and
 * passes it to request, which connects with 30-second connect and read timeouts. Only on a 200
 * response does request let innerRequest copy the body in 8 KB chunks. Failures before the body is
 * read are logged and swallowed, while failures during reading are rethrown, so requestFile
 * deletes the partial file.
 */
package com.xiaomi.mitv.shop2.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageConnection {
    private static final String TAG = ImageConnection.class.getCanonicalName();

    private static final int CONNECT_TIMEOUT = 30 * 1000;

    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * A URL that cannot be parsed is only logged, and nothing is written when url or outfile is
     * null.
     */
    public void requestFile(String urlstring, File outfile) {
        URL url = null;
        try {
            url = new URL(urlstring);
        } catch (Exception e) {
            Log.e(TAG, "URL error: " + e);
        }
        if (url != null && outfile != null) {
            try {
                OutputStream fos = new FileOutputStream(outfile);
                // request() catches its own connection errors, so a failed connection or non-200
                // response still reaches close() and can leave an empty file here.
                try {
                    request(url, fos);
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions from opening or closing the stream, or from reading the body, reach
                // this delete.
                outfile.delete();
            }
        }
    }

    /**
     * The reading flag splits failures into two kinds. Exceptions raised before a 200 response is
     * confirmed are logged and dropped. An exception after copying began is wrapped in a
     * RuntimeException so requestFile sees it and deletes the file. The connection is disconnected
     * in every case.
     */
    protected void request(URL url, OutputStream outputStream) {
        HttpURLConnection conn = null;
        boolean reading = false;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reading = true;
                innerRequest(conn, outputStream, url.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (reading) {
                throw new RuntimeException(e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void innerRequest(HttpURLConnection conn, OutputStream outputStream, String urlStr)
            throws IOException {

        InputStream bis = null;
        try {
            bis = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream and stops the loop; a zero count writes nothing and
            // the loop keeps reading.
            while ((count = bis.read(buffer)) >= 0) {
                if (count != 0) {
                    outputStream.write(buffer, 0, count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rewraps any failure as an IOException, which request then turns into a
            // RuntimeException because reading is already set.
            throw new IOException(e);
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
    }
}
