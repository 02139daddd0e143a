/*
 * Runs an app upgrade in the background by copying each start intent's extras into an UpgradeInfo
 * and passing it to UpgradeManager.startUpgradeProcess. IntentService handles intents one at a
 * time on a worker thread and stops itself when its queue is empty; onDestroy then removes the
 * foreground notification.
 */
package com.xiaomi.mitv.shop2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mitv.shop2.model.UpgradeInfo;
import com.xiaomi.mitv.shop2.model.UpgradeManager;
import com.xiaomi.mitv.shop2.util.MyLog;

public class UpgradeService extends IntentService
{
  private static final String TAG = "UpgradeService";

  public UpgradeService()
  {
    super("UpgradeService");
  }

  public void onDestroy()
  {
    MyLog.i("UpgradeService", "onDestroy");
    super.onDestroy();
    stopForeground(true);
  }

  protected void onHandleIntent(Intent intent)
  {
    Log.i("UpgradeService", "service start");
    // A missing extra arrives as null and is stored unchanged in the UpgradeInfo.
    String md5 = intent.getStringExtra("UPGRADE_MD5");
    String packageUrl = intent.getStringExtra("PACKAGE_URL");
    String versionName = intent.getStringExtra("VERSION_NAME");
    String packageName = intent.getStringExtra("PACKAGE_NAME");
    String upgradePath = intent.getStringExtra("UPGRADE_PATH");
    String packagePath = intent.getStringExtra("PACKAGE_PATH");
    UpgradeInfo info = new UpgradeInfo();
    info.packageUrl = packageUrl;
    info.md5 = md5;
    info.versionName = versionName;
    info.packageName = packageName;
    info.upgradePath = upgradePath;
    info.packagePath = packagePath;
    UpgradeManager.INSTANCE.startUpgradeProcess(info);
  }

  public void onStart(Intent intent, int startId)
  {
    // super.onStart queues the intent for onHandleIntent. Notification id 99 is reused, so
    // repeated starts keep a single notification.
    super.onStart(intent, startId);
    // Keep the service in the foreground while the upgrade runs
    startForeground(99, new Notification());
  }
}
