/*
 * Runs a one-shot upgrade of the Norlatix package on an AsyncTask thread, given its installed
 * version as the only parameter. Below version 12, it asks the servers for a build and downloads
 * it directly over HTTP into a fixed file in the external cache. It then checks the MD5, installs
 * the file through EnvUtils.installSlient and deletes it. Each stage is sent to the UI thread as a
 * Reporter value, and every publish is skipped once the task is cancelled.
 */
package com.xiaomi.mitv.shop2.env;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.env.EnvCheck.DldPackageInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NorlatixExplicitUpgrader extends
        AsyncTask<Integer, NorlatixExplicitUpgrader.Reporter, Void> {
    private static final String TAG = "NorlatixExplicitUpgrader";

    /**
     * Steps in publishing order: Start, then GetUrlFail or DonwloadStart, then DonwloadInProcess
     * updates. The run ends with DonwloadFail, or with InstallFail or InstallSuccess after
     * InstallStart.
     */
    public enum Reporter {
        Start, GetUrlFail, InstallStart, InstallFail, InstallSuccess, DonwloadStart, DonwloadInProcess, DonwloadFail;

        /**
         * Set only on DonwloadInProcess. Enum constants are single shared objects, so a listener
         * reads whatever value was last written, which may be newer than the one published.
         */
        public int percent;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Throws if no parameter was passed, so execute must be given the installed version.
        int currentVersion = params[0];
        do {
            // Example: version 11 goes on to download, while 12 or more ends at once with nothing
            // published.
            if (currentVersion >= EnvUtils.NORLATIX_MIN_VERSION_FOR_FINANCE) {
                break;
            }

            publishProgressIfRunning(Reporter.Start);
            try {
                DldPackageInfo dldPackageInfo = EnvCheck
                        .checkAppInfoFromServers(EnvUtils.NORLATIX_PACKAGE_NAME,
                                currentVersion, false);
                if (dldPackageInfo == null) {
                    publishProgressIfRunning(Reporter.GetUrlFail);
                } else {
                    publishProgressIfRunning(Reporter.DonwloadStart);
                    File apk = download(dldPackageInfo);
                    // A cancelled or cut-off download leaves a partial file whose hash won't
                    // match, so the file is deleted and reported as DonwloadFail.
                    if (apk != null
                            && !TextUtils.equals(dldPackageInfo.md5,
                                    EnvUtils.getMD5Val(apk))) {
                        apk.delete();
                        apk = null;
                    }
                    if (apk != null) {
                        publishProgressIfRunning(Reporter.InstallStart);
                        boolean installResult = install(apk);
                        publishProgressIfRunning(installResult ? Reporter.InstallSuccess
                                : Reporter.InstallFail);
                        // The APK is deleted whatever the install outcome.
                        apk.delete();
                    } else {
                        publishProgressIfRunning(Reporter.DonwloadFail);
                    }
                }

            } catch (Exception e) {
                // Any unexpected exception in the server check, hashing or install is reported as
                // a download failure.
                publishProgressIfRunning(Reporter.DonwloadFail);
            }

        } while (false);
        return null;
    }

    /**
     * Returns the written file, or null in three cases: the task was cancelled before starting, a
     * failed connection or non-200 response left no streams, or copying threw. The file name is
     * fixed, so any earlier copy is replaced.
     */
    private File download(DldPackageInfo info) {
        File cacheDir = App.getInstance().getExternalCacheDir();
        File apkFile = new File(cacheDir, EnvUtils.NORLATIX_EXPLICIT_DONWLOAD_FILE);
        OutputStream outputStream = null;
        BufferedInputStream inputStream = null;
        int apkLength = 0;
        int downloadLength = 0;
        HttpURLConnection urlConnection = null;

        do {
            if (isCancelled()) {
                apkFile = null;
                break;
            }

            try {
                if (apkFile.exists()) {
                    apkFile.delete();
                    apkFile.createNewFile();
                } else {
                    apkFile.createNewFile();
                }
                urlConnection = (HttpURLConnection) new URL(info.mDldUrl)
                        .openConnection();
                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength gives -1 when the server sends no length, and progress
                    // percentages are then not reported.
                    apkLength = urlConnection.getContentLength();
                    outputStream = new FileOutputStream(apkFile);
                    inputStream = new BufferedInputStream(
                            urlConnection.getInputStream());
                } else {
                    publishProgressIfRunning(Reporter.DonwloadFail);
                }
            } catch (Exception e) {
            }

            int percent = 0;
            // Both streams exist only after a 200 response; otherwise the else branch closes
            // whatever was opened and returns null.
            if (outputStream != null && inputStream != null) {
                try {
                    urlConnection.connect();
                    byte[] buffer = new byte[1024 << 2];
                    int count = 0;
                    // Cancelling stops the copy, but the partial file is still returned, and the
                    // MD5 check in doInBackground rejects it.
                    while ((count = inputStream.read(buffer)) != -1
                            && !isCancelled()) {
                        outputStream.write(buffer, 0, count);
                        downloadLength += count;
                        if (apkLength > 0) {
                            // Example: 500,000 of 2,000,000 bytes gives 500,000 × 100 / 2,000,000
                            // = 25. Values above 100 from a short length header are clamped.
                            int newPercent = downloadLength * 100 / apkLength;
                            if (newPercent > 100) {
                                newPercent = 100;
                            }
                            // Publishes only when the whole-number percent rises, so at most one
                            // hundred updates reach the UI.
                            if (newPercent > percent) {
                                percent = newPercent;
                                Reporter progress = Reporter.DonwloadInProcess;
                                progress.percent = percent;
                                publishProgressIfRunning(progress);
                            }
                        }
                    }
                    outputStream.flush();
                    Log.v(TAG, "donwload success");
                } catch (Exception e) {
                    publishProgressIfRunning(Reporter.DonwloadFail);
                    apkFile = null;
                    break;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            } else {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                apkFile = null;
                break;
            }

        } while (false);

        return apkFile;
    }

    /**
     * Installs with this app's own package name as installer and turns the result code into a
     * boolean.
     */
    private boolean install(File apk) {
        Context context = App.getInstance();
        return EnvUtils.installSlient(context.getPackageManager(), apk,
                context.getPackageName()) == EnvUtils.PM_INSTALL_SUCCEEDED;
    }

    /**
     * Drops progress once cancelled, so the UI receives no steps after a cancel.
     */
    private void publishProgressIfRunning(Reporter r) {
        if (!isCancelled()) {
            publishProgress(r);
        }
    }
}
