/*
 * Checks that a wealth tile with children leads to the finance category page and that its product
 * tiles open the detail page. Util.gotoNext is called directly on a bare activity and the intent
 * it starts is launched. tile then searches the page's GroupItemViews by product id.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.GroupItemView;

/** Finance: the category page that a home tile of character "wealth" with children opens. */
@RunWith(RobolectricTestRunner.class)
public class FinanceCategoryTest extends ShopTestBase {
    /** The tile view showing the product (a GroupItemView of the category grid). */
    private static GroupItemView tile(View view, String productId) {
        // Tiles whose data is not set yet are skipped. null comes back when no tile shows the
        // product, and the click below would then throw.
        for (GroupItemView item : find(view, GroupItemView.class)) {
            if (item.getData() != null && productId.equals(item.getData().product_id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A home tile of character "wealth" with children (Util.gotoNext) opens the finance category
     * page, which lists the data file's finance products; a product's tile opens its detail page.
     */
    @Test
    public void categoryListsFinanceProducts() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Character and id are both wealth. The remaining arguments are left empty, since only the
        // started intent is inspected.
        Util.gotoNext(home, "wealth", "wealth", 1, "0", null, false, null, null, null);
        Activity page = launch(shadowOf(home).getNextStartedActivity()).get();
        assertEquals(FinanceCategoryActivity.class, page.getClass());
        View root = page.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains("稳盈宝30天") && texts(root).contains("活期宝")));

        tile(root, "2001").performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(FinanceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail learns its product from the finance_product extra, the same one
        // FinanceDetailTest uses to open it.
        assertEquals("2001", detail.getStringExtra("finance_product"));
    }
}
