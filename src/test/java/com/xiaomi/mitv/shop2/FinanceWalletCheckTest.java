package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.xiaomi.mitv.shop2.env.EnvService;
import com.xiaomi.mitv.shop2.env.EnvUtils;

import standin.FinanceApi;

/**
 * Finance: the wallet app's check against the upgrade host, at start-up (EnvService, through the
 * backup-IP list) and from the upgrade dialog of the detail page (download and MD5 check). The
 * hosts are settings read once per process, so every test that reaches them is in this class.
 */
@RunWith(RobolectricTestRunner.class)
public class FinanceWalletCheckTest extends ShopTestBase {

    @BeforeClass
    public static void pointWalletHostsHere() {
        System.setProperty("env.domainip.urls", server.getBaseUrl() + "/domain_ip/domain_ip.json");
        System.setProperty("env.refresh.host", "127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void clearWalletHosts() {
        System.clearProperty("env.domainip.urls");
        System.clearProperty("env.refresh.host");
    }

    /**
     * The app's start-up starts the wallet check; with an old wallet it asks the upgrade host
     * and queues the download of the newer wallet, keeping its MD5 for the check after download.
     * Fetching the backup-IP list leaves the process's HTTPS defaults as they were.
     */
    @Test
    public void startupCheckQueuesWalletDownload() throws Exception {
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        FinanceDetailTest.installWallet(11);
        // the app starts it from its start-up task, off the main thread
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> {
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (EnvService.class.getName().equals(service.getComponent().getClassName())) {
                    started[0] = service;
                }
            }
            return started[0] != null;
        }));
        Intent check = started[0];
        assertEquals(EnvUtils.ACTION_NORLATIX_CHECK_VER, check.getIntExtra(EnvUtils.KEY_ACTION, -1));

        Robolectric.buildService(EnvService.class, check).create().startCommand(0, 1);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(waitFor(() -> EnvUtils.getDownloadingNorlatix() != null));
        assertEquals(1, downloads.getRequestCount());
        long id = EnvUtils.getDownloadingNorlatix().mDldId;
        assertEquals(server.getBaseUrl() + "/app/wallet.apk",
                shadowOf(downloads.getRequest(id)).getUri().toString());
        assertEquals(FinanceApi.walletMd5(server), EnvUtils.getDownloadingNorlatix().md5);
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    /** A stored backup-IP list that has not expired yet is the one the check asks. */
    @Test
    public void storedBackupListIsAskedUntilItExpires() throws Exception {
        FinanceDetailTest.installWallet(11);
        String stored = "localhost:" + server.getPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("EnvBackIp", new JSONObject().put("expired", System.currentTimeMillis() + 3600 * 1000)
                        .put("data", new JSONArray().put(stored)).toString()).commit();
        Robolectric.buildService(EnvService.class, new Intent(RuntimeEnvironment.getApplication(), EnvService.class)
                .putExtra(EnvUtils.KEY_ACTION, EnvUtils.ACTION_NORLATIX_CHECK_VER)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> EnvUtils.getDownloadingNorlatix() != null));
        assertTrue(ShadowLog.getLogsForTag("EnvCheck").stream()
                .anyMatch(log -> log.msg.equals("checkAppInfoFromServers tryIp:" + stored)));
    }

    /**
     * The upgrade dialog downloads the newer wallet, checks its MD5 and installs it through the
     * package installer; the installer completes the session, so the dialog ends on the upgrade.
     */
    @Test
    public void upgradeDialogDownloadsAndChecksWallet() throws Exception {
        FinanceDetailTest.detailOk("2001", 11);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        window.getContentView().findViewById(R.id.norlatix_upgrade_botton).performClick();
        TextView message = window.getContentView().findViewById(R.id.norlatix_upgrade_msg);
        String upgraded = RuntimeEnvironment.getApplication().getString(R.string.finance_norlatix_upgrade_success);
        assertTrue(waitFor(() -> upgraded.equals(message.getText().toString())));
    }
}
