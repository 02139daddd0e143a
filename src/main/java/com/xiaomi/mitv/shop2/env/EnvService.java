/*
 * Keeps the Norlatix package updated in the background, on the IntentService worker thread. A
 * check-version request asks the servers for a newer build and queues a hidden DownloadManager
 * download, and its id is saved through EnvUtils so later requests can find it. Check-state and
 * download-complete requests read that saved record and ask DownloadManager for its status. On
 * success they verify the file's MD5 and install it silently through EnvUtils.installSlient.
 * Failed or vanished downloads are removed together with the saved record, so the next version
 * check starts afresh.
 */
package com.xiaomi.mitv.shop2.env;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.env.EnvCheck.DldPackageInfo;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class EnvService extends IntentService {
    private static final String TAG = "EnvService";

    /**
     * Created when the service object is constructed, so delayed posts run on that thread's looper
     * and not on the worker thread, which stops once the intent queue is empty.
     */
    private Handler mHandler = new Handler();
    DownloadManager mDldMgr = (DownloadManager) App.getInstance()
            .getSystemService(Context.DOWNLOAD_SERVICE);
    private PackageManager mPkgMgr = App.getInstance().getPackageManager();

    /**
     * Wait in milliseconds (5 s) before re-checking when the package to install has an activity in
     * front.
     */
    static final long sInstallAppRunningDelay = 5000l;

    public EnvService() {
        super("EnvService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the extra get None (-1), which matches no branch and is ignored.
        int action = intent.getIntExtra(EnvUtils.KEY_ACTION, EnvUtils.None);
        Log.v(TAG, "onHandleIntent action " + action);
        if (EnvUtils.ACTION_NORLATIX_CHECK_VER == action) {
            checkAndDownloadNorlatix();
        } else if (EnvUtils.ACTION_NORLATIX_CHECK_DOWNLOAD_STATE == action
                || EnvUtils.ACTION_NORLATIX_DOWNLOAD_COMPLETE == action) {
            // The intent's download id is never read; the saved record alone decides which
            // download is checked.
            checkDownloadState();
        }
    }

    /**
     * Does nothing when no download record is saved.
     */
    private void checkDownloadState() {
        DldPackageInfo dldInfo = EnvUtils.getDownloadingNorlatix();
        if (null == dldInfo) {
            return;
        }
        checkDownloadState(dldInfo);
    }

    /**
     * 
     * @param dldInfo
     * @return false if the download failed or is unknown, true otherwise
     */
    private boolean checkDownloadState(DldPackageInfo dldInfo) {
        // Pending, running and paused states fall to default and keep true, and success also
        // returns true after the install attempt. Example: an id DownloadManager no longer knows
        // yields {-1, -1}, hits case -1, is deleted and returns false.
        boolean downloading = true;
        int[] dldStatus = getDldStatus(dldInfo.mDldId);
        Log.d(TAG, "checkDownloadState " + dldInfo.mDldId + " dldStatus(" + dldStatus[0] + ", " + dldStatus[1] + ")");

        switch (dldStatus[0]) {
            case DownloadManager.STATUS_SUCCESSFUL:
                installNorlatix(dldInfo);
                break;
            case DownloadManager.STATUS_FAILED:
                Log.d(TAG, "dld failed reason " + dldStatus[1]);
                HashMap<String, String> event = new HashMap<String, String>();
                event.put("reason", "NULL_FILE");
                MyMiStatInterface.recordCountEvent("NORLATIX_VER_STAT", "NORLATIX_VER_DOWNLOAD_FAIL", event);
                // Removing the failed download and its record lets a later version check enqueue a
                // new one.
                deleteDldInfo(dldInfo);
                downloading = false;
                break;
            case -1:
                deleteDldInfo(dldInfo);
                downloading = false;
                break;
            default:
                break;
        }
        return downloading;
    }

    /**
     * Returns {COLUMN_STATUS, COLUMN_REASON} of the matching row, or {-1, -1} when no row exists
     * or the query throws; callers treat -1 as an unknown download.
     */
    private int[] getDldStatus(long dId) {
        Log.v(TAG, "getDldStatus");
        int[] ret = new int[] { -1, -1 };
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(dId);
        Cursor cursor = null;

        try {
            cursor = mDldMgr.query(query);
            int colnum_status = cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
            int colnum_detail = cursor
                    .getColumnIndex(DownloadManager.COLUMN_REASON);

            // The query filters by a single id, so at most one row is read.
            if (cursor.moveToNext()) {
                ret[0] = cursor.getInt(colnum_status);
                ret[1] = cursor.getInt(colnum_detail);
            }
            if (ret[0] != -1)
                return ret;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeQuietly(cursor);
        }

        return ret;
    }

    private void checkAndDownloadNorlatix() {
        Log.v(TAG, "checkAndDownloadNorlatix");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App
                .getInstance());
        // The check time is stored before any early return, so an attempt counts as made even when
        // nothing is downloaded; it goes to the default preferences, not the file that holds the
        // download record.
        sp.edit()
                .putLong(EnvUtils.SP_KEY_NORLATIX_CHECK_TIME,
                        System.currentTimeMillis()).apply();

        final int version = EnvCheck.getNorlatixVersion(mPkgMgr);
        // An unknown version means the package isn't installed, and only installed copies are
        // updated.
        if (EnvUtils.VERION_UNKNOWN == version) {
            Log.v(TAG, "No Norlatix is found");
            return;
        }

        DldPackageInfo dldInfo = EnvUtils.getDownloadingNorlatix();
        // An existing record blocks a new download: a live one is left to finish, and a failed or
        // missing one is cleared by checkDownloadState before postDownloadNorlatix is called.
        if (null != dldInfo) {
            boolean ret = checkDownloadState(dldInfo);
            if (!ret) {
                postDownloadNorlatix();
            }
            return;
        }

        Log.v(TAG, "EnvBackupIpUpdater execute");
        EnvBackupIpUpdater updater = new EnvBackupIpUpdater() {
            @Override
            protected void onPostExecute() {
                Log.v(TAG, "EnvBackupIpUpdater finish");
                // Queried only after the updater finishes; a null result leaves nothing queued and
                // no record saved.
                DldPackageInfo dldInfo = EnvCheck.checkAppInfoFromServers(
                        EnvUtils.NORLATIX_PACKAGE_NAME, version);
                if (dldInfo != null) {
                    MyMiStatInterface.recordCountEvent(
                            "NORLATIX_VER_STAT",
                            "NORLATIX_VER_UPDATE_START");

                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(dldInfo.mDldUrl));
                    // A hidden notification keeps the download silent; the description carries
                    // this app's package name.
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    req.setDescription(EnvService.this.getPackageName());
                    req.setVisibleInDownloadsUi(false); // not shown in the downloads UI
                    dldInfo.mDldId = mDldMgr.enqueue(req);
                    // The record is saved only after enqueue, so it always holds the real download
                    // id that later status checks query.
                    EnvUtils.saveDownloadingNorlatix(dldInfo);
                }
            };
        };
        updater.execute();
    }

    private void installNorlatix(DldPackageInfo dldInfo) {
        if (null == dldInfo) {
            return;
        }
        long dId = dldInfo.mDldId;
        boolean succ = false;
        Log.v(TAG, "installNorlatix:" + dldInfo);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(dId);
        Cursor cursor = null;
        String filename = null;

        try {
            cursor = mDldMgr.query(query);
            // The path is read only if the row exists; an exception or a missing row leaves
            // filename null, which is reported as NULL_FILE below.
            if (cursor.moveToNext()) {
                int colnum_status = cursor
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                filename = cursor.getString(colnum_status);
            } else {

                Log.d(TAG, "didn't dld local file for " + dId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeQuietly(cursor);
        }
        if (null != filename) {
            // Single-pass loop: break jumps to the cleanup after it with succ still false.
            do {
                File localfile = new File(filename);
                String fileMD5 = EnvUtils.getMD5Val(localfile);
                // A file whose hash differs from the server-supplied md5 is counted as an MD5
                // download failure, then removed with its record.
                if (!TextUtils.equals(dldInfo.md5, fileMD5)) {
                    HashMap<String, String> event = new HashMap<String, String>();
                    event.put("reason", "MD5");
                    MyMiStatInterface.recordCountEvent(
                            "NORLATIX_VER_STAT",
                            "NORLATIX_VER_DOWNLOAD_FAIL", event);
                    break;
                }

                final String PKG_NAME = dldInfo.mPkgName;
                ActivityManager mActMgr = (ActivityManager) App.getInstance()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runs = mActMgr
                        .getRunningTasks(1);
                // If the target package's activity is on top, the install is put off.
                // postInstallNorlatix re-sends a check-state request after the delay. Returning
                // here keeps both the download and its record, so that request finds a successful
                // download and tries again.
                if (!runs.isEmpty()) {
                    ActivityManager.RunningTaskInfo runInfo = runs.get(0);
                    if (runInfo.topActivity.getPackageName().equals(PKG_NAME)) {
                        Log.d(TAG, "current package is running delay 5 secs");
                        postInstallNorlatix();
                        return;
                    }
                }

                // Blocks this worker thread until the install session reports its end.
                int ret = EnvUtils.installSlient(mPkgMgr, localfile, getPackageName());
                if (EnvUtils.PM_INSTALL_SUCCEEDED == ret) {
                    MyMiStatInterface.recordCountEvent(
                            "NORLATIX_VER_STAT",
                            "NORLATIX_VER_UPDATE_SUCCESS");
                    // The version read back after the install is what gets recorded as the numeric
                    // property.
                    MyMiStatInterface.recordNumericPropertyEvent(
                            "NORLATIX_VER_STAT",
                            "NORLATIX_VER_CODE",
                            EnvCheck.getNorlatixVersion(mPkgMgr));
                    succ = true;
                } else {
                    HashMap<String, String> event = new HashMap<String, String>();
                    event.put("reason", String.valueOf(ret));
                    MyMiStatInterface.recordCountEvent(
                            "NORLATIX_VER_STAT",
                            "NORLATIX_VER_INSTALL_FAIL", event);
                }
            } while (false);
        } else {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("reason", "NULL_FILE");
            MyMiStatInterface.recordCountEvent("NORLATIX_VER_STAT",
                    "NORLATIX_VER_DOWNLOAD_FAIL", event);
        }
        // Every path that reaches here removes the download and its record, so each attempt is
        // closed out; only failure also calls postDownloadNorlatix.
        if (succ) {
            deleteDldInfo(dldInfo);
        } else {
            deleteDldInfo(dldInfo);
            postDownloadNorlatix();
        }
    }

    @Deprecated
    private void postDownloadNorlatix() {

    }

    /**
     * Uses startEnvService rather than calling checkDownloadState directly, so the re-check later
     * runs as a new intent on the worker thread.
     */
    private void postInstallNorlatix() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EnvUtils.startEnvService(EnvUtils.ACTION_NORLATIX_CHECK_DOWNLOAD_STATE);
            }
        }, sInstallAppRunningDelay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    /**
     * DownloadManager.remove also deletes any downloaded file. The saved record is cleared only
     * when it equals this info, so a record for a different download is kept.
     */
    private void deleteDldInfo(DldPackageInfo info) {
        Log.v(TAG, "deleteDldInfo:" + info.mDldId);
        mDldMgr.remove(info.mDldId);
        if (info.equals(EnvUtils.getDownloadingNorlatix())) {
            EnvUtils.cleanDownloadingNorlaTix();
        }
    }

}
