/*
 * Tests SyncDataService as the boot broadcast schedules it. Each test sends boot, then fires the
 * scheduled alarms one at a time through runNextAlarm, which builds the started service by hand
 * and runs it until it stops itself. Cached files are looked up through ImageLoader by the MD5 of
 * each image's full URL. Tests change the cache between runs to check what the next run keeps,
 * deletes or prunes.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mitv.shop2.util.ImageCoder;
import com.xiaomi.mitv.shop2.util.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The sync the boot broadcast schedules: each run, started by its alarm, prefetches the banner and
 * introduction images the shop names, drops a cached image whose MD5 is not the shop's, and
 * schedules the next run.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDataServiceTest extends ShopTestBase {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Set for each test and cleared in tearDown, so other test classes do not see it.
        System.setProperty("shop.sync.delay", "0");
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        System.clearProperty("shop.sync.delay");
    }

    @Test
    public void syncKeepsOnlyImagesMatchingTheirMd5() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The first run fills the cache; cached fails the test if an expected file is missing.
        runNextAlarm();
        File banner = cached("/img/p1001.png");
        File good = cached("/img/p1001_intro1.png");
        File bad = cached("/img/p1002_intro1.png");

        // Opened in append mode: the file keeps its name and place but its bytes change.
        try (OutputStream out = new FileOutputStream(bad, true)) {
            out.write(1); // a damaged copy: its MD5 is no longer the shop's
        }
        runNextAlarm();
        assertTrue(good.exists());
        assertFalse(bad.exists());
    }

    @Test
    public void syncPrunesOldestCachedImagesDownTo170() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runNextAlarm();
        File good = cached("/img/p1001_intro1.png");
        // Writes enough extra files that the cache holds MAX_CACHE_COUNT + 1, one over the limit.
        // For example, with 5 files cached and a limit of L, it writes L − 4 files.
        int old = SyncDataService.MAX_CACHE_COUNT + 1 - ImageLoader.getImageLoader().getAllDownloadFiles().size();
        File oldest = null;
        for (int i = 0; i < old; i++) {
            File f = new File(good.getParentFile(), "old-" + i);
            Files.write(f.toPath(), new byte[] {1});
            // Each file is dated an hour before good, plus i ms, so all are older than the synced
            // images and old-0 is the oldest of all.
            assertTrue(f.setLastModified(good.lastModified() - 3600_000L + i));
            // Keeps the first file written, old-0.
            oldest = oldest == null ? f : oldest;
        }
        runNextAlarm();
        // Over the limit, the run cuts the cache to MAX_CACHE_COUNT_DIFF, oldest first, so old-0
        // goes and the recent image stays.
        assertEquals(SyncDataService.MAX_CACHE_COUNT_DIFF, ImageLoader.getImageLoader().getAllDownloadFiles().size());
        assertFalse(oldest.exists());
        assertTrue(good.exists());
    }

    @Test
    public void failedSyncStillSchedulesNextRun() throws Exception {
        // Points the shop API at a local address the test expects the run to fail to reach. The
        // finally block restores it because the class's other tests use the server.
        System.setProperty("shop.api.url", "http://127.0.0.1:9");
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            runNextAlarm();
            // Even after the failed run, a next alarm is scheduled.
            assertNotNull(alarms.peekNextScheduledAlarm());
        } finally {
            System.setProperty("shop.api.url", server.getBaseUrl());
        }
    }

    /** Fires the next alarm and runs the service it starts until the service stops itself. */
    private void runNextAlarm() throws InterruptedException {
        // peek leaves the alarm in the list; fireAlarm sends its PendingIntent, which records a
        // started service.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        // Skips other recorded services until the sync one. If none is recorded, started becomes
        // null and this throws.
        while (!SyncDataService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        ServiceController<SyncDataService> controller =
                Robolectric.buildService(SyncDataService.class, started).create().startCommand(0, 1);
        // The service stops itself when its work is done; waitFor gives its worker thread time to
        // finish.
        assertTrue(waitFor(() -> shadowOf(controller.get()).isStoppedBySelf()));
        controller.destroy();
    }

    /** The cached copy of the shop image at the path. */
    private File cached(String path) {
        File file = ImageLoader.getImageLoader().getAllDownloadFiles()
                .get(ImageCoder.encodeMD5(server.getBaseUrl() + path));
        assertNotNull(path, file);
        return file;
    }
}
