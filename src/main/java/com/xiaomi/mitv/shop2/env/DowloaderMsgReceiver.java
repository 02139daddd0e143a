/*
 * Listens for download-complete broadcasts. When the finished download's id matches the package
 * download that EnvUtils currently tracks, it starts EnvService with action code 3 and that id.
 */
package com.xiaomi.mitv.shop2.env;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;

public class DowloaderMsgReceiver extends BroadcastReceiver {
	private static final String TAG = "DowloaderMsgReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        Log.v(TAG, "onReceive:" + action);
		
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            EnvCheck.DldPackageInfo curInfo = EnvUtils.getDownloadingNorlatix();
            // A missing extra yields -1, and with no tracked download there is nothing to match,
            // so either case ignores the broadcast.
            if(-1 != downId && null != curInfo) {
                if(curInfo.mDldId == downId) {
                    // hand the finished download over to the env service
                    Intent startIntent = new Intent(App.getInstance(), EnvService.class);
                    startIntent.putExtra("action", 3);
                    startIntent.putExtra("download_id", downId);
                    App.getInstance().startService(startIntent);
                }
            }
        }
	}
}
