/*
 * Keeps gzip-compressed region lists on the device and reads them back as a Region array.
 * getAllLocations reads the first .gz file in a per-type folder under the app files directory,
 * then falls back to the bundled assets and finally to the common type. syncLocation asks the
 * server for a map of folder name to download URL. For each entry, doSyncLocation downloads a file
 * whose name, its MD5 plus an extension, is neither cached nor bundled, resumes partial copies and
 * checks the MD5 afterward. The sync blocks its caller until the request ends, and it runs only
 * when the stored SYNC_LOCATION_TIMESTAMP check passes.
 */
package com.xiaomi.mitv.shop2.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.RegionListRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-instance enum with no instance fields, so INSTANCE only groups the methods.
 */
public enum  LocationManager {
    INSTANCE;

    /**
     * Base of the folder names built by getLocationDirName.
     */
    public static final String REGIONS = "regions";

    /**
     * Type codes read by getCacheDirByType; any other value maps the same way as
     * LOCATION_TYPE_COMMON.
     */
    public static final int LOCATION_TYPE_COMMON = 0;
    public static final int LOCATION_TYPE_TV = 1;

    private static final String TAG = "LocationManager";

    /**
     * Gunzips the whole stream and decodes it as UTF-8. Returns null for a null stream or on a
     * read error, and hands the given stream to Util.closeQuietly in every case, so callers must
     * not reuse it.
     */
    public String getLocationFromFile(InputStream assetFile) {
        GZIPInputStream ins = null;
        String result = null;
        ByteArrayOutputStream bos = null;
        try {
            if (assetFile != null) {
                ins = new GZIPInputStream(assetFile);
                byte[] bytes = new byte[2048];
                int len = 0;
                bos = new ByteArrayOutputStream();
                while ((len = ins.read(bytes)) > 0) {
                    bos.write(bytes, 0, len);
                }
                result = new String(bos.toByteArray(), "utf-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            Util.closeQuietly(assetFile);
            Util.closeQuietly(ins);
            Util.closeQuietly(bos);
        }
        return result;
    }

    /**
     * Case-insensitive: "Common" and "common" both give "regions", while "tv" gives "tv_regions".
     */
    private String getLocationDirName(String type) {
        return "common".equalsIgnoreCase(type) ? REGIONS : type + "_" + REGIONS;
    }

    /**
     * Returns the parsed region list for type, or null. It tries the cached .gz in the type's
     * folder, then the asset folder of the same name, then the asset folder named by type itself.
     * If none parses, it repeats once with "common"; that call cannot recurse again because of the
     * guard below.
     */
    public AllLocations getAllLocations(String type) {
        Log.i(TAG, "getAllLocations: " + type);
        String dirName = getLocationDirName(type);
        Log.i(TAG, "getAllLocations dirName: " + dirName);
        final InputStream inputStream = getFileInputStream(dirName);
        String result = getLocationFromFile(inputStream);
        if(result == null){
            Log.i(TAG, "getAllLocations, force read from assets");
            // This retry uses the asset folder named by the raw type, for example "tv" rather than
            // "tv_regions".
            result = getLocationFromFile(getInputStreamFromAsset(type));
        }
        if (result != null) {
            try {
                Log.i(TAG, "JsonSerializer.getInstance()");
                // A failed parse falls through to the common fallback, the same as a missing file.
                AllLocations allLocations = JsonSerializer.getInstance().deserialize(result, AllLocations.class);
                Log.i(TAG, "JsonSerializer.getInstance() result: " + allLocations);
                return allLocations;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "getAllLocations fail to get by type, use common!");
        if (!"common".equalsIgnoreCase(type)) {
            return getAllLocations("common");
        }
        Log.i(TAG, "getAllLocations null!");
        return null;
    }

    /**
     * Returns the first .gz entry in the folder listing, whose order is not sorted, or else the
     * asset stream for the same folder name. getLocationCacheDir creates the folder if it is
     * absent.
     */
    private InputStream getFileInputStream(String fileName) {
        try {
            File fileDir = getLocationCacheDir(fileName);
            if (fileDir != null) {
                File[] fileList = fileDir.listFiles();
                if (fileList != null) {
                    for (File f : fileList) {
                        if (f.getName().endsWith(".gz")) {
                            Log.i(TAG, "return file in cache: " + f.getAbsolutePath());
                            return new FileInputStream(f);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getInputStreamFromAsset(fileName);
    }

    /**
     * Opens the first entry of the asset folder fileName, whatever its extension. Returns null
     * when the folder is empty or when listing or opening fails.
     */
    private InputStream getInputStreamFromAsset(String fileName) {
        Log.i(TAG, "getInputStreamFromAsset: " + fileName);
        Context context = App.getInstance().getApplicationContext();
        AssetManager assetManager = context.getAssets();
        try {
            String[] files = assetManager.list(fileName);
            for (String file : files) {
                Log.i(TAG, "return file in assets" + file);
                return assetManager.open(fileName + File.separator + file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "getInputStreamFromAsset exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Blocks the calling thread until the region request completes or aborts. The timestamp is
     * stored before sending, so a failed request still counts for the time check and is not
     * retried at once.
     */
    public void syncLocation() {
        boolean result = MyPreferenceManager.INSTANCE.checkTime("SYNC_LOCATION_TIMESTAMP");
        if (!result) {
            Log.i(TAG, "syncLocation check failed");
            return;
        }
        Log.i(TAG, "syncLocation");
        MyPreferenceManager.INSTANCE.setTime("SYNC_LOCATION_TIMESTAMP");
        final CountDownLatch downLatch = new CountDownLatch(1);
        RegionListRequest request = new RegionListRequest();
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest myBaseRequest, DKResponse dkResponse) {
                // Each key of the response object becomes the cache folder name for its URL, so
                // keys line up with folders that getAllLocations reads, such as "regions".
                if (Util.checkResponse(dkResponse)) {
                    Log.i(TAG, "get Region response: " + dkResponse.getResponse());
                    try {
                        JSONObject jsonObject = new JSONObject(dkResponse.getResponse());
                        Iterator<String> ite = jsonObject.keys();
                        while (ite.hasNext()) {
                            String key = ite.next();
                            String url = jsonObject.optString(key);
                            if (url != null) {
                                doSyncLocation(url, key);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Counting down on both completion and abort releases the await below;
                // onBeforeSendDone leaves the latch alone.
                downLatch.countDown();
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest arg0, DKResponse arg1) {
            }

            @Override
            public void onAbort() {
                downLatch.countDown();
            }
        });
        request.send();
        try {
            // If the thread is interrupted, the method logs and returns without waiting for the
            // request.
            downLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "syncLocation done");
    }

    /**
     * The file name is the last URL segment, for example ".../abc.gz" gives "abc.gz", and its base
     * name is the expected MD5. Downloads happen only when that name is not cached with that MD5
     * (a partial copy is resumed) and no asset name is a prefix of it.
     */
    private void doSyncLocation(String url, String type) {
        Log.i(TAG, "doSyncLocation: " + url + " ,type: " + type);
        if (!TextUtils.isEmpty(url)) {
            int lastIndex = url.lastIndexOf("/");
            String fileName = url.substring(lastIndex + 1);
            Log.i(TAG, "get fileName: " + fileName);
            // Rejects a server-supplied name or type that would resolve anywhere other than a
            // direct child folder of the files directory.
            if (!isInLocationDir(fileName, type)) {
                Log.i(TAG, "invalid location file: " + type + " " + fileName);
                return;
            }
            // hasFileInCache also deletes every other file in the type folder, so a new name
            // replaces the old list even before its download completes.
            boolean hasFile = hasFileInCache(fileName, type);
            // A cached file whose content does not match its md5 name is incomplete, so the
            // download resumes it.
            int dotIndex = fileName.lastIndexOf(".");
            // A name without a dot skips the MD5 check, and an existing file then counts as
            // complete.
            if (hasFile && dotIndex >= 0
                    && !checkMd5(getDownloadFile(fileName, type), fileName.substring(0, dotIndex))) {
                hasFile = false;
            }
            if (!hasFile) {
                // An asset whose name is a prefix of fileName means the bundled copy matches, so
                // nothing is downloaded.
                hasFile = hasFileInAsset(fileName, type);
                if (hasFile) {
                    Log.i(TAG, "hasFileInAsset");
                    return;
                } else {
                    File outputFile = getDownloadFile(fileName, type);
                    boolean result = downloadFileFromUrl(url, outputFile, null);
                    if (result) {
                        Log.i(TAG, "download finish");
                        // the file name without extension is the expected md5 of its content
                        lastIndex = fileName.lastIndexOf(".");
                        String md5 = fileName.substring(0, lastIndex);
                        boolean miMd5 = checkMd5(outputFile, md5);
                        if (!miMd5) {
                            Log.i(TAG, "check md5 fail!");
                            // A mismatch deletes the file, so the next sync downloads from zero
                            // instead of resuming bad bytes.
                            outputFile.delete();
                        } else {
                            // Makes the file readable by every user; write access stays with the
                            // owner only.
                            outputFile.setReadable(true, false);
                            outputFile.setWritable(true);
                            Log.i(TAG, "sync done!");
                        }
                    } else {
                        Log.i(TAG, "download failed");
                    }
                }
            }
        }
    }

    /**
     * True only when type names a folder directly under the canonical files directory and fileName
     * names a file directly inside it. For example, type "regions" with "abc.gz" passes, "../x.gz"
     * or "a/b.gz" has a different parent, and type ".." fails the prefix test. getCanonicalFile
     * resolves links before the comparison.
     */
    private boolean isInLocationDir(String fileName, String type) {
        if (type == null || fileName == null) {
            return false;
        }
        try {
            File filesDir = App.getInstance().getApplicationContext().getFilesDir().getCanonicalFile();
            File dir = new File(filesDir, type).getCanonicalFile();
            File file = new File(dir, fileName).getCanonicalFile();
            // The added separator stops a sibling such as "files2" from matching "files", and it
            // also rejects an empty type, where dir equals the files directory.
            return dir.getPath().startsWith(filesDir.getPath() + File.separator)
                    && dir.equals(file.getParentFile());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Also creates the type folder through getLocationCacheDir if it is missing.
     */
    private File getDownloadFile(String fileName, String type) {
        File dir = getLocationCacheDir(type);
        return new File(dir, fileName);
    }

    /**
     * Prefix match: asset entries "abc" and "abc.gz" both match fileName "abc.gz". A listing error
     * counts as no match.
     */
    private boolean hasFileInAsset(String fileName, String type) {
        Context context = App.getInstance().getApplicationContext();
        AssetManager assetManager = context.getAssets();
        try {
            String[] fileList = assetManager.list(type);
            for (String s : fileList) {
                Log.i(TAG, "asset  file : " + s);
                if (fileName.startsWith(s)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes every entry in the folder except one named exactly fileName, and reports whether
     * that one exists; a null listing counts as none.
     */
    private boolean hasFileInCache(String fileName, String type) {
        File dir = getLocationCacheDir(type);
        File[] files = dir.listFiles();
        boolean has = false;
        if (files != null) {
            for (File f : files) {
                if (!f.getName().equals(fileName)) {
                    f.delete();
                } else {
                    has = true;
                }
            }
        }
        Log.i(TAG, "hasFileInCache: " + has);
        return has;
    }

    /**
     * Creates one folder level under the app files directory when it is absent, and returns it
     * whether or not creation succeeded.
     */
    private File getLocationCacheDir(String type) {
        File filesDir = App.getInstance().getApplicationContext().getFilesDir();
        File subCacheDir = new File(filesDir, type);
        if (!subCacheDir.exists()) {
            subCacheDir.mkdir();
        }
        return subCacheDir;
    }

    /**
     * Maps LOCATION_TYPE_TV to "location_tv" and every other value, including
     * LOCATION_TYPE_COMMON, to "location".
     */
    private String getCacheDirByType(int type) {
        final String TYPE_LIST[] = {"location", "location_tv"};
        if (type == LOCATION_TYPE_COMMON) {
            return TYPE_LIST[0];
        } else if (type == LOCATION_TYPE_TV) {
            return TYPE_LIST[1];
        }
        return "location";
    }

    /**
     * Chunk size for copying the response body to disk.
     */
    private static final int DOWNLOAD_FILE_BUFFER = 10240;
    /**
     * Appends to outputFile from its current length, asking for the remainder with a Range header;
     * a reply that ignores the Range header restarts the file.
     * Returns true only for a 2xx reply with a positive length that is read to the end. A non-null
     * host replaces the Host header. Connect and read timeouts are 20 s each.
     */
    public static boolean downloadFileFromUrl(String urlStr, File outputFile, String host) {
        Log.i(TAG, String.format("downloadFileFromUrl %s %s %s", urlStr, outputFile.getAbsolutePath(), host));
        RandomAccessFile fos = null;
        InputStream ins = null;
        HttpURLConnection connection = null;
        // The existing file length is the resume offset; a missing file starts at 0.
        long downloadedLength = 0;
        if(outputFile.exists()){
            downloadedLength = outputFile.length();
        }
        final int CONNECT_TIMEOUT = 20 * 1000;
        final int READ_TIMEOUT = 20 * 1000;
        byte[] bytes = new byte[DOWNLOAD_FILE_BUFFER];
        int len = 0;
        try {
            URL myUrl = new URL(urlStr);
            connection = (HttpURLConnection) myUrl.openConnection();
            // resume a partial download
            if(downloadedLength > 0){
                // Open-ended range: 5000 bytes on disk asks for "bytes=5000-".
                connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            if(host != null){
                connection.setRequestProperty("host", host);
            }
            connection.connect();
            // Integer division keeps only the status class, so 200 and 206 pass while 304 and 404
            // fail.
            if (connection.getResponseCode() / 100 != 2) {
                String msg = String.format("Error, not 2XX, get code: %d", connection.getResponseCode());
                Log.i(TAG, msg);
                return false;
            }
            int length = connection.getContentLength();
            // getContentLength returns -1 when the length is unknown, and that also fails here.
            if (length < 1) {
                Log.i(TAG, "Error, contentLength < 1");
                return false;
            }
            // A 200 reply to a ranged request carries the whole file, so writing restarts at
            // offset 0.
            if (downloadedLength > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                downloadedLength = 0;
            }
            fos = new RandomAccessFile(outputFile,"rw");
            // Truncating to downloadedLength keeps the bytes already on disk when resuming, and
            // clears them on a restart.
            fos.setLength(downloadedLength);
            fos.seek(downloadedLength);
            ins = new BufferedInputStream(connection.getInputStream());
            while ((len = ins.read(bytes, 0, DOWNLOAD_FILE_BUFFER)) != -1) {
                fos.write(bytes, 0, len);
            }
            // True once the stream ends, even if fewer bytes arrived than announced; in
            // doSyncLocation the MD5 check catches a short file.
            return true;
        } catch (IOException e) {
            if(e != null && e.getMessage() != null){
                e.printStackTrace();
            }
        } finally {
            if(connection != null){
                connection.disconnect();
            }
            Util.closeQuietly(fos);
            Util.closeQuietly(ins);
        }
        return false;
    }

    private static final int CHECK_MD5_BUFFER = 1024;
    /**
     * Hashes the whole file and compares the lowercase hex digest with md5, ignoring case. Returns
     * false when the file cannot be read.
     */
    public static boolean checkMd5(File fileName, String md5) {
        Log.i(TAG, String.format("checkMd5: %s %s", fileName.getAbsolutePath(), md5));
        InputStream input = null;
        try {
            MessageDigest mmd5 = MessageDigest.getInstance("MD5");
            input = new FileInputStream(fileName);
            byte[] buffer = new byte[CHECK_MD5_BUFFER];
            int length = 0;
            while ((length = input.read(buffer)) > 0) {
                mmd5.update(buffer, 0, length);
            }
            buffer = mmd5.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < buffer.length; i++) {
                // Masking with 0xff maps a negative byte into 0 to 255, and single digits get a
                // leading zero: byte -1 becomes "ff" and 10 becomes "0a". The 16 digest bytes
                // therefore always give 32 characters.
                String hex = Integer.toHexString(0xff & buffer[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            String result = hexString.toString();
            Log.i(TAG, String.format("check MD5 result %s", result));
            boolean isSuc = result.equalsIgnoreCase(md5);
            Log.i(TAG, String.format("check MD5 result %b", isSuc));
            return isSuc;
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        } finally {
            Util.closeQuietly(input);
        }
        return false;
    }

    /**
     * Target type for the JSON region list read by getAllLocations; child holds the top-level
     * regions.
     */
    public static class AllLocations {
        public Region[] child;
    }

}
