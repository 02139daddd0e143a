/*
 * Walks from the home screen's MENU key to MenuActivity, then through its tiles to
 * CategoryActivity and a product's detail intent. Each step checks the intent that was started,
 * then launches it to continue. findItem finds product tiles by the name in their data, and
 * menuTile from the base class finds menu tiles. The last two tests cover a category with no
 * products and the menu's tool tiles.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.widget.GroupItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The MENU key opens the menu; its tiles open a category, whose products open their detail. */
@RunWith(RobolectricTestRunner.class)
public class MenuCategoryTest extends ShopTestBase {

    /**
     * Skips tiles that have no data yet and returns the first tile whose data name matches, or
     * null.
     */
    private static GroupItemView findItem(View view, String name) {
        for (GroupItemView item : find(view, GroupItemView.class)) {
            if (item.getData() != null && name.equals(item.getData().name)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void menuKeyOpensMenuWhoseCategoryTileListsProductsThatOpenDetail() throws Exception {
        Activity home = launchHome();
        // dispatchKeyEvent returns true only when MENU was handled.
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        Intent toMenu = shadowOf(home).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), toMenu.getComponent().getClassName());

        Activity menu = launch(toMenu).get();
        View menuRoot = menu.getWindow().getDecorView();
        // All four labels being present shows that the menu data and the tool tiles have loaded.
        assertTrue(texts(menuRoot).toString(), waitFor(() -> texts(menuRoot).containsAll(List.of(
                "真心想要", "全部商品", menu.getString(R.string.search_text), menu.getString(R.string.my_orders)))));
        View tv = menuTile(menu, tile -> "tv".equals(tile.category));
        // The tv tile is expected to hold the initial focus once the menu has loaded.
        assertTrue(tv.hasFocus());
        tv.performClick();
        Intent toCategory = shadowOf(menu).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), toCategory.getComponent().getClassName());
        assertEquals("tv", toCategory.getStringExtra("category_id"));

        Activity category = launch(toCategory).get();
        View root = category.getWindow().getDecorView();
        assertTrue(waitFor(() -> findItem(root, "小米电视4 55英寸") != null));
        // The purifier is not in the tv category, so the tile list is filtered by category.
        assertEquals(null, findItem(root, "米家空气净化器"));
        findItem(root, "小米电视4 55英寸").performClick();
        Intent toDetail = shadowOf(category).getNextStartedActivity();
        assertEquals("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY", toDetail.getAction());
        // The detail is opened through an action plus a product URI, not through an explicit
        // class; p1002 is the product the clicked tile stands for.
        assertEquals("mitv://mitv.shop?product=p1002&type=1", toDetail.getStringExtra("intent.shop.productid"));
    }

    @Test
    public void allGoodsTileOpensParentCategoryThatShowsItsFirstCategoryAndMenuKeyOpensMenu() throws Exception {
        Activity menu = launch(new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)).get();
        menuTile(menu, tile -> "全部商品".equals(tile.name)).performClick();
        Intent toParent = shadowOf(menu).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), toParent.getComponent().getClassName());
        // The all-goods tile passes parent_id, not category_id.
        assertEquals("all", toParent.getStringExtra("parent_id"));
        Activity category = launch(toParent).get();
        View root = category.getWindow().getDecorView();
        assertTrue(waitFor(() -> findItem(root, "小米电视4A 43英寸") != null));
        // A goods from another child category is absent, so the parent view shows only its first
        // category.
        assertEquals(null, findItem(root, "小米盒子4"));
        assertTrue(category.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(MenuActivity.class.getName(), shadowOf(category).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoryWithoutProductsShowsError() throws Exception {
        // Category "none" has no products in the server data.
        Activity category = launch(new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("category_id", "none")).get();
        View root = category.getWindow().getDecorView();
        String message = category.getString(R.string.common_error);
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(message)));
    }

    @Test
    public void menuToolTilesOpenSearchAndUserCentre() throws Exception {
        Activity menu = launch(new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)).get();
        // The tool tiles are null until the menu has loaded.
        assertTrue(waitFor(() -> menu.findViewById(R.id.tool_item_1) != null));
        menu.findViewById(R.id.tool_item_1).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.tool_item_3).performClick();
        Intent toUserCenter = shadowOf(menu).getNextStartedActivity();
        // The user-centre intent is checked by resolving it through the package manager, since
        // only the resolved activity name is compared.
        assertEquals(UserCenterActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(toUserCenter, 0).activityInfo.name);
    }
}
