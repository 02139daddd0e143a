/*
 * Tests HDActivity's flash-sale grab against the server's flash_sales data for three goods: one
 * with no stock left, one with stock, and one whose sale has not started. queue builds the intent
 * with the extras CheckoutActivity would pass and idles the main looper a second, so the grab
 * request goes out. Each test then checks the error message view, the result code, or the stock
 * left in the shared server data.
 */
package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The flash-sale queue (HDActivity, as checkout starts it for a flash-sale good): the grab. */
@RunWith(RobolectricTestRunner.class)
public class HDGrabTest extends ShopTestBase {

    /** HDActivity as CheckoutActivity starts it, past its one-second wait. */
    private static Activity queue(String gid) throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), HDActivity.class);
        in.putExtra("GID", gid);
        in.putExtra("UID", "10001");
        in.putExtra("TYPE_KEY", "common");
        in.putExtra("COMPETE_KEY", 3);
        // With NEED_INPUT_ADDRESS false, the queue goes straight to the grab without asking for an
        // address.
        in.putExtra("NEED_INPUT_ADDRESS", false);
        Activity hd = launch(in).get();
        // Advancing one second gets past the activity's wait before it sends the grab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return hd;
    }

    @Test
    public void grabWithNoStockLeftShowsSaleEnded() throws Exception {
        signIn("10001");
        Activity hd = queue("g9001");
        String ended = hd.getString(R.string.hd_end);
        // tv_error_msg exists only once the error layout is shown, so it is null-checked on every
        // poll before the cast.
        assertTrue(texts(hd.getWindow().getDecorView()).toString(), waitFor(() -> hd.findViewById(R.id.tv_error_msg) != null
                && ended.equals(((TextView) hd.findViewById(R.id.tv_error_msg)).getText().toString())));
        // On the sale-ended error the activity stays open instead of finishing.
        assertTrue(!hd.isFinishing());
    }

    @Test
    public void grabWithStockTakesOneAndGoesOnToCheckout() throws Exception {
        signIn("10001");
        Activity hd = queue("g9002");
        assertTrue(waitFor(hd::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(hd).getResultCode());
        // Index 1 of flash_sales is the g9002 sale. A stock of 4 shows that the grab took one, so
        // reordering the server's sales would break this lookup.
        assertEquals(4, server.data.getJSONObject("sales").getJSONArray("flash_sales").getJSONObject(1).getInt("stock"));
    }

    /** Before its start the queue counts down to the sale instead of grabbing. */
    @Test
    public void saleNotStartedShowsTimeToStart() throws Exception {
        signIn("10001");
        Activity hd = queue("g100101");
        // Formatting hd_info_wait_time with an empty argument gives the text that comes before the
        // countdown value. It serves as a prefix because the remaining time keeps changing.
        String prefix = hd.getString(R.string.hd_info_wait_time, "");
        assertTrue(waitFor(() -> hd.findViewById(R.id.tv_error_msg) != null
                && ((TextView) hd.findViewById(R.id.tv_error_msg)).getText().toString().startsWith(prefix)));
        // Index 2 is the g100101 sale. Its stock stays at 10, which shows nothing was taken before
        // the start.
        assertEquals(10, server.data.getJSONObject("sales").getJSONArray("flash_sales").getJSONObject(2).getInt("stock"));
    }
}
