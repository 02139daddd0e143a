package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.widget.MyBannerImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import standin.ShopServer;

/**
 * The launcher opens the home page, which shows what the shop API answers: the layers, the
 * banner's pictures, and no welfare tip while no account is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest extends ShopTestBase {

    @Test
    public void launcherShowsHomeProducts() throws Exception {
        Activity home = launchHome();
        assertTrue(home instanceof ShopHomeActivity);
        View root = home.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("小米电视")
                && texts(root).toString().contains("米家空气净化器")));
        assertTrue(waitFor(() -> find(root, MyBannerImageView.class).stream().anyMatch(v -> v.getDrawable() != null)));
        assertEquals(View.GONE, home.findViewById(R.id.shop_welfare_tip).getVisibility());
    }

    @Test
    public void serverDownShowsLoadingFailure() throws Exception {
        System.setProperty("shop.api.url", "http://127.0.0.1:9");
        try {
            Activity home = launchHome();
            View root = home.getWindow().getDecorView();
            // The failed answer shows the failure page; in a long run the 5-minute loading timeout
            // of the same page may have replaced its message by then.
            String message = home.getString(R.string.home_response_error);
            String timeout = home.getString(R.string.timeout_error);
            assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(message)
                    || texts(root).contains(timeout)));
            assertFalse(texts(root).toString().contains("小米电视"));
        } finally {
            System.setProperty("shop.api.url", server.getBaseUrl());
        }
    }

    /**
     * The page is refreshed while a category's further products are on their way: once that
     * (now stale) answer is in, moving on the page still loads further categories.
     */
    @Test
    public void refreshWhileCategoryLoadsKeepsLoadingCategories() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        ShopServer.Handler category = holdAnswers("/category/homepage", answer, new CountDownLatch(1));
        try {
            long before = asked("/category/homepage"); // what earlier home pages of this class asked
            ShopHomeActivity home = (ShopHomeActivity) launchHome();
            assertTrue(waitFor(() -> asked("/category/homepage") == before + 1));
            home.setData(false);
            answer.countDown();
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
            int[] presses = {0};
            assertTrue(waitFor(() -> {
                home.dispatchKeyEvent(presses[0]++ % 2 == 0 ? down : up);
                return asked("/category/homepage") > before + 1;
            }));
        } finally {
            server.route("/category/homepage", category);
        }
    }

    private static long asked(String path) {
        return server.served.stream().filter(path::equals).count();
    }
}
