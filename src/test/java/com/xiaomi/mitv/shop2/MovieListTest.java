package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.ProductInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The video carousel the home page's video layer opens: left/right change the clip, Enter opens it. */
@RunWith(RobolectricTestRunner.class)
public class MovieListTest extends ShopTestBase {

    private static ProductInfo.Movie movie(String product, String name) {
        ProductInfo.Movie m = new ProductInfo.Movie();
        m.product = product;
        m.product_name = name;
        m.activity = "physical";
        m.video = server.getBaseUrl() + "/video/" + product + ".mp4";
        return m;
    }

    private static void press(Activity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** Past the menu strip's auto-hide (2 s after a clip starts) and its slide. */
    private static void letMenuHide() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void leftRightChangeClipAndEnterOpensItsProduct() throws Exception {
        // The video layer as the home page hands it over (App.setMoviesList) before starting the carousel.
        LayerData layer = new LayerData();
        layer.mDataBody.mVideos.add(movie("p1001", "小米电视4A 43英寸"));
        layer.mDataBody.mVideos.add(movie("p1002", "小米电视4 55英寸"));
        layer.mDataBody.mVideos.add(movie("p2001", "米家空气净化器"));
        App.getInstance().setMoviesList(layer);
        Activity carousel = launch(new Intent(RuntimeEnvironment.getApplication(), MovieListActivity.class)
                .putExtra("intent.shop.originalposition", "1002")).get();
        letMenuHide();

        press(carousel, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, App.getInstance().getMoviesPos());
        letMenuHide();
        press(carousel, KeyEvent.KEYCODE_DPAD_RIGHT);
        letMenuHide();
        press(carousel, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, App.getInstance().getMoviesPos());
        letMenuHide();

        press(carousel, KeyEvent.KEYCODE_ENTER);
        Intent toDetail = shadowOf(carousel).getNextStartedActivity();
        assertEquals("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY", toDetail.getAction());
        assertEquals("mitv://mitv.shop?product=p1002&type=1", toDetail.getStringExtra("intent.shop.productid"));
    }
}
