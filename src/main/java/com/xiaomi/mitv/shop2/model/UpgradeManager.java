/*
 * Checks a server for a newer app version, then fetches and verifies its install package. start()
 * sends one UpgradeRequest. A result of 1 passes the reply to handleUpgradeInfo, which validates
 * the package name, tells the listener and starts UpgradeService with the package details as
 * extras. A result of 2 empties the download directory. startUpgradeProcess() runs the download
 * itself: it prunes the directory, reuses a package whose MD5 already matches, otherwise downloads
 * and checks it, and leaves mState at STATE_FINISH or STATE_ERROR.
 */
package com.xiaomi.mitv.shop2.model;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.UpgradeService;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.UpgradeRequest;
import com.xiaomi.mitv.shop2.util.FileUtil;
import com.xiaomi.mitv.shop2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public enum UpgradeManager {
  INSTANCE;
  
  public static final int STATE_INIT = 0;
  public static final int STATE_ERROR = -1;
  public static final int STATE_DOWNLOADING = 1;
  public static final int STATE_FINISH = 2;
  
  private static final String TAG = "UpgradeManager";

  /**
   * Tracks the progress of the last startUpgradeProcess() run as one of the STATE_ constants, read
   * through getCurrentState().
   */
  public int mState = STATE_INIT;
  
  /**
   * start() proceeds only when tryLock succeeds, that is, when no other thread holds this lock.
   */
  private final Lock mLock = new ReentrantLock();

  public interface UpgradeListener {
    /**
     * 升级信息回调
     *
     * 发现新版本时以 state = UpgradeManager.STATE_DOWNLOADING 调用，
     * 同时带上版本名、描述和安装包路径
     */
    public void onCheckUpgradae(int state, String versionName, String desc, String packagePath);
  }

  /**
   * A package whose MD5 does not match is deleted, so a later run downloads it afresh instead of
   * reusing it.
   */
  private boolean checkMD5(UpgradeInfo upgrade) {
    Log.i(TAG, "checkMD5");
    boolean checkRet = FileUtil.checkMd5(upgrade.packagePath, upgrade.md5);
    if (checkRet == false) {
      File packageFile = new File(upgrade.packagePath);
      packageFile.delete();
    }
    return checkRet;
  }
  
  /**
   * A null filter deletes every entry in path. Otherwise every entry is deleted except one whose
   * name equals filter, ignoring case. A missing directory makes listFiles return null, and then
   * nothing happens.
   */
  final void clearFiles(String path, String filter) {
    Log.i(TAG, "clearFiles");
    File dir = new File(path);
    File[] files = dir.listFiles();
    if(files != null) {
      for (File f  : files) {
        if (filter != null) {
          if (f.getName().equalsIgnoreCase(filter) == false) {
            f.delete();
          }
        } else {
          boolean ret = f.delete();
          Log.i(TAG, "clear files: " + f.getAbsolutePath() + " ret " + ret);
        }
      }
    }
  }
  
  private boolean downloadFile(UpgradeInfo upgrade) {
    Log.i(TAG, "downloadFile");
    boolean downloadRet = FileUtil.downloadFileFromUrl(upgrade.packageUrl, upgrade.packagePath);
    if (downloadRet) {
      File packageFile = new File(upgrade.packagePath);
      // After a good download the owner is granted write, execute and read on the package file.
      packageFile.setWritable(true, true);
      packageFile.setExecutable(true, true);
      packageFile.setReadable(true, true);
    }
    return downloadRet;
  }

  private void ensureDirExists(UpgradeInfo upgrade) {
    File packagePath = new File(upgrade.upgradePath);
    Log.i(TAG, "exist: " + packagePath.exists());
    if (packagePath.exists() == false) {
      // mkdir creates only the last directory level, so it fails if the parent is absent.
      boolean ret = packagePath.mkdir();
      Log.i(TAG, "mkdir dir result: " + ret);
    } else {
      packagePath.setWritable(true, true);
      packagePath.setExecutable(true, true);
      packagePath.setReadable(true, true);
    }

  }
  
  private static boolean isInsideDir(String dir, String path) {
    try {
      String base = new File(dir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // Both paths are made canonical so dot segments are resolved first. With dir
      // /sdcard/packages, the path /sdcard/packages/../x.apk becomes /sdcard/x.apk and is
      // rejected. Adding the separator keeps a sibling such as /sdcard/packages2/x.apk from
      // matching the prefix.
      return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  final String getUpgradePath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "packages";
  }

  final void handleUpgradeInfo(JSONObject packageInfo, final UpgradeListener listener) {
    
    final String md5 = packageInfo.optString("md5");
    final String packageUrl = packageInfo.optString("packageUrl");
    final String versionName = packageInfo.optString("versionName");
    String desc = packageInfo.optString("des");
    if (desc == null) {
      desc = "";
    }

    // md5, packageUrl and versionName must all be non-empty, or the reply is ignored without
    // notifying the listener.
    if (TextUtils.isEmpty(md5) == false
        && TextUtils.isEmpty(packageUrl) == false
        && TextUtils.isEmpty(versionName) == false) {
      String upgradePackageName = FileUtil.parseFileNameFromUrl(packageUrl);
      String upgradePath = getUpgradePath();
      String packagePath = upgradePath + File.separator + upgradePackageName;
      // The file name comes from the URL, so it is rejected if it is empty or would resolve
      // outside the download directory.
      if (TextUtils.isEmpty(upgradePackageName) || !isInsideDir(upgradePath, packagePath)) {
        Log.i(TAG, "invalid package name: " + upgradePackageName);
        return;
      }

      // The listener is told before the service starts, with the path the package will be saved
      // to.
      listener.onCheckUpgradae(STATE_DOWNLOADING, versionName, desc, packagePath);

      Intent intent = new Intent();
      intent.putExtra("UPGRADE_MD5", md5);
      intent.putExtra("PACKAGE_URL", packageUrl);
      intent.putExtra("VERSION_NAME", versionName);
      intent.putExtra("UPGRADE_PATH", upgradePath);
      intent.putExtra("PACKAGE_PATH", packagePath);
      intent.putExtra("PACKAGE_NAME", upgradePackageName);
      Context appContext = App.getInstance().getApplicationContext();
      intent.setClass(appContext, UpgradeService.class);
      appContext.startService(intent);
    }
  }

  public int getCurrentState() {
    return mState;
  }
  
  public void start(final UpgradeListener listener) {
    if (mLock.tryLock()) {
      UpgradeRequest request = new UpgradeRequest();
      request.setObserver(new MyBaseRequest.MyObserver() {
        @Override
        public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
            if (Util.checkResponse(response)) {
              try {
                JSONObject jsonObj = new JSONObject(response.getResponse());
                // A missing result reads as -1, and any value other than 1 or 2 is ignored.
                int result = jsonObj.optInt("result", -1);
                if (result == 1) {
                  handleUpgradeInfo(jsonObj, listener);
                } else if (result == 2) {
                  clearFiles(getUpgradePath(), null);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
        }

        @Override
        public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            
        }

        @Override
        public void onAbort() {
            
        }
      });
      request.send();
    }
  }

  public void startUpgradeProcess(UpgradeInfo info) {
      Log.i(TAG, "startUpgradeProcess: " + info.md5 + " "
              + info.packageName + " "
              + info.packagePath + " "
              + info.packageUrl + " "
              + info.upgradePath + " "
              + info.versionName);
      mState = STATE_INIT;
      // A package path outside upgradePath ends the run with STATE_ERROR before any file is
      // touched.
      if (!isInsideDir(info.upgradePath, info.packagePath)) {
          mState = STATE_ERROR;
          return;
      }
      ensureDirExists(info);
      // Every other file in the directory is removed, keeping only the one named packageName so an
      // earlier good download can be reused.
      clearFiles(info.upgradePath, info.packageName);
      mState = STATE_DOWNLOADING;
      boolean ret = false;
      // An existing file is reused when its MD5 matches. A mismatch deletes it inside checkMD5 and
      // downloads again, and a fresh download must also pass the MD5 check.
      if (FileUtil.fileExists(info.packagePath)) {
          if (checkMD5(info)) {
          Log.i(TAG, "file exists");
          mState = STATE_FINISH;
          ret = true;
          } else {
          ret = downloadFile(info);
          if (ret) {
              ret = checkMD5(info);
          }
          }
      } else {
          ret = downloadFile(info);
          if (ret) {
          ret = checkMD5(info);
          }
      }
      
      // The run ends in STATE_FINISH only when the package exists and its MD5 matches. Any failed
      // download or check gives STATE_ERROR.
      if (ret == true) {
        mState = STATE_FINISH;
      } else {
        mState = STATE_ERROR;
      }
  }
}
