/*
 * Checks the upgrade path end to end. UpgradeManager.INSTANCE.start gets a listener that flattens
 * its four arguments into one space-separated string, and the test waits for it. The test then
 * picks the UpgradeService start out of the application's started services and runs that same
 * intent twice through a ServiceController. Between the runs the downloaded file is overwritten
 * with junk, so the second run has to replace it. UpgradeManager is a single shared instance, so
 * its state carries over from one call to the next.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.mitv.shop2.model.UpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The self-upgrade: the upgrade check finds the shop's newer build and starts UpgradeService,
 * which downloads the package and keeps it only when its MD5 is the shop's.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest extends ShopTestBase {

    @Test
    public void newerBuildIsDownloadedAndCheckedAndDamagedCopyReplaced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> found = new AtomicReference<>();
        UpgradeManager.INSTANCE.start((state, versionName, desc, packagePath) ->
                found.set(state + " " + versionName + " " + desc + " " + packagePath));
        assertTrue(waitFor(() -> found.get() != null));
        // The package path is whatever follows the last space. For example, "… 修复已知问题 /x/a.apk"
        // gives /x/a.apk, which holds only for a path with no space in it.
        String packagePath = found.get().substring(found.get().lastIndexOf(' ') + 1);
        // Since the path comes from the string itself, this checks the state, version 2.0.0 and
        // description.
        assertEquals(UpgradeManager.STATE_DOWNLOADING + " 2.0.0 修复已知问题 " + packagePath, found.get());

        AtomicReference<Intent> service = new AtomicReference<>();
        // Each poll drains every started service and keeps the last UpgradeService intent; other
        // services started meanwhile are thrown away.
        assertTrue(waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (UpgradeService.class.getName().equals(i.getComponent().getClassName())) {
                    service.set(i);
                }
            }
            return service.get() != null;
        }));
        Intent started = service.get();
        byte[] shipped;
        // The expected bytes come from the same PACKAGE_URL the service is given, so the test
        // needs no copy of the package.
        try (InputStream in = new URL(started.getStringExtra("PACKAGE_URL")).openStream()) {
            shipped = in.readAllBytes();
        }
        File file = new File(packagePath);
        run(started);
        assertEquals(UpgradeManager.STATE_FINISH, UpgradeManager.INSTANCE.getCurrentState());
        assertArrayEquals(shipped, Files.readAllBytes(file.toPath()));

        Files.write(file.toPath(), "broken".getBytes()); // a damaged copy left from an earlier run
        // Same intent again: the state must reach STATE_FINISH once more, and the file must hold
        // the shipped bytes, not the junk.
        run(started);
        assertEquals(UpgradeManager.STATE_FINISH, UpgradeManager.INSTANCE.getCurrentState());
        assertArrayEquals(shipped, Files.readAllBytes(file.toPath()));
    }

    /**
     * Creates the service with the intent, starts it with start id 1, and waits until it stops
     * itself. It then destroys the controller, so the next call works on a fresh instance.
     */
    private static void run(Intent intent) throws InterruptedException {
        ServiceController<UpgradeService> controller =
                Robolectric.buildService(UpgradeService.class, intent).create().startCommand(0, 1);
        assertTrue(waitFor(() -> shadowOf(controller.get()).isStoppedBySelf()));
        controller.destroy();
    }
}
