/*
 * Shared helpers for the Norlatix update flow. A private preferences file holds at most one
 * JSON-serialized record of the download in progress; EnvService writes it after a DownloadManager
 * enqueue, then reads, compares and clears it. Requests to EnvService are intents carrying an
 * integer action under KEY_ACTION. Downloaded APKs are checked against a lowercase hex MD5. They
 * are installed through a PackageInstaller session whose end is awaited on the calling thread.
 */
package com.xiaomi.mitv.shop2.env;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.env.EnvCheck.DldPackageInfo;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

public class EnvUtils {
    /**
     * Twelve hours in milliseconds: 12 × 3600 × 1000 = 43,200,000, well inside int range.
     */
    public static final int CHECK_INTERVAL = 12 * 3600 * 1000;

    /**
     * Separate from the default preferences, where the last check time is kept.
     */
    private static final String SP_FILE = "env_downloading_info";
    public static final String KEY_ACTION = "action";
    public static final String KEY_DOWNLOAD_ID = "download_id";

    public static final int ACTION_NORLATIX_CHECK_VER = 1;
    public static final int ACTION_NORLATIX_CHECK_DOWNLOAD_STATE = 2;
    public static final int ACTION_NORLATIX_DOWNLOAD_COMPLETE = 3;

    /**
     * Results returned by installSlient: success is 1 and every failure is -110.
     */
    public static final int PM_INSTALL_SUCCEEDED = 1;
    public static final int PM_INSTALL_REPLACE_EXISTING = 2;
    public static final int PM_INSTALL_FAILED_INTERNAL_ERROR = -110;

    /**
     * Default action for an intent without one; onHandleIntent matches it to no branch.
     */
    public static final int None = -1;
    public static final int VERION_UNKNOWN = -2048;
    private static final String SP_KEY_DOWNLOADING_NORLATIX = "downloading_norlatix";
    public static final String SP_KEY_NORLATIX_CHECK_TIME = "norlatix_check_time";

    public static final int NORLATIX_MIN_VERSION_FOR_FINANCE = 12;

    public static final String NORLATIX_PACKAGE_NAME = "com.norlatix.wallet.tv";
    public static final String NORLATIX_EXPLICIT_DONWLOAD_FILE = "mitv_mishop_norlatix.apk";

    /**
     * Looks up the MD5 digest once and discards it; any failure is swallowed, so callers get no
     * signal.
     */
    public static final void initMd5() {
        try {
            MessageDigest.getInstance("MD5");
        } catch (Exception e) {
        }

    }

    /**
     * Streams the file into MD5 in 1 KB chunks and returns 32 lowercase hex characters. Returns
     * null when the file can't be opened or read. Callers compare the result with the server's md5
     * using TextUtils.equals, so letter case matters.
     */
    public static final String getMD5Val(File digestFile) {
        byte[] buf = new byte[1024];
        MessageDigest md5 = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(digestFile);
            md5 = MessageDigest.getInstance("MD5");
            int offset = 0;
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((offset = inputStream.read(buf)) > 0) {
                md5.update(buf, 0, offset);
            }
            return byteArrayToString(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            Util.closeQuietly(inputStream);
        }
    }

    private static String byteArrayToString(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints as ff. The
            // zero padding makes byte 10 print as 0a.
            resultSb.append(String.format("%02x", b[i] & 0xff));
        }
        return resultSb.toString();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) App
                .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // networkInfo is null when there is no active network; both that and a disconnected
        // network give false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A null info is ignored, so this never clears the record; cleanDownloadingNorlaTix does that.
     */
    public static void saveDownloadingNorlatix(DldPackageInfo info) {
        if (null == info)
            return;

        String str = JsonSerializer.getInstance().serialize(info);
        SharedPreferences sp = App.getInstance().getSharedPreferences(SP_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putString(SP_KEY_DOWNLOADING_NORLATIX, str).apply();
    }

    /**
     * Returns null when nothing is stored, when the stored string is empty, or when
     * deserialization yields null.
     */
    public static DldPackageInfo getDownloadingNorlatix() {
        DldPackageInfo ret = null;
        SharedPreferences sp = App.getInstance().getSharedPreferences(SP_FILE,
                Context.MODE_PRIVATE);
        String str = sp.getString(SP_KEY_DOWNLOADING_NORLATIX, null);

        if (!TextUtils.isEmpty(str)) {
            ret = JsonSerializer.getInstance().deserialize(str,
                    DldPackageInfo.class);
            if (ret != null) {
                Log.v("EnvCheck", "getDownloadingNorlatix:" + ret.mDldId);
            }
        }

        return ret;
    }

    public static void cleanDownloadingNorlaTix() {
        SharedPreferences sp = App.getInstance().getSharedPreferences(SP_FILE,
                Context.MODE_PRIVATE);
        sp.edit().remove(SP_KEY_DOWNLOADING_NORLATIX).apply();
    }

    /**
     * The service reads the action back from KEY_ACTION in onHandleIntent.
     */
    public static void startEnvService(int action) {
        Intent service = new Intent(App.getInstance(), EnvService.class);
        service.putExtra(KEY_ACTION, action);
        App.getInstance().startService(service);
    }

    /**
     * Returns PM_INSTALL_SUCCEEDED only when this session's onFinished reports success. Any
     * exception on the way leaves succeeded false and gives PM_INSTALL_FAILED_INTERNAL_ERROR. A
     * main-thread caller would wait forever, since the callback needs that thread.
     */
    public static int installSlient(PackageManager mPkgMgr, File apkFile,
            String packagename) {
        PackageInstaller installer = mPkgMgr.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.installFlags |= PM_INSTALL_REPLACE_EXISTING;
        params.setInstallerPackageName(packagename);
        final CountDownLatch finished = new CountDownLatch(1);
        // A one-element array lets the anonymous callback store the result that this method reads
        // once the latch opens.
        final boolean[] succeeded = new boolean[1];
        PackageInstaller.SessionCallback callback = null;
        PackageInstaller.Session session = null;
        InputStream inputStream = null;
        try {
            final int sessionId = installer.createSession(params);
            callback = new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int id) {
                }

                @Override
                public void onBadgingChanged(int id) {
                }

                @Override
                public void onActiveChanged(int id, boolean active) {
                }

                @Override
                public void onProgressChanged(int id, float progress) {
                }

                @Override
                public void onFinished(int id, boolean success) {
                    // Other sessions' events are ignored; only this session's end opens the latch.
                    if (id == sessionId) {
                        succeeded[0] = success;
                        finished.countDown();
                    }
                }
            };
            // the end of the session is told on the main thread; the callers wait off it
            installer.registerSessionCallback(callback, new Handler(Looper.getMainLooper()));
            session = installer.openSession(sessionId);
            inputStream = new FileInputStream(apkFile);
            // The full file length is declared up front, and the file is then copied in 1 KB
            // chunks.
            OutputStream outputStream = session.openWrite(apkFile.getName(), 0, apkFile.length());
            byte[] buf = new byte[1024];
            int offset = 0;
            while ((offset = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, offset);
            }
            // fsync makes the written bytes durable before the session is committed.
            session.fsync(outputStream);
            outputStream.close();
            // The result intent is addressed to packagename + ".INSTALL_RESULT" and limited to
            // that package. The request code is the session id, so each session gets its own
            // PendingIntent.
            session.commit(PendingIntent.getBroadcast(App.getInstance(), sessionId,
                    new Intent(packagename + ".INSTALL_RESULT").setPackage(packagename),
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
            finished.await();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Unregistering on every path stops the callback from outliving this call.
            installer.unregisterSessionCallback(callback);
            Util.closeQuietly(session);
            Util.closeQuietly(inputStream);
        }
        return succeeded[0] ? PM_INSTALL_SUCCEEDED : PM_INSTALL_FAILED_INTERNAL_ERROR;
    }

    public static final int SocketTimeout = 10000;
    public static final int MaxExceptionCnt = 10;
    public static final int ServerRetErr = None;
    public static final int ServerRetNeedUpgrade = 1;
    public static final int ServerRetAlreadyLatest = 2;
    /**
     * Filled in order with a host, version code, package name, device id and platform id.
     */
    public static final String CheckAppVerUrlFmt = "http://%s/app/upgrade?versionCode=%d&package=%s&deviceid=%s&platformid=%d";
}
