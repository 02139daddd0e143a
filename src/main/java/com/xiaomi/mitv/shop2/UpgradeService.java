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

  protected void onHandleIntent(Intent paramIntent)
  {
    Log.i("UpgradeService", "service start");
    String str1 = paramIntent.getStringExtra("UPGRADE_MD5");
    String str2 = paramIntent.getStringExtra("PACKAGE_URL");
    String str3 = paramIntent.getStringExtra("VERSION_NAME");
    String str4 = paramIntent.getStringExtra("PACKAGE_NAME");
    String str5 = paramIntent.getStringExtra("UPGRADE_PATH");
    String str6 = paramIntent.getStringExtra("PACKAGE_PATH");
    UpgradeInfo localUpgradeInfo = new UpgradeInfo();
    localUpgradeInfo.packageUrl = str2;
    localUpgradeInfo.md5 = str1;
    localUpgradeInfo.versionName = str3;
    localUpgradeInfo.packageName = str4;
    localUpgradeInfo.upgradePath = str5;
    localUpgradeInfo.packagePath = str6;
    UpgradeManager.INSTANCE.startUpgradeProcess(localUpgradeInfo);
  }

  public void onStart(Intent paramIntent, int paramInt)
  {
    super.onStart(paramIntent, paramInt);
    // Keep the service in the foreground while the upgrade runs
    startForeground(99, new Notification());
  }
}
