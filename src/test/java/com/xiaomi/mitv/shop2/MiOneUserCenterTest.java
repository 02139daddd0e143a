package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ShopServer;

/** A product's past draws (the detail's 往期揭晓), the winner's page and that user's records. */
@RunWith(RobolectricTestRunner.class)
public class MiOneUserCenterTest extends ShopTestBase {

    @Test
    public void pastWinnerOpensUserWithRecordsAndShares() throws Exception {
        signIn("10001");
        Activity detail = MiOneProductDetailTest.openDetail("小米手环2");
        withText(detail.getWindow().getDecorView(), "往期揭晓").performClick();
        Activity published = launch(MiOneProductDetailTest.started(detail, MiOneProductPublishedActivity.class)).get();
        // period 1001 was sold out to 幸运星 alone, so its draw went to 幸运星
        assertTrue(waitFor(() -> texts(published.getWindow().getDecorView()).contains("获奖者：幸运星（上海）")));
        String shown = texts(published.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("期号：1001") && shown.matches("(?s).*揭晓时间：\\d+月\\d+日.*"));

        ((ViewGroup) published.findViewById(R.id.list_view)).getChildAt(0).performClick();
        Intent userIntent = MiOneProductDetailTest.started(published, MiOneUserCenterActivity.class);
        assertEquals("20001", userIntent.getStringExtra("UID"));
        Activity user = launch(userIntent).get();
        assertTrue(texts(user.getWindow().getDecorView()).contains("幸运星"));

        withText(user.getWindow().getDecorView(), "夺宝记录").performClick();
        Activity records = launch(MiOneProductDetailTest.started(user, DuoBaoRecordListActivity.class)).get();
        // 幸运星's buys: the running period 1002 and the won period 1001, not the account's own
        assertTrue(waitFor(() -> records.findViewById(R.id.list_view) != null
                && texts(records.findViewById(R.id.list_view)).toString().contains("1001")));
        String list = texts(records.findViewById(R.id.list_view)).toString();
        assertTrue(list, list.contains("期号：1002") && !list.contains("小米活塞耳机"));

        withText(user.getWindow().getDecorView(), "晒单分享").performClick();
        Activity shares = launch(MiOneProductDetailTest.started(user, MiOneShareListActivity.class)).get();
        View root = shares.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains("第一次参与就中了，手环很好用")));
    }

    /** The user's records load but the winner list fails: the failure page, not endless loading. */
    @Test
    public void failedWinnerListShowsFailurePage() throws Exception {
        signIn("10001");
        ShopServer.Handler order = server.handler("/mione/order");
        server.route("/mione/order", r -> "WinList".equals(r.param("operator"))
                ? "{\"code\":1,\"desc\":\"busy\",\"data\":null}" : order.handle(r));
        try {
            Activity records = launch(new Intent(RuntimeEnvironment.getApplication(), DuoBaoRecordListActivity.class)
                    .putExtra("UID", "20001")).get();
            // Robolectric's clock is past the loading page's timeout once the screen is up, so the
            // timeout shows the failure page too: the answer must show it once more.
            String tag = BaseLoadingActivity.class.getCanonicalName();
            assertTrue(waitFor(() -> ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals("showFailurePage")).count()
                    > ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals("loading timeout")).count()));
            String failure = records.getString(R.string.home_abort_error);
            assertTrue(waitFor(() -> texts(records.getWindow().getDecorView()).contains(failure)));
        } finally {
            server.route("/mione/order", order);
        }
    }
}
