/*
 * Drives the topic, user-centre, FAQ and store-finder screens in Robolectric. Each test launches
 * an activity, or presses a home-page tip to get the intent that would start one, and waits until
 * its content shows. It then clicks or key-presses a view and checks the class and extras of the
 * next activity started. tile finds views by the SubjectProductLayerData tag on them, so tests
 * pick tiles by product id and not by position. The store-finder tests either write the user
 * location into Settings.System or leave it out, which chooses between listing that city's stores
 * and asking for a region.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.model.SubjectProductLayerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Topic pages, the user centre built from the help tree, the FAQ and the store finder. */
@RunWith(RobolectricTestRunner.class)
public class TopicHelpTest extends ShopTestBase {

    /** The topic tiles under the view, by the id they open. */
    private static View tile(View view, String id) {
        // Scans every view found under the root and returns the first whose tag is a
        // SubjectProductLayerData with the given mProductId. Null means the tile is not there
        // (yet), which the tests use as their waitFor condition.
        for (View v : find(view, View.class)) {
            if (v.getTag() instanceof SubjectProductLayerData
                    && id.equals(((SubjectProductLayerData) v.getTag()).mProductId)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Only an ENTER key-down is sent to the tip. The started intent is then taken from the home
     * activity's shadow, where getNextStartedActivity removes it, so a later call returns the next
     * start or null.
     */
    private static Intent pressTip(Activity home, int tipId) {
        home.findViewById(tipId).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void zhenXinTipOpensTopicWithTilesNoticeAndButtons() throws Exception {
        Intent toTopic = pressTip(launchHome(), R.id.zhenxin_tip);
        assertEquals(SubjectActivity.class.getName(), toTopic.getComponent().getClassName());
        Activity topic = launch(toTopic).get();
        View root = topic.getWindow().getDecorView();
        assertTrue(waitFor(() -> tile(root, "p1003") != null));
        // The expected notice is the resource filled with city, nickname and product, then run
        // through Html.fromHtml so any markup is dropped and it compares as plain text.
        String notice = Html.fromHtml(topic.getString(R.string.zhen_xin_notice_text, "北京", "米粉小王", "小米电视4A 43英寸")).toString();
        // Passing texts(root).toString() as the message prints every text on the screen when the
        // wait fails.
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(notice)));

        // On this topic a tile opens the flash-sale screen with its product id as PID, where the
        // plain topic below opens product detail instead.
        tile(root, "p1003").performClick();
        Intent toFlashSale = shadowOf(topic).getNextStartedActivity();
        assertEquals(AutoMiaoShaActivity.class.getName(), toFlashSale.getComponent().getClassName());
        assertEquals("p1003", toFlashSale.getStringExtra("PID"));

        ((ViewGroup) topic.findViewById(R.id.button_group)).getChildAt(1).performClick();
        Intent toFaq = shadowOf(topic).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), toFaq.getComponent().getClassName());
        assertEquals("118", toFaq.getStringExtra("PID"));
    }

    @Test
    public void otherTopicTileOpensProductDetail() throws Exception {
        // Launched directly with parent_id s1 and activity subject, so this is not the zhenxin
        // topic: it has no button_group and its tiles go to product detail.
        Activity topic = launch(new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class)
                .putExtra("parent_id", "s1").putExtra("activity", "subject")).get();
        View root = topic.getWindow().getDecorView();
        assertTrue(waitFor(() -> tile(root, "p2002") != null));
        assertEquals(null, topic.findViewById(R.id.button_group));
        tile(root, "p2002").performClick();
        Intent toDetail = shadowOf(topic).getNextStartedActivity();
        assertEquals("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY", toDetail.getAction());
        assertEquals("mitv://mitv.shop?product=p2002&type=1", toDetail.getStringExtra("intent.shop.productid"));
    }

    @Test
    public void userCentreItemsOpenByType() throws Exception {
        Intent toUserCenter = pressTip(launchHome(), R.id.user_center_tip);
        Activity center = launch(toUserCenter).get();
        assertTrue(center instanceof UserCenterActivity);
        View root = center.getWindow().getDecorView();
        // Only the service tile is waited for; mihome and help are clicked right after without a
        // wait, so all three must appear in the same load.
        assertTrue(waitFor(() -> tile(root, "service") != null));

        // Items open by their id: mihome starts the store finder, help starts the FAQ with a fixed
        // title, and service opens another user centre keyed on PID service.
        tile(root, "mihome").performClick();
        assertEquals(MiHomeActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        tile(root, "help").performClick();
        Intent toFaq = shadowOf(center).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), toFaq.getComponent().getClassName());
        assertEquals("help", toFaq.getStringExtra("PID"));
        assertEquals("常见问题", toFaq.getStringExtra("PRODUCT_NAME"));
        tile(root, "service").performClick();
        Intent nested = shadowOf(center).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), nested.getComponent().getClassName());
        assertEquals("service", nested.getStringExtra("PID"));

        // The nested screen's tile takes the focus, and ENTER on it opens its answer.
        Activity service = launch(nested).get();
        View serviceRoot = service.getWindow().getDecorView();
        // The wait needs both the q3 tile and its focus, since the keys below go to the activity
        // and reach whichever view has focus.
        assertTrue(waitFor(() -> tile(serviceRoot, "q3") != null && tile(serviceRoot, "q3").hasFocus()));
        service.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        service.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent toAnswer = shadowOf(service).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), toAnswer.getComponent().getClassName());
        assertEquals("q3", toAnswer.getStringExtra("PID"));
    }

    @Test
    public void faqListOpensAnswer() throws Exception {
        // Same PID and title that the user centre's help tile sends.
        Activity faq = launch(new Intent(RuntimeEnvironment.getApplication(), FAQActivity.class)
                .putExtra("PID", "help").putExtra("PRODUCT_NAME", "常见问题")).get();
        View root = faq.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("多久可以发货？")));
        assertTrue(texts(root).contains("常见问题"));
        // Keeps the last touchable whose texts contain the question, so when a row and a view
        // inside it both match, the one later in getTouchables order is clicked.
        View item = null;
        for (View v : root.getTouchables()) {
            if (texts(v).contains("多久可以发货？")) {
                item = v;
            }
        }
        assertNotNull(item);
        item.performClick();
        Intent toAnswer = shadowOf(faq).getNextStartedActivity();
        // The answer screen is opened with the question's own id, q2, as PID.
        assertEquals("q2", toAnswer.getStringExtra("PID"));

        Activity answer = launch(toAnswer).get();
        View answerRoot = answer.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(answerRoot).containsAll(List.of("多久可以发货？", "现货商品下单后48小时内发货。"))));
    }

    @Test
    public void storeFinderListsStoresOfTheUsersCity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The location is JSON under mitv_user_location. The district is 朝阳区, yet the 海淀区 store is
        // expected too, so stores are matched by city (北京市), not by district.
        Settings.System.putString(app.getContentResolver(), "mitv_user_location",
                "{\"province\":\"北京\",\"city\":\"北京市\",\"district\":\"朝阳区\",\"latitude\":39.9,\"longitude\":116.4}");
        Activity stores = launch(new Intent(app, MiHomeActivity.class)).get();
        View root = stores.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).containsAll(List.of(
                "北京市海淀区清河中街68号", "北京市朝阳区朝阳北路101号"))));
        assertFalse(texts(root).contains("上海市闵行区沪闵路6088号"));
    }

    @Test
    public void storeFinderWithoutLocationAsksForRegion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is written to mitv_user_location here, so the store finder starts
        // SelectRegionActivity for a result instead of listing stores.
        ActivityController<MiHomeActivity> controller = launch(new Intent(app, MiHomeActivity.class));
        MiHomeActivity stores = controller.get();
        Intent toPicker = shadowOf(stores).getNextStartedActivityForResult().intent;
        assertEquals(SelectRegionActivity.class.getName(), toPicker.getComponent().getClassName());

        // The picker answers with a JSON array of region names ordered province, city, district,
        // carried in the ADDRESS extra.
        String picked = "[{\"region_name\":\"上海\"},{\"region_name\":\"上海市\"},{\"region_name\":\"闵行区\"}]";
        // receiveResult hands the result to the activity as if the picker had returned RESULT_OK.
        shadowOf(stores).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("ADDRESS", picked));
        View root = stores.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("上海市闵行区沪闵路6088号")));
        // The Beijing store must be gone, so the list comes from the picked region alone.
        assertFalse(texts(root).contains("北京市海淀区清河中街68号"));
    }
}
