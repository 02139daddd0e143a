/*
 * Static file helpers: an existence test, MD5 verification of a file against a hex string,
 * file-name extraction from a URL, quiet closing, and an HTTP download that resumes a partial
 * file. checkMd5 and downloadFileFromUrl both release their stream or file through closeQuietly in
 * a finally block. The I/O failures they catch are logged and reported as false rather than
 * thrown.
 */
package com.xiaomi.mitv.shop2.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtil {
  private static final String TAG = "FileUtil";
  private static final int CHECK_MD5_BUFFER = 1024;
  private static final int READ_FILE_BUFFER = 50;
  private static final int DOWNLOAD_FILE_BUFFER = 10 * 1024;
  private static final int UNZIP_FILE_BUFFER = 1024;

  public static boolean fileExists(String path) {
    File file = new File(path);
    return file.exists();
  }

  /**
   * Hashes the file in 1024-byte chunks and compares the hex digest to md5 ignoring case. It
   * returns false on a missing file, a read error or an unavailable algorithm, and also when md5
   * is null.
   */
  public static boolean checkMd5(String file, String md5) {
    Log.i(TAG, String.format("checkMd5: %s %s", file, md5));
    MessageDigest digest;
    InputStream in = null;
    try {
      digest = MessageDigest.getInstance("MD5");
      in = new FileInputStream(file);
      byte[] buffer = new byte[CHECK_MD5_BUFFER];
      int read;
      while ((read = in.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }
      byte[] md5sum = digest.digest();
      StringBuffer md5Value = new StringBuffer();
      for (int i = 0; i < md5sum.length; i++) {
        // The 0xFF mask turns a signed byte such as -1 into 255 ("ff"). A value below 16, such as
        // 10, gives "a", so a '0' is prepended to make "0a", which keeps the digest at 32
        // characters.
        String hex = Integer.toHexString(md5sum[i] & 0xFF);
        if (hex.length() == 1) {
          md5Value.append('0');
        }
        md5Value.append(hex);
      }
      String rightMd5 = md5Value.toString();
      Log.i(TAG, String.format("check MD5 result %s", rightMd5));
      boolean result = rightMd5.equalsIgnoreCase(md5);
      Log.i(TAG, String.format("check MD5 result %b", result));
      return result;
    } catch (IOException e) {
      e.printStackTrace();
      Log.i(TAG, e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      Log.i(TAG, e.getMessage());
    } finally {
      closeQuietly(in);
    }
    return false;
  }

  public static String parseFileNameFromUrl(String url) {
    String fileName;
    int lastSlash = url.lastIndexOf("/");
    if (lastSlash > 0) {
      fileName = url.substring(lastSlash + 1);
    } else {
      fileName = "";
    }
    return fileName;
  }

  /**
   * Null is ignored and an IOException from close is swallowed, so a call in a finally block
   * cannot replace the exception or return value already in flight.
   */
  public static void closeQuietly(Closeable in) {
    try {
      if (in != null) in.close();
    } catch (IOException ioe) {
    }
  }

  /**
   * Returns true only after the body has been read to its end. It returns false on a non-2xx code,
   * on a length below 1 (getContentLength gives -1 when unknown), or on an IOException.
   */
  public static boolean downloadFileFromUrl(String urlStr, String file) {

    File outFile = new File(file);

    long totalSize = 0;

    // An existing file's length is the resume offset; for example, 4096 bytes on disk gives
    // "Range: bytes=4096-".
    if (outFile.exists()) {

      totalSize = outFile.length();
    }

    HttpURLConnection urlConn = null;
    RandomAccessFile outStream = null;

    try {

      URL url = new URL(urlStr);

      urlConn = (HttpURLConnection) url.openConnection();

      if (totalSize > 0) {
        // A 200 reply that ignores Range restarts the file from the first byte below.
        urlConn.setRequestProperty("Range", "bytes=" + totalSize + "-");
      }

      // Connect and each read may take 20 seconds before an IOException ends the download.
      urlConn.setConnectTimeout(20000);

      urlConn.setReadTimeout(20000);

      urlConn.setRequestProperty("Cache-Control", "no-cache");
      urlConn.setRequestProperty("Pragma","no-cache");

      urlConn.connect();
      // Integer division accepts every 2xx code: 206/100 is 2, while 304/100 is 3 and is rejected.
      if (urlConn.getResponseCode()/100 != 2) {
        Log.i(TAG, String.format("Error, not 2XX, get code: %d", urlConn.getResponseCode()));
        return false;
      }

      if (totalSize > 0 && urlConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
        totalSize = 0;
      }

      int contentLength = urlConn.getContentLength();

      if (contentLength < 1){
        Log.i(TAG, "Error, contentLength < 1");
        return false;
      }

      // Mode "rw" creates the file when it does not exist.
      outStream = new RandomAccessFile(outFile, "rw");

      // Truncating to totalSize keeps the bytes already on disk when resuming, and clears them on a restart.
      outStream.setLength(totalSize);
      outStream.seek(totalSize);//skip the already downloaded part

      byte[] data = new byte[DOWNLOAD_FILE_BUFFER];

      BufferedInputStream in = new BufferedInputStream(urlConn.getInputStream());

      int count;

      // Each chunk is written at the current file position, which the seek above placed at the end
      // of the kept bytes.
      while ((count = in.read(data, 0, DOWNLOAD_FILE_BUFFER)) != -1) {
        outStream.write(data, 0, count);
      }

    } catch (IOException e) {
      if (null != e && null != e.getMessage()) {
        e.printStackTrace();
      }
      return false;
    } finally {
      // The finally block also runs on the early returns above, so the connection is dropped and
      // the file closed on every exit.
      if (urlConn != null){
        urlConn.disconnect();
      }

      closeQuietly(outStream);
    }

    return true;
  }

}
