/*
 * Covers the welfare gift list and the break-eggs lottery as a signed-in account sees them, with
 * the results also read back from the test server. Both screens are reached the way a user reaches
 * them: welfareFromHome presses the home page's welfare tip with DPAD_CENTER, and eggsFromMenu
 * opens the MENU screen and clicks its egg1 tile. Both return the intent without launching it, so
 * a test can change the sign-in state before the screen opens. Where a delay or a repeating scroll
 * is involved, the tests run the main looper by hand with idle, idleFor or runOneTask.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/** The welfare list of the signed-in account, and the break-eggs lottery whose prizes become coupons. */
@RunWith(RobolectricTestRunner.class)
public class WelfareEggsTest extends ShopTestBase {

    private static Intent welfareFromHome() throws Exception {
        Activity home = launchHome();
        // The tip is pressed only once it is VISIBLE, which it becomes only with an account signed
        // in.
        assertTrue(waitFor(() -> home.findViewById(R.id.shop_welfare_tip).getVisibility() == View.VISIBLE));
        home.findViewById(R.id.shop_welfare_tip).dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(WelfareListActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The menu's break-eggs tile (activity "activity"), as the MENU key on the home page opens it. */
    private static Intent eggsFromMenu() throws Exception {
        Activity home = launchHome();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Activity menu = launch(shadowOf(home).getNextStartedActivity()).get();
        menuTile(menu, tile -> "egg1".equals(tile.product)).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(BreakEggsActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void welfareTipListsTheAccountsGifts() throws Exception {
        signIn("10001");
        Activity welfare = launch(welfareFromHome()).get();
        View root = welfare.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).containsAll(List.of("电视满1000减100", "电视延保一年"))));
    }

    @Test
    public void welfareLoadsTheNextPageNearTheEndOfThisOne() throws Exception {
        signIn("10002"); // 51 gifts: a page of 50, then the last one
        Activity welfare = launch(welfareFromHome()).get();
        View root = welfare.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains("电视满1000减100")));
        RecyclerView list = welfare.findViewById(R.id.welfare_list_view);
        // 51 is the 50 gifts of the first page plus child 0, since the first gift row is child 1.
        // The next page adds the one remaining gift, which gives 52.
        assertEquals(51, list.getAdapter().getItemCount());
        // The TV's DOWN key walks the focus from the first gift row to row 21, within 30 of the end.
        View row = list.getChildAt(1);
        // Twenty DOWN moves from row 1 end on row 21, leaving 51 − 21 = 30 rows. Idling after each
        // move lets the list act on the new focus before the next search.
        for (int i = 0; i < 20; i++) {
            row = row.focusSearch(View.FOCUS_DOWN);
            row.requestFocus();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 52));
    }

    /** The tip shows only with an account; signed out by the time the list opens, it says so. */
    @Test
    public void welfareWithoutAccountSaysSo() throws Exception {
        signIn("10001");
        Intent toWelfare = welfareFromHome();
        // The intent is taken while signed in, and the sign-out happens before launch, so the list
        // screen itself must find no account.
        signOut();
        Activity welfare = launch(toWelfare).get();
        View root = welfare.getWindow().getDecorView();
        String message = welfare.getString(R.string.can_not_get_welfare_list);
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(message)));
    }

    @Test
    public void smashedEggsPrizeAppearsInMyCoupons() throws Exception {
        signIn("10001");
        Intent eggs = eggsFromMenu();
        Activity rules = launch(eggs).get();
        View root = rules.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains("每位用户每天可砸一次金蛋，奖品为购物优惠券。")));
        rules.findViewById(R.id.break_eggs).performClick();
        // The expected line is the price_name format filled with the coupon name, compared in full
        // with break_result_text.
        String prize = rules.getString(R.string.price_name, "满100减10元券");
        assertTrue(waitFor(() -> prize.contentEquals(((TextView) rules.findViewById(R.id.break_result_text)).getText())));
        // The result panel grows in 1.5 s after the smash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(texts(root).toString(), texts(root).contains(prize));
        // The prize must also exist on the server as a coupon of account 10001.
        assertTrue(server.couponsOf("10001").toString().contains("满100减10元券"));

        // The same intent is launched as a new activity, so the coupon is read through my_coupon
        // and not through the result panel.
        Activity again = launch(eggs).get();
        View againRoot = again.getWindow().getDecorView();
        assertTrue(waitFor(() -> again.findViewById(R.id.my_coupon) != null));
        again.findViewById(R.id.my_coupon).performClick();
        assertTrue(texts(againRoot).toString(), waitFor(() -> texts(againRoot).toString().contains("满100减10元券")));
        // A GONE empty_tip means the coupon list is not shown as empty.
        assertEquals(View.GONE, again.findViewById(R.id.empty_tip).getVisibility());
    }

    /** On "my coupons", Up after Down takes the list back to the first coupon, and the screen settles. */
    @Test
    public void myCouponsUpAfterDownSettles() throws Exception {
        signIn("10001");
        Activity eggs = launch(eggsFromMenu()).get();
        View root = eggs.getWindow().getDecorView();
        assertTrue(waitFor(() -> eggs.findViewById(R.id.my_coupon) != null));
        eggs.findViewById(R.id.my_coupon).performClick();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).toString().contains("满1000减100")));
        // The focused back button hands up/down to the list, which takes a key only 175 ms of wall
        // clock after the last one.
        eggs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // A real sleep is needed because idle() does not move the wall clock; 400 ms clears the
        // 175 ms gate with room to spare.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        eggs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // Task by task: a scroll that reposts itself forever would hang idle(), and a busy looper
        // ignores a test timeout.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 1000 tasks are run; a looper still busy after that fails the assertion below
        // instead of hanging the run.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue("the list's scroll never ends", looper.isIdle());
        assertTrue(texts(root).toString(), texts(root).toString().contains("满1000减100"));
    }
}
