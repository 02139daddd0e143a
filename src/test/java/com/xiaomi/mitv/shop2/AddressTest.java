package com.xiaomi.mitv.shop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.widget.MyEditText2;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Adding an address (form, region picker, SMS code) and the account's address list. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest extends ShopTestBase {

    private static void type(Activity activity, int id, String text) {
        ((MyEditText2) activity.findViewById(id)).setText(text);
    }

    /** The SMS-code dialog showing last, or null (a loading dialog may be the latest popup). */
    private static PopupWindow codeDialog() {
        // Only the most recent popup is checked; an older code dialog hidden behind a newer popup
        // counts as none.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing()
                && popup.getContentView().findViewById(R.id.sms_edit_text) != null ? popup : null;
    }

    /** Enters the code in the verify dialog that is showing and confirms it. */
    private static void enterCode(PopupWindow dialog, String code) {
        View content = dialog.getContentView();
        ((MyEditText2) content.findViewById(R.id.sms_edit_text)).setText(code);
        // OK is pressed in the dialog's own content view, not in the activity.
        content.findViewById(R.id.btn_ok).performClick();
    }

    /**
     * On the add-address screen the intent starts: the region picked level by level on the
     * picker, the form filled and sent, a wrong SMS code refused, the right one accepted.
     */
    private static void addAddress(Intent addIntent, String consignee) throws Exception {
        Activity add = fillAddressForm(addIntent, consignee);
        assertTrue(waitFor(() -> codeDialog() != null));
        PopupWindow first = codeDialog();
        enterCode(first, "000000");
        assertTrue(waitFor(() -> codeDialog() != null && codeDialog() != first));
        // The new dialog must carry the refusal text.
        assertTrue(texts(codeDialog().getContentView()).contains("验证码错误，请重新输入"));
        enterCode(codeDialog(), "246810");
        assertTrue(waitFor(add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    /** The add-address screen of the intent, its region picked on the picker, its form filled and sent. */
    static Activity fillAddressForm(Intent addIntent, String consignee) throws Exception {
        Activity add = launch(addIntent).get();
        // The city field may not exist straight after launch, so the test waits for it before
        // clicking.
        assertTrue(waitFor(() -> add.findViewById(R.id.et_city) != null));
        add.findViewById(R.id.et_city).performClick();
        // Clicking the city field starts the picker for a result; that intent is taken from the
        // shadow and launched by hand.
        ShadowActivity.IntentForResult regionIntent = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(SelectRegionActivity.class.getName(), regionIntent.intent.getComponent().getClassName());
        Activity region = launch(regionIntent.intent).get();
        // One round each for province, city and district; the names are matched only against the
        // picker's own text.
        for (String name : new String[]{"北京", "北京市", "海淀区"}) {
            View root = region.getWindow().getDecorView();
            // A round starts once the list is there, the picker is still open, and this level's
            // name is not yet shown followed by two spaces and a bar.
            assertTrue(waitFor(() -> region.findViewById(R.id.list_view) != null && !region.isFinishing()
                    && !texts(root).toString().contains(name + "  |")));
            region.findViewById(R.id.list_view).performClick();
            // This wait is not asserted: after the last level the picker finishes instead of
            // showing the marker.
            waitFor(() -> region.isFinishing() || texts(root).toString().contains(name + "  |"));
        }
        assertTrue(region.isFinishing());
        // The picker's result code and intent are passed back to the add screen by hand.
        shadowOf(add).receiveResult(regionIntent.intent, shadowOf(region).getResultCode(),
                shadowOf(region).getResultIntent());
        // The form shows the three picked names joined by single spaces.
        assertTrue(texts(add.getWindow().getDecorView()).contains("北京 北京市 海淀区"));

        type(add, R.id.et_name, consignee);
        type(add, R.id.et_tel, "13800138000");
        type(add, R.id.et_address, "清河中街68号");
        // Sending the form is what brings up the SMS-code dialog that addAddress waits for.
        add.findViewById(R.id.btn_ok).performClick();
        return add;
    }

    @Test
    public void cartSubmitWithoutAddressAddsOneThenOrdersUnpaid() throws Exception {
        signIn("10001");
        Activity checkout = CartTest.openCheckout("p1001", "g100101");
        assertTrue(waitFor(() -> checkout.findViewById(R.id.btn_more) != null));
        // The more button opens the cart for a result.
        checkout.findViewById(R.id.btn_more).performClick();
        Activity cart = launch(shadowOf(checkout).getNextStartedActivityForResult().intent).get();
        assertTrue(waitFor(() -> cart.findViewById(R.id.btn_shop_cart_button_layout_submit) != null));

        // Submitting a cart while the account has no address starts the add screen for a result
        // instead of placing an order.
        cart.findViewById(R.id.btn_shop_cart_button_layout_submit).performClick();
        ShadowActivity.IntentForResult addIntent = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(AddAddressActivity.class.getName(), addIntent.intent.getComponent().getClassName());
        addAddress(addIntent.intent, "张三");
        // Success is handed back with no data intent.
        shadowOf(cart).receiveResult(addIntent.intent, Activity.RESULT_OK, null);

        // With an address now present, the cart submits, finishes and starts the pay screen.
        assertTrue(waitFor(cart::isFinishing));
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(AlipayFastPayActivity.class.getName(), pay.getComponent().getClassName());
        String orderId = pay.getBundleExtra("PAY_PARAS_KEY").getString("ORDER_ID");
        JSONObject order = server.orders.get(orderId);
        assertEquals("unpaid", order.getString("status"));
        assertEquals("1399", order.getString("amount"));
        assertEquals("张三", order.getJSONObject("address").getString("consignee"));
        assertEquals(0, server.carts.get("10001").length());
    }

    /**
     * The address row of the checkout opens the list; an address added from there is listed
     * afterwards, and picking it makes it the checkout's address.
     */
    @Test
    public void addedAddressAppearsInAddressList() throws Exception {
        signIn("10001");
        // The controller is kept so the checkout can be paused and resumed at the end.
        ActivityController<Activity> controller = CartTest.checkoutController("p1001", "g100101");
        Activity checkout = controller.get();
        assertTrue(waitFor(() -> checkout.findViewById(R.id.address_item) != null));
        checkout.findViewById(R.id.address_item).performClick();
        Intent listIntent = shadowOf(checkout).getNextStartedActivity();
        Activity list = launch(listIntent).get();
        assertTrue(waitFor(() -> list.findViewById(R.id.address_list) != null));
        ListView listView = list.findViewById(R.id.address_list);
        // The add entry is the list's last item; its index is passed as both position and id.
        int footer = listView.getCount() - 1;
        listView.performItemClick(listView.getChildAt(footer), footer, footer);
        ShadowActivity.IntentForResult addIntent = shadowOf(list).getNextStartedActivityForResult();
        addAddress(addIntent.intent, "李四");
        shadowOf(list).receiveResult(addIntent.intent, Activity.RESULT_OK, null);
        // A successful add finishes the list screen.
        assertTrue(list.isFinishing());

        // With the checkout's address and the manager's address both cleared, the checkout's final
        // text can only come from the pick made below.
        ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address = null;
        ProductManager.INSTANCE.clearAddress();
        // The same list intent again, as a fresh screen.
        Activity again = launch(listIntent).get();
        View root = again.getWindow().getDecorView();
        // The phone number is shown masked, keeping its first three and last four digits:
        // 13800138000 becomes 138****8000.
        assertTrue(texts(root).toString(), waitFor(() -> texts(root).contains("李四 138****8000")
                && texts(root).contains("北京 北京市 海淀区") && texts(root).contains("清河中街68号")));
        ListView shown = again.findViewById(R.id.address_list);
        // Only the visible child rows are searched, and each row naming the added address is
        // clicked.
        for (int i = 0; i < shown.getChildCount(); i++) {
            if (texts(shown.getChildAt(i)).contains("李四 138****8000")) {
                shown.performItemClick(shown.getChildAt(i), i, i);
            }
        }
        assertTrue(again.isFinishing());
        // After a pause and resume, the checkout shows the address picked on the list.
        controller.pause().resume();
        assertTrue(texts(checkout.getWindow().getDecorView()).contains("李四 138****8000"));
    }

    /** The text of the QR code the image view shows (read as a phone camera would). */
    /** The checkout's address row, then the address list's add entry: the add screen's intent. */
    static Intent addFromCheckout(Activity checkout) throws Exception {
        // The same walk to the add entry as in the test above, returning the started intent
        // without launching it.
        checkout.findViewById(R.id.address_item).performClick();
        Activity list = launch(shadowOf(checkout).getNextStartedActivity()).get();
        assertTrue(waitFor(() -> list.findViewById(R.id.address_list) != null));
        ListView listView = list.findViewById(R.id.address_list);
        int footer = listView.getCount() - 1;
        listView.performItemClick(listView.getChildAt(footer), footer, footer);
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    private static String qrText(ImageView view) throws Exception {
        // The drawable is cast to a bitmap drawable; a drawable of any other kind fails the cast.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One ARGB int per pixel, row by row; a 300 by 300 code needs 90,000 of them.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The reader throws when it finds no code, and the caller treats that as the image not
        // being ready yet.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * The phone scans the add-address QR code and sends the address to the page it names; the TV
     * picks it up on its next poll, asks for the SMS code and makes it the checkout's address.
     */
    @Test
    public void addressSentFromPhoneIsAdded() throws Exception {
        signIn("10001");
        Activity checkout = CartTest.openCheckout("p1001", "g100101");
        assertTrue(waitFor(() -> checkout.findViewById(R.id.address_item) != null));
        Activity add = launch(addFromCheckout(checkout)).get();
        assertTrue(waitFor(() -> add.findViewById(R.id.qr_view_qr) != null));

        // A one-slot array lets the lambda hand the decoded text out.
        String[] scanned = new String[1];
        assertTrue(waitFor(() -> { // until the QR code itself has arrived
            try {
                scanned[0] = qrText(add.findViewById(R.id.qr_view_qr));
                return true;
            } catch (Exception notYet) {
                return false;
            }
        }));
        // The QR text is the URL that the phone posts the address to.
        String url = scanned[0];
        // The address as the phone sends it, with an id and a name for each region level.
        JSONObject sent = new JSONObject().put("consignee", "赵六").put("tel", "13900139000")
                .put("address", "张江路1号").put("zip", "200120")
                .put("province", new JSONObject().put("id", "10").put("name", "上海"))
                .put("city", new JSONObject().put("id", "107").put("name", "上海市"))
                .put("district", new JSONObject().put("id", "1111").put("name", "浦东新区"));
        HttpURLConnection phone = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes the connection send a POST.
        phone.setDoOutput(true);
        phone.getOutputStream().write(sent.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and waits for the reply.
        assertEquals(200, phone.getResponseCode());

        // The add screen polls every 3 s; on a slow machine the answer may take a few polls.
        for (int i = 0; i < 5 && codeDialog() == null; i++) {
            // Moves the main looper's clock forward by one poll period so the add screen's next
            // poll runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitFor(() -> codeDialog() != null);
        }
        assertTrue(codeDialog() != null);
        enterCode(codeDialog(), "246810");
        assertTrue(waitFor(add::isFinishing));
        // The address accepted from the phone becomes the current checkout's address.
        assertEquals("赵六", ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address.consignee);
    }
}
