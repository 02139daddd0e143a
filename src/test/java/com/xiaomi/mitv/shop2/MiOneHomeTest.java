/*
 * Drives the lottery home screen under Robolectric and checks what it renders from the server's
 * data. openHome launches the screen and waits until its scroll view lists a known product, so
 * every later check sees a filled grid; other lottery tests use it as their entry point. The test
 * then reads all texts under the decor view for each product name, its share sold and a ticker
 * line naming a winner.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The lottery home: the data file's draw products with their progress, and the winner ticker. */
@RunWith(RobolectricTestRunner.class)
public class MiOneHomeTest extends ShopTestBase {

    /** The lottery home as a home tile of character mi_one opens it (Util.gotoNext), loaded. */
    static Activity openHome() throws Exception {
        Activity home = launch(new Intent(RuntimeEnvironment.getApplication(), MiOneHomeActivity.class)).get();
        // Both the view and a product title must be present; the view alone does not prove the
        // list was filled.
        assertTrue(waitFor(() -> home.findViewById(R.id.mione_scroll_view) != null
                && texts(home.findViewById(R.id.mione_scroll_view)).contains("红米Note 4")));
        return home;
    }

    @Test
    public void homeListsProductsWithProgress() throws Exception {
        Activity home = openHome();
        View root = home.getWindow().getDecorView();
        List<String> all = texts(root);
        // m1's running period 1002 has 5 of 10 numbers sold, m2 4 of 20, m3 none
        assertTrue(all.toString(), all.contains("小米手环2") && all.contains("小米移动电源") && all.contains("红米Note 4"));
        // Progress is sold over total as a whole percent: 5/10 gives 已完成50%, 4/20 gives 已完成20%,
        // none gives 已完成0%.
        assertTrue(all.toString(), all.contains("已完成50%") && all.contains("已完成20%") && all.contains("已完成0%"));
        // the ticker names the winner of the drawn period 1001 (幸运星) or 4001 (测试用户)
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).toString().contains("获得了")));
    }
}
