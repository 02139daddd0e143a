package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.widget.ImageContainer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The product detail screen, reached as the home page and the deep link start it. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends ShopTestBase {

    /** The intent Util.gotoNext fires for a product of the home page. */
    static Intent detailIntent(String pid, String character) {
        return new Intent("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY")
                .putExtra("intent.shop.productid", "mitv://mitv.shop?product=" + pid + "&type=1")
                .putExtra("intent.shop.sender", "shop_home").putExtra("intent.shop.position", "1002")
                .putExtra("intent.shop.character", character);
    }

    @Test
    public void detailShowsNameAndPriceOfCatalogueProduct() throws Exception {
        Activity detail = launch(detailIntent("p1001", "physical")).get();
        assertTrue(detail instanceof DetailActivity);
        View root = detail.getWindow().getDecorView();
        // two goods on sale at 1499 and 1599: the tag shows the lowest price as "from"
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("1499元起")
                && texts(root).contains("小米电视4A 43英寸")));
    }

    /** The detail of p1001, moved right past its pictures and parameters to its comments. */
    static Activity detailAtComments() throws Exception {
        Activity detail = launch(detailIntent("p1001", "physical")).get();
        View root = detail.getWindow().getDecorView();
        assertTrue(waitFor(() -> detail.findViewById(R.id.price_tag).getVisibility() == View.VISIBLE));
        // the menu shown on the first picture hides by itself after half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // after the three pictures come the parameters, then the comments once they have arrived
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("画面清晰，语音好用")
                || !detail.dispatchKeyEvent(right)));
        return detail;
    }

    @Test
    public void rightPastThePicturesShowsCommentsAndRecommendations() throws Exception {
        Activity detail = detailAtComments();
        View root = detail.getWindow().getDecorView();
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // two of the three comments are good: 66.7% praise
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("66.7%")
                && texts(root).contains("共3人评价")));
        // and then the recommendations
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("小米电视4 55英寸")
                || !detail.dispatchKeyEvent(right)));
    }

    /** A comment with a picture shows it under the comment's text. */
    @Test
    public void commentWithPictureShowsIt() throws Exception {
        JSONObject comment = server.data.getJSONObject("comments").getJSONArray("c1001").getJSONObject(0);
        comment.put("comment_images", new JSONArray().put(server.getBaseUrl() + "/img/comment.png"));
        try {
            View root = detailAtComments().getWindow().getDecorView();
            assertTrue(waitFor(() -> find(root, ImageContainer.class).stream()
                    .anyMatch(images -> images.getChildCount() == 1 && images.getMeasuredHeight() > 0)));
        } finally {
            comment.remove("comment_images");
        }
    }

    @Test
    public void deepLinkOpensDetailOfItsProduct() throws Exception {
        Uri uri = Uri.parse("mitv://mitv.shop?productid=p1003&ver=1&type=1&sender=launcher&position=2");
        Activity wrapper = launch(new Intent(Intent.ACTION_VIEW, uri)).get();
        assertTrue(wrapper instanceof DetailWrapperActivity);
        assertTrue(wrapper.isFinishing());
        Intent next = shadowOf(wrapper).getNextStartedActivity();
        assertEquals("launcher", next.getStringExtra(DetailActivity.SSender));
        Activity detail = launch(next).get();
        assertTrue(detail instanceof DetailActivity);
        View root = detail.getWindow().getDecorView();
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("299元")
                && texts(root).contains("小米盒子4")));
    }

    @Test
    public void unknownProductShowsFailure() throws Exception {
        Activity detail = launch(detailIntent("p9999", "physical")).get();
        View root = detail.getWindow().getDecorView();
        String message = detail.getString(R.string.fail_to_get_goods);
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains(message)));
    }
}
