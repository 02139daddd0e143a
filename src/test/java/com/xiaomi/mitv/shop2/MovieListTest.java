/*
 * Opens the video carousel from the home page's first VideoStubView and steps it with remote keys,
 * checking App's shared movie position after each move and the intent Enter starts. Keys go as
 * down/up pairs, and letMenuHide runs the main looper four seconds between presses so the menu
 * strip has hidden before the next key.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.widget.VideoStubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The video carousel the home page's video layer opens: left/right change the clip, Enter opens it. */
@RunWith(RobolectricTestRunner.class)
public class MovieListTest extends ShopTestBase {

    private static void press(Activity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** Past the menu strip's auto-hide (2 s after a clip starts) and its slide. */
    private static void letMenuHide() {
        // Idling the main looper runs the delayed hide and its animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void leftRightChangeClipAndEnterOpensItsProduct() throws Exception {
        // The home page's video layer opens the carousel with its clips.
        Activity home = launchHome();
        View root = home.getWindow().getDecorView();
        assertTrue(waitFor(() -> !find(root, VideoStubView.class).isEmpty()));
        find(root, VideoStubView.class).get(0).performClick();
        Intent toCarousel = shadowOf(home).getNextStartedActivity();
        assertEquals(MovieListActivity.class.getName(), toCarousel.getComponent().getClassName());
        Activity carousel = launch(toCarousel).get();
        letMenuHide();

        press(carousel, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, App.getInstance().getMoviesPos());
        letMenuHide();
        press(carousel, KeyEvent.KEYCODE_DPAD_RIGHT);
        letMenuHide();
        press(carousel, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two RIGHT presses from 2 landing on 1 means the position wraps: 2 to 0 to 1 over three
        // clips.
        assertEquals(1, App.getInstance().getMoviesPos());
        letMenuHide();

        press(carousel, KeyEvent.KEYCODE_ENTER);
        Intent toDetail = shadowOf(carousel).getNextStartedActivity();
        assertEquals("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY", toDetail.getAction());
        assertEquals("mitv://mitv.shop?product=p1002&type=1", toDetail.getStringExtra("intent.shop.productid"));
    }
}
