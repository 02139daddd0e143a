/*
 * Runs a periodic background sync for the shop. Each run waits a random delay, moves two old icon
 * folders from internal files into the cache directory, fetches prefetch data, preloads banner and
 * poster images and checks the posters against server MD5 hashes, then trims both image caches.
 * The network request is asynchronous, so syncProductInfo blocks the worker thread on a latch
 * until the observer reports completion or abort. When the service is destroyed it sets a wake-up
 * alarm two to three hours ahead, so each run arms the next one.
 */
package com.xiaomi.mitv.shop2;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.api.system.WifiLockUtil;
import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AddressList;
import com.xiaomi.mitv.shop2.model.Prefetchv2Response;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GetAddressListRequest;
import com.xiaomi.mitv.shop2.request.Prefetchv2Request;
import com.xiaomi.mitv.shop2.util.ImageCoder;
import com.xiaomi.mitv.shop2.util.ImageLoader;
import com.xiaomi.mitv.shop2.util.MyLog;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SyncDataService extends IntentService {
    private static final String TAG = "SyncDataService";

    /**
     * When the downloaded-image count exceeds this limit, clearCache trims the cache back down to
     * MAX_CACHE_COUNT_DIFF files.
     */
    public static final int MAX_CACHE_COUNT = 210;
    public static final int MAX_CACHE_COUNT_DIFF = 170;
    /**
     * Above this many picasso-cache entries, the entries are sorted oldest first before deletion;
     * MAX_PICASSO_CACHE_COUNT_2 is the number of entries left after trimming.
     */
    private static final int MAX_PICASSO_CACHE_COUNT_1 = 200;
    private static final int MAX_PICASSO_CACHE_COUNT_2 = 150;

    public SyncDataService() {
        super("SyncDataService");
    }

    @Override
    public void onDestroy() {
        MyLog.i(TAG, "onDestroy");
        super.onDestroy();

        // With true, the placeholder notification posted in onStart is removed as well.
        stopForeground(true);

        // The next run is set for two hours from now plus 0 to 59 whole minutes, so devices spread
        // out rather than syncing together.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 2);
        cal.add(Calendar.MINUTE, (int) (60 * Math.random()));
        startSyncService(cal);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Keeps the service in the foreground while the worker thread sleeps and syncs, using
        // notification id 99 and an empty Notification.
        startForeground(99, new Notification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MyLog.i(TAG, "onHandleIntent!: " + Thread.currentThread().getId());
        // The Wi-Fi lock is held across the sleep and the sync and is released in finally, even
        // when the sleep is interrupted or the sync throws.
        WifiLockUtil.acquireWifiLock(App.getInstance().getApplicationContext());
        try {
            // The delay is spread between 5 and 305 seconds so devices woken by the same alarm
            // don't all hit the server at once. The setting shop.sync.delay (ms) replaces it.
            long sleepTime = Long.getLong("shop.sync.delay", (long) (5000 + 300 * 1000 * Math.random()));
            Log.i(TAG, "sleep time: " + sleepTime);
            Thread.sleep(sleepTime);
            startSync();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            WifiLockUtil.releaseWifiLock(App.getInstance().getApplicationContext());
        }
        MyLog.i(TAG, "onHandleIntent done");
    }

    private void startSync() {

        Log.i(TAG, "startSync");
        // Cache trimming runs after the network sync, and syncProductInfo's exceptions are caught
        // here so both cleanups still run when the sync fails.
        MyMiStatInterface.recordCountEvent("SERVICE_STAT", "SERVICE_START");
        // This runs first, so the moved files are already in the cache directory when the later
        // cleanup steps look at it.
        moveOldCache();
        try{
            syncProductInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearCache();
        clearCacheFolder();
    }


    private void moveOldCache() {
        moveDir("hd_icons");
        moveDir("hd_cache");
    }

    /**
     * Copies every entry of filesDir/dirName into cacheDir/dirName under the same name, deleting
     * each source after copying. It then deletes the source folder, which only succeeds once it is
     * empty. If the source folder does not exist, nothing happens.
     */
    private void moveDir(String dirName)
    {
        Context context = App.getInstance().getApplicationContext();
        File srcDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + dirName);
        if (srcDir.exists()) {
            File targetDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + dirName);
            if (!targetDir.exists()) {
                targetDir.mkdir();
            }

            File[] srcFiles = srcDir.listFiles();
            if (srcFiles != null) {
                for (File f : srcFiles) {
                    File targetFile = new File(targetDir, f.getName());
                    Util.copyFile(f, targetFile);
                    f.delete();
                }
            }
            srcDir.delete();
        }
    }

    /**
     * 缩略图缓存数量超过限制则删除
     */
    private void clearCache() {
        Log.i(TAG, "clearCache");

        Map<String, File> files = ImageLoader.getImageLoader().getAllDownloadFiles();
        Log.i(TAG, "all download file: " + files.size());

        // Nothing is trimmed while the detail screen is in the foreground, so images it may be
        // showing are not deleted.
        if (files.size() > MAX_CACHE_COUNT && !App.getInstance().isDetailActiviyInForeground()) {
            List<File> vals = new ArrayList<File>(files.values());
            Collections.sort(vals, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
                }
            });

            // Files are sorted by modification time, oldest first, so the oldest are deleted. For
            // example, 250 files gives 250 − 170 = 80 deletions, leaving 170.
            for (int i = 0; i < files.size() - MAX_CACHE_COUNT_DIFF; i++) {
                File file = vals.get(i);
                Log.i(TAG, "delete file: " + file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /**
     * Blocks the calling thread until the address request completes or aborts. It returns at once
     * when no account is signed in.
     */
    private void syncAddresses(final String type) {

        MyLog.i(TAG, "syncAddresses");
        final MiTVAccount account = new MiTVAccount(App.getInstance().getApplicationContext());

        if (account.getAccount() != null) {
            final String uid = account.getAccount().name;
            MyLog.i(TAG, "begin to sync address: " + uid);

            final CountDownLatch latch = new CountDownLatch(1);
            GetAddressListRequest req = new GetAddressListRequest(account.getAccount().name, type, null);
            req.setObserver(new MyBaseRequest.MyObserver() {

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (Util.checkResponse(response)) {
                        AddressList list = AddressList.parse(response.getResponse(), "common");
                        if (list.header.code == 0) {
                            MyLog.i(TAG, "address list: " + list.addresses.size());
                            // Stores the raw response text under a key built from uid and type in
                            // the address_list table, so the list can be read later without a
                            // network call.
                            ShopDBManager.INSTANCE.setValue(Util.getUidAndTypeKey(uid, type), response.getResponse(), "address_list", null);

                            // Reconciles the saved last-used address: if its id is no longer in
                            // the fresh list, it is cleared; otherwise it is replaced with the
                            // server's current copy.
                            Address addr = Util.getLastAddress(uid, type);
                            if (addr != null) {
                                Address addressById = list.getAddressById(addr.address_id);
                                if (addressById == null) {
                                    MyLog.i(TAG, "clear invalid address");
                                    Util.clearLastAddress(uid, type);
                                } else {
                                    Util.saveLastAddress(addressById, uid, type);
                                }
                            }
                        }
                    }
                    // Counts down on every completion, including failed or nonzero-code responses,
                    // so await never hangs on a bad reply. onBeforeSendDone does not count down.
                    latch.countDown();
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                }

                @Override
                public void onAbort() {
                    latch.countDown();
                }
            });
            req.send();

            try{
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        MyLog.i(TAG, "syncAddresses done");
    }

    private void syncProductInfo() {
        MyLog.i(TAG, "syncProductInfo");
        // A count of one lets the worker thread wait for the single asynchronous prefetch request,
        // because the observer runs its callbacks off this method's call path.
        final CountDownLatch latch = new CountDownLatch(1);

        final Map<String, File> files = ImageLoader.getImageLoader().getAllDownloadFiles();
        Log.i(TAG, "all download file: " + files.size());

        Prefetchv2Request req = new Prefetchv2Request();
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "onRequestCompleted: " + response.getResponse());
                    try {
                        Prefetchv2Response prefetchv2Response = Prefetchv2Response.parse(response.getResponse());
                        if (prefetchv2Response != null) {

                            syncProduct(prefetchv2Response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                latch.countDown();
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {
                latch.countDown();
            }
        });
        req.send();
        try{
            // An interrupt ends the wait early and the method returns without waiting for the
            // response.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MyLog.i(TAG, "syncProductInfo done");
    }

    /**
     * Preloads every banner image, then every album poster of each product, and verifies posters
     * that were already on disk. After the images it saves the response's notify data in
     * ShopDBManager.
     */
    private void syncProduct(Prefetchv2Response prefetchv2Response) {
        // The snapshot is taken before any loading, so it only holds files that existed before
        // this sync; newly downloaded posters are not hash-checked in this run.
        final Map<String, File> files = ImageLoader.getImageLoader().getAllDownloadFiles();
        Log.i(TAG, "all download file: " + files.size());

        if(prefetchv2Response.banners != null) {
            for(int i = 0; i < prefetchv2Response.banners.size(); i++) {
                Prefetchv2Response.Prefetchv2Banner banner = prefetchv2Response.banners.get(i);
                ImageLoader.getImageLoader().loadImageBackground(banner.url);
            }
        }

        if(prefetchv2Response.products != null) {
            for(int i = 0; i < prefetchv2Response.products.size(); i++) {
                Prefetchv2Response.Prefetchv2Product product = prefetchv2Response.products.get(i);
                ArrayList<Prefetchv2Response.Prefetchv2IntroduceNew> temp = null;
                // introduce_new takes priority; the older introduce list is used only when
                // introduce_new is empty. A product with both empty preloads no posters.
                if (product.introduce_new.size() > 0) {
                    temp = product.introduce_new;
                } else if (product.introduce.size() > 0) {
                    temp = product.introduce;
                }
                if (temp != null) {
                    for (int j = 0; j < temp.size(); j++) {
                        Prefetchv2Response.Prefetchv2IntroduceNew intro = temp.get(j);

                        if (intro.album != null) {
                            for (int k = 0; k < intro.album.size(); k++) {
                                Prefetchv2Response.Prefetchv2Album album = intro.album.get(k);
                                // The returned value is the poster's local cache name and is used
                                // as the key into the snapshot map.
                                String s = ImageLoader.getImageLoader().loadImageBackground(album.poster);
                                if(s != null) {
                                    File localFile = files.get(s);
                                    tryMd5Verify(s, localFile, album.poster_md5);
                                    // Removing the entry means a poster repeated across albums is
                                    // checked only once: the second lookup yields null and
                                    // tryMd5Verify skips it.
                                    files.remove(s);
                                }
                            }
                        }
                    }
                }
            }
        }

        ShopDBManager.INSTANCE.addNotifyInfo(prefetchv2Response.dao);

    }

    /**
     * Deletes a cached poster whose MD5 differs from the expected one, comparing hex strings
     * case-insensitively. It skips the check when there is no local file, no expected hash, or the
     * detail screen is in the foreground.
     */
    private void tryMd5Verify(String localName, File localFile, String md5)
    {
        Log.d(TAG, "***md5*** localName: " + localName + " localFile: " + localFile + " album.poster_md5: " + md5 + " foreground: " + App.getInstance().isDetailActiviyInForeground());
        if (localFile != null && md5 != null && !TextUtils.isEmpty(md5) && !App.getInstance().isDetailActiviyInForeground()) {
            String fileHash = ImageCoder.encodeMD5(localFile);
            Log.d(TAG, "***md5*** image fileHash = " + fileHash);
            if (!md5.equalsIgnoreCase(fileHash)) {
                // Foreground state is checked again after hashing, since the detail screen may
                // have opened while the file was being read.
                if (App.getInstance().isDetailActiviyInForeground()) {
                    Log.d(TAG, "***md5*** image hash fail and is foreground, not delete: " + localName);
                } else {
                    Log.d(TAG, "***md5*** image hash fail and is background delete: " + localName);
                    localFile.delete();
                }
            } else {
                Log.d(TAG, "***md5*** image hash succeed: " + localName);
            }
        } else {
            Log.d(TAG, "***md5*** no check hash: " + localName);
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm for the given wall-clock time, which starts this service
     * with an empty intent and wakes the device if it is asleep.
     */
    static void startSyncService(Calendar cal) {
        MyLog.i(TAG, "startSyncService");
        Context context = App.getInstance().getApplicationContext();
        Intent alarmIntent = new Intent(context, SyncDataService.class);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Trims picasso-cache down to 150 entries. For example, 230 entries are sorted oldest first
     * and the first 230 − 150 = 80 are deleted.
     */
    public void clearCacheFolder() {
        Log.i(TAG, "clearCacheFolder");
        App app = App.getInstance();
        Context ctx = app.getApplicationContext();
        File cacheDir = ctx.getCacheDir();
        File dir = new File(cacheDir, "picasso-cache");
        File[] listFiles = dir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // done.
        if (listFiles != null) {
            if (listFiles.length > MAX_PICASSO_CACHE_COUNT_1) {
                Arrays.sort(listFiles, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f1.lastModified()).compareTo(f2
                                .lastModified());
                    }
                });
            }
            // A count of zero or below means the loop body never runs.
            int count = listFiles.length - MAX_PICASSO_CACHE_COUNT_2;
            Log.i(TAG, "count : " + count);
            for (int i = 0; i < count; i++) {
                File f = listFiles[i];
                // The journal file is kept even when it falls within the first count entries, but
                // it still uses up one of the count deletions, so slightly more than 150 entries
                // can remain.
                if (!f.getName().equalsIgnoreCase(("journal"))) {
                    Log.i(TAG, "delete file: " + f.getAbsolutePath());
                    f.delete();
                }

            }
        }

    }
}
