/*
 * Application subclass that holds state for the whole process: the instance returned by
 * getInstance, the statistics object, a single-thread executor, the cached shop version, a detail
 * activity counter, home data and movie list data. onCreate first sets up the image, statistics,
 * database, location and O2O helpers on the main thread. It then hands analytics setup, the QR
 * size config fetch and the env service start to TaskManager. Other classes reach this state
 * through getInstance, which is assigned in the constructor.
 */
package com.xiaomi.mitv.shop2;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;
import com.xiaomi.mitv.shop2.env.EnvUtils;
import com.xiaomi.mitv.shop2.model.Image;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopHomePageResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.QRSizeRequest;
import com.xiaomi.mitv.shop2.util.BaiduLocationManager;
import com.xiaomi.mitv.shop2.util.ImageLoader;
import com.xiaomi.mitv.shop2.util.MiTVShopStatistic;
import com.xiaomi.mitv.shop2.util.O2OStatistic;
import com.xiaomi.mitv.shop2.util.TaskManager;
import com.xiaomi.mitv.shop2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mitv.powermanagement.ScreenSaverManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePalApplication;

public class App extends Application {
	/**
	 * Set in the constructor, so it is available before onCreate runs.
	 */
	private static App mInstance = null;
    private final String TAG = "APP";

    public MiTVShopStatistic STATISTIC = null;
    /**
     * With one thread, submitted tasks run one at a time in submission order; other classes get it
     * through getmExecutorService.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Used only in a startup log line.
     */
    private int mVersionForLog = 152;
    /**
     * -1 means the version has not been read yet; see getShopVersion.
     */
    private int mVersion = -1;

    public App() {
        mInstance = this;
    }

    public static App getInstance() {
        return mInstance;
    }

    public int getShopVersion() {
        // The version is read lazily from the package manager. If the lookup throws, mVersion
        // stays -1 and the next call tries again.
        if (mVersion <= 0) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo("com.xiaomi.mitv.shop2", 0);
                Log.d(TAG, "current version " + info.versionCode);
                mVersion = info.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mVersion;
    }

    /**
     * Set in onCreate from whether a file named "test" exists in the app files directory.
     */
    public static boolean isTest = false; // for test version

    /**
     * Static counter that must be kept balanced by paired add and minus calls;
     * isDetailActiviyInForeground reports it as foreground while it is above zero.
     */
    private static int mDetailActiviyRefCount = 0;

    @Override
	public void onCreate() {
		super.onCreate();
        Image.init();
		ImageLoader.init(this);
        STATISTIC = new MiTVShopStatistic(App.this);
        isTest = new File(getApplicationContext().getFilesDir(),"test").exists();
        Log.d(TAG, "MiTV shop version new!: " + mVersionForLog);
        Log.d(TAG, "MiTV shop isTest: " + (isTest));
        LitePalApplication.initialize(this);
        BaiduLocationManager.INSTANCE.init(this);
        O2OStatistic.INSTANCE.init(this);

        // Network and analytics setup run on TaskManager so they do not hold up the main thread
        // during onCreate.
        TaskManager.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                MiStatInterface.initialize(App.this, "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", String.valueOf(mitv.os.System.getPlatform()));
                MiStatInterface.setUploadPolicy(0, 0L);
                MiStatInterface.enableExceptionCatcher(false);
                URLStatsRecorder.enableAutoRecord();
                O2OStatistic.INSTANCE.tryGetEid();
                BaiduLocationManager.INSTANCE.start();

                initConfig();

                // check norlatix env
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                // The default of 0 makes the first check pass when no time has been stored.
                long lastTime = sp.getLong("norlatix_check_time", 0);
                long current = System.currentTimeMillis();
                long gap = 12 * 3600 * 1000; // 12 hour
                // The gap is 43,200,000 ms. A stored time 13 hours old starts the env service,
                // while one 2 hours old only logs.
                if (lastTime < current - gap) {
                    EnvUtils.startEnvService(1);
                } else {
                    Log.e(TAG, "Norlatix update too often");
                }
            }
        });

        printInfo();
    }

    private void printInfo() {
        Log.i(TAG, String.format("model(%s) manufacturer(%s) sdk(%d)", Build.MODEL, Build.MANUFACTURER, Build.VERSION.SDK_INT));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();
        Log.i(TAG, String.format("densityDpi3(%d) density(%f) heightPixels(%d) widthPixels(%d) scaledDensity(%f) screenHeightDp(%d) screenWidthDp(%d) use dpi(%s) xdpi(%f) ydpi(%f)",
                metrics.densityDpi, metrics.density, metrics.heightPixels, metrics.widthPixels,
                metrics.scaledDensity, conf.screenHeightDp, conf.screenWidthDp, getString(R.string.test), metrics.xdpi, metrics.ydpi
        ));
        int test = getResources().getDimensionPixelSize(R.dimen.test_dimen);
        Log.i(TAG, "test dimen: " + test);
    }

    /**
     * The screen saver change is done on TaskManager, so the caller does not wait for it.
     */
    public void setScreenSaverEnabled(final boolean b) {
        TaskManager.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                ScreenSaverManager.getInstance().setScreenSaverEnabled(b);
            }
        });
    }

    private void initConfig() {
        // The timestamp is saved before the request is sent, so it is recorded even if the request
        // later fails.
        if (MyPreferenceManager.INSTANCE.checkTime("QR_WIDTH_SIZE_TIMESTAMP")) {
            MyPreferenceManager.INSTANCE.setTime("QR_WIDTH_SIZE_TIMESTAMP");
            QRSizeRequest request = new QRSizeRequest();
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest mbr, DKResponse im) {
                    if (Util.checkResponse(im)) {
                        try {
                            JSONObject jsonObject = new JSONObject(im.getResponse());
                            // If the reply has no qr_size, 100 is stored.
                            int size = jsonObject.optInt("qr_size", 100);
                            Log.i(TAG, "get qr size: " + size);
                            MyPreferenceManager.INSTANCE.putInt("QR_WIDTH_TYPE", size);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest mbr, DKResponse im) {}

                @Override
                public void onAbort() {}
            });
            request.send();
        }
    }

    public void addDetailActiviyRefCount() {
        mDetailActiviyRefCount++;
    }

    public void minusDetailActiviyRefCount() {
        mDetailActiviyRefCount--;
    }

    public boolean isDetailActiviyInForeground() {
        if (mDetailActiviyRefCount > 0)
            Log.d(TAG, "DetailActiviy is in foreground");
        else Log.d(TAG, "DetailActiviy is in background");
        return mDetailActiviyRefCount > 0;
    }

    private ShopHomePageResponse mHomeData = null;
    /**
     * Static, so the movie data outlives any single App reference; getters and setters share it.
     */
    private static LayerData mMoviesData = null;

    public void setMoviesList(LayerData mmmoviesData) {
        this.mMoviesData = mmmoviesData;
    }

    /**
     * Returns a new empty list when there is no data; otherwise it returns the stored mVideos list
     * itself, which is null if mVideos is null.
     */
    public ArrayList<ProductInfo.Movie> getMoviesList() {
        if (mMoviesData == null || mMoviesData.mDataBody == null) {
            return new ArrayList<ProductInfo.Movie>();
        }
        return mMoviesData.mDataBody.mVideos;
    }

    /**
     * 0 is returned when no data is loaded.
     */
    public int getMoviesPos() {
        if (mMoviesData == null || mMoviesData.mDataBody == null) {
            return 0;
        }
        return mMoviesData.mDataBody.mVideoPos;
    }

    /**
     * Does nothing when no data is loaded.
     */
    public void updateMoviePos(int pos) {
        if (mMoviesData == null || mMoviesData.mDataBody == null) {
            return;
        }
        mMoviesData.mDataBody.mVideoPos = pos;
    }

    public LayerData getmMoviesData() {
        return mMoviesData;
    }

    /**
     * Returns null when the list is empty or the position is out of range. For example, with 3
     * videos, position 3 gives null and position 2 gives the third movie.
     */
    public ProductInfo.Movie getCurMovie() {
        if (mMoviesData == null
                || mMoviesData.mDataBody == null
                || mMoviesData.mDataBody.mVideos == null
                || mMoviesData.mDataBody.mVideos.size() == 0
                || mMoviesData.mDataBody.mVideoPos >= mMoviesData.mDataBody.mVideos.size()
                || mMoviesData.mDataBody.mVideoPos < 0) {
            return null;
        }
        return mMoviesData.mDataBody.mVideos.get(mMoviesData.mDataBody.mVideoPos);
    }

    public ExecutorService getmExecutorService() {
        return mExecutorService;
    }

    public ShopHomePageResponse getHomeData() {
        return mHomeData;
    }

    public void setHomeData(ShopHomePageResponse homeData) {
        this.mHomeData = homeData;
    }
}
