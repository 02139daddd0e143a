/*
 * Static helpers for a TV shopping app that format text, prices and times for display, load and
 * cancel product images, save and restore the last-used delivery address in the preference store,
 * check server responses, paint onto bitmaps through one shared Canvas, and route a selected item
 * to the matching screen. Address lookup chains several helpers: getPreferredAddress first tries
 * the stored address, then an address-list request, then a region query built from a cached
 * location, and blocks the calling thread until the asynchronous callbacks finish. Navigation and
 * error paths report through showToastError and showDialog, which both record a statistics event
 * next to what the user sees.
 */
package com.xiaomi.mitv.shop2.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.xiaomi.mitv.api.widget.Toast;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.BreakEggsActivity;
import com.xiaomi.mitv.shop2.CategoryActivity;
import com.xiaomi.mitv.shop2.FinanceCategoryActivity;
import com.xiaomi.mitv.shop2.FinanceDetailActivity;
import com.xiaomi.mitv.shop2.GoodSelectionActivityV2;
import com.xiaomi.mitv.shop2.MiOneHomeActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.SubjectActivity;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AddressList;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.QueryAddressResponse;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.model.SimpleAddress;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GetAddressListRequest;
import com.xiaomi.mitv.shop2.request.QueryAddressRequest;
import com.xiaomi.mitv.shop2.widget.MyDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import mitv.notification.MiTVNotificationManager;
import mitv.notification.NotificationItem;

import org.json.JSONObject;

public class Util {
    private static final String TAG = "Util";

    /**
     * Closes the stream and swallows any IOException, so it can be used in finally blocks; a null
     * argument is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Cursor overload that swallows every Exception thrown by close, and also ignores null.
     */
    public static void closeQuietly(Cursor closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Splits a title longer than 13 characters (after trimming) into two lines at the space that
     * best balances both halves, joining them with CRLF. For a space at i, left is i + 1 and right
     * is the remaining length; the smallest difference wins, and ties go to the later space
     * because of <=. Example: "Mi TV 4A 55 inch" (16 chars) has spaces at 2, 5, 8 and 11, giving
     * differences 10, 4, 2 and 8, so it becomes "Mi TV 4A" and "55 inch". Titles without spaces
     * come back unchanged, and a null title throws.
     */
    public static String formatTitle(String title) {
        if (title.trim().length() > 13) {
            char[] titleChars = title.toCharArray();
            int delta = Integer.MAX_VALUE;
            int currentIndex = -1;
            for (int i = 0; i < titleChars.length; i++) {
                if (titleChars[i] == ' ') {
                    int left = i + 1;
                    int right = (titleChars.length) - left;
                    int nowdelta = Math.abs(left - right);
                    if (nowdelta <= delta) {
                        delta = nowdelta;
                        currentIndex = i;
                    }
                }
            }
            // The check rejects two cases: no space at all (-1), and a best space at index 0,
            // which would leave an empty first line.
            if (currentIndex > 0) {
                title = title.substring(0, currentIndex).trim() + "\r\n"
                        + title.substring(currentIndex).trim();
            }
        }
        return title;
    }

    /**
     * Key-sound types accepted by playKeySound; the error type plays nothing.
     */
    public static final int SOUND_ERROR_KEY = 0;
    public static final int SOUND_KEYSTONE_KEY = 1;

    /**
     * Plays the navigation-down click only for SOUND_KEYSTONE_KEY; SOUND_ERROR_KEY, any other
     * value and a null view are all silent.
     */
    public static void playKeySound(View view, int keyType) {
        if (view != null) {
            switch (keyType) {
                case SOUND_ERROR_KEY:
                    break;
                case SOUND_KEYSTONE_KEY:
                    view.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                    break;
            }
        }
    }

    /**
     * Scales by screen width instead of density. The rate is 2 × 1920 / widthPixels, and the
     * result is rounded by adding 0.5 before truncating. Example: on a 1920-pixel-wide screen, 10
     * dp gives 20.5 and so 20; on a 3840-pixel screen the rate is 1 and 10 dp gives 10. The
     * density only appears in the log.
     */
    public static int dp2px(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float hd = 1920.0f;
        float widthPixels = metrics.widthPixels;
        float rate = 2.0f * (hd / widthPixels);
        int result = (int) (dp * rate + 0.5f);
        Log.i("TEST", "dp2px, dp: " + dp + " ,density: " + context.getResources().getDisplayMetrics().density + "result" + result);
        return result;
    }

    /**
     * Uses getRealSize, so the width is that of the whole display, with no system bars subtracted.
     */
    public static int getScreenWidth(Activity context)
    {
        Point pt = new Point();
        context.getWindowManager().getDefaultDisplay().getRealSize(pt);
        return pt.x;
    }

    /**
     * Height counterpart of getScreenWidth, also taken from the full real display size.
     */
    public static int getScreenHeight(Activity context)
    {
        Point pt = new Point();
        context.getWindowManager().getDefaultDisplay().getRealSize(pt);
        return pt.y;
    }

    /**
     * Joins the two parts with an underscore, e.g. uid "42" and type "jd_3" give "42_jd_3".
     */
    public static String getUidAndTypeKey(String uid, String type) {
        return uid + "_" + type;
    }

    /**
     * Preference key for the stored last address: the same uid_type suffix as getUidAndTypeKey
     * behind a fixed prefix, so each uid and type pair keeps its own entry.
     */
    public static String getLastAddressKey(String uid, String type) {
        return "com.xiaomi.mitv.shop2.lastaddress_" + uid + "_" + type;
    }

    /**
     * Reads the JSON saved by saveLastAddress and rebuilds it with Address.parse. It returns null
     * when nothing is stored, when the text fails to parse, or when the stored address does not
     * list the requested type among its types.
     */
    public static Address getLastAddress(String uid, String type) {
        String value = MyPreferenceManager.INSTANCE.getString(getLastAddressKey(uid, type), null);
        Log.i("Util", "get last address: " + value + " ,type: " + type);
        if (value != null) {
            try {
                JSONObject root = new JSONObject(value);
                Address address = Address.parse(root);
                if (address.types.contains(type)) {
                    Log.i("Util", "get last address ok: " + address.address_id);
                    return address;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Removing the key makes the next getLastAddress for this pair return null.
     */
    public static void clearLastAddress(String uid, String type) {
        MyPreferenceManager.INSTANCE.remove(getLastAddressKey(uid, type));
    }

    /**
     * Stores address.toString() under the pair's key. getLastAddress feeds that text to JSONObject
     * and Address.parse, so both must agree on the format. A null address or empty text leaves any
     * earlier entry in place.
     */
    public static void saveLastAddress(Address address, String uid, String type) {
        Log.i("SHOP_TEST", "saveLastAddress: " + (address != null ? address.address_id : null) + " ,type: " + type);
        if (address != null) {
            String s = address.toString();
            if (!TextUtils.isEmpty(s)) {
                Log.i("Util", "save last address: " + s);
                MyPreferenceManager.INSTANCE.putString(getLastAddressKey(uid, type), s);
            }
        }
    }

    /**
     * A response counts as good only when it exists, its status is 0 and its body is non-empty;
     * the callers below parse getResponse() only after this passes.
     */
    public static boolean checkResponse(DKResponse res) {
        if (res != null && res.getStatus() == 0 && !TextUtils.isEmpty(res.getResponse())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches one specific status code; any other status or a null response gives false.
     */
    public static boolean isAccountError(DKResponse res) {
        if (res != null && res.getStatus() == 10002) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Treats time as seconds since the epoch, multiplies by 1000 for Date, and formats in the
     * device's default time zone. Any parse failure, including null, is logged and yields an empty
     * string.
     */
    public static String getDate(String time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  // 24小时制显示时间
        String date = "";
        try {
            Date dt = new Date(Long.valueOf(time) * 1000);
            date = simpleDateFormat.format(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Cancels any Picasso request targeting this view, so a download that finishes later is not
     * set into it.
     */
    public static void cancelImageRequest(ImageView view) {
        Picasso.with(App.getInstance().getApplicationContext()).cancelRequest(view);
    }


    /**
     * Empty or null URLs are ignored and the view keeps its current image. URLs without an http:
     * or https: prefix get "http:" prepended, which turns a scheme-relative "//host/path" into a
     * full http URL.
     */
    public static void loadImage(final String url, final ImageView view) {
        Log.i("Util", "loadImage: " + url);
        if (TextUtils.isEmpty(url))
            return;

        String url2=url;
        if (!url2.startsWith("http:") && !url2.startsWith("https:")) {
            url2 = "http:" + url2;
        }
        Picasso.with(App.getInstance().getApplicationContext()).load(url2).into(view);
    }

    /**
     * Same as loadImage above, but the drawable default_id is shown while the download is pending.
     */
    public static void loadImage(final String url, final ImageView view, int default_id) {
        Log.i("Util", "loadImage: " + url);
        if (TextUtils.isEmpty(url))
            return;

        String url2=url;
        if (!url2.startsWith("http:") && !url2.startsWith("https:")) {
            url2 = "http:" + url2;
        }
        Picasso.with(App.getInstance().getApplicationContext()).load(url2).placeholder(default_id).into(view);
    }

    /**
     * Glide variant of the placeholder loader with the same URL handling; note that
     * cancelImageRequest cancels only Picasso requests.
     */
    public static void loadImageUseGlide(final String url, final ImageView view, int default_id) {
        Log.i("Util", "loadImage: " + url);
        if (TextUtils.isEmpty(url))
            return;

        String url2=url;
        if (!url2.startsWith("http:") && !url2.startsWith("https:")) {
            url2 = "http:" + url2;
        }
        Glide.with(App.getInstance().getApplicationContext()).load(url2).placeholder(default_id).into(view);
    }

    /**
     * Glide variant without a placeholder; the empty-URL and scheme rules are the same.
     */
    public static void loadImageUseGlide(final String url, final ImageView view) {
        Log.i("Util", "loadImage: " + url);
        if (TextUtils.isEmpty(url))
            return;

        String url2=url;
        if (!url2.startsWith("http:") && !url2.startsWith("https:")) {
            url2 = "http:" + url2;
        }
        Glide.with(App.getInstance().getApplicationContext()).load(url2).into(view);
    }

    /**
     * Instead of cancelRequest, it points the view at a new Picasso load of the literal string
     * "http", so no product image is requested for it.
     */
    public static void cancelloadImage(final ImageView view) {
        Picasso.with(App.getInstance().getApplicationContext()).load("http").into(view);
    }

    /**
     * Parses statStr as JSON and returns the string under key. A missing key, an empty value or
     * text that is not valid JSON all give "0".
     */
    public static String getAdPos(String statStr, String key) {
        try {
            JSONObject obj = new JSONObject(statStr);
            String adPos = obj.optString(key);
            if (!TextUtils.isEmpty(adPos)) {
                return adPos;
            }
        } catch (Exception e) {
            // Do nothing
        }
        return "0";
    }

    /**
     * Valid means non-null and not finishing.
     */
    public static boolean isActivityValid(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Posts a system notification that opens the shop home screen. The intent carries a JSON
     * "data" extra with a fixed postion value and clears any existing task on launch. Request code
     * 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and the fixed id 135 makes
     * each call replace the earlier notification rather than add another. Any failure is only
     * logged.
     */
    public static void sendMiTVShopNotification(Context context) {
        try {
            MiTVNotificationManager mnm = new MiTVNotificationManager(context);
            Intent in = new Intent();
            in.setAction("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY");
            in.putExtra("data", String.format("{\"postion\":\"%s\"}", "1002"));
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, 1, in, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationItem.Builder nb = new NotificationItem.Builder(
                    context,
                    context.getResources().getText(R.string.app_name),
                    context.getResources().getText(R.string.mitv_shop_notification),
                    R.drawable.card_notice_new_system_small,
                    R.drawable.notify_icon,
                    pi
            );
            nb.setPriority(0);
            mnm.notify(135, nb.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the UI thread and shows a toast unless one is already visible; in that case the
     * new message is dropped.
     */
    public static void showToast(Activity activity, final String toastMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Toast.isShowing()) {
                    Toast.makeText(App.getInstance().getApplicationContext(),
                            toastMessage, 1).show();
                }
            }
        });
    }

    /**
     * Shows the toast only for a live activity, but records the ERROR_STAT event with the
     * activity's class name and message in every case, so activity must still be non-null.
     */
    public static void showToastError(Activity activity, final String errorMessage) {
        if (Util.isActivityValid(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!Toast.isShowing()) {
                        Toast.makeText(App.getInstance().getApplicationContext(),
                                errorMessage, 1).show();
                    }
                }
            });
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("error", activity.getClass().getCanonicalName() + ":" + errorMessage);
        MyMiStatInterface.recordCountEvent("ERROR_STAT", "ERROR", map);
    }

    /**
     * Trims the text, then replaces every single whitespace character with CRLF. So "a b" becomes
     * "a\r\nb", and two adjacent spaces give two breaks; null or empty gives "".
     */
    public static String formatDate(final String date) {
        return TextUtils.isEmpty(date) ? "" : date.trim().replaceAll("\\s", "\r\n");
    }

    /**
     * 隐藏11位手机号的中间四位
     */
    public static String formatPhone(final String tel) {
        // Example: "12345678901" becomes "123****8901"; null, empty and any length other than 11
        // come back unchanged.
        return (!TextUtils.isEmpty(tel) && tel.length() == 11) ? (tel.substring(0, 3) + "****" + tel.substring(tel.length() - 4, tel.length())) : tel;
    }

    /**
     * 四舍五入
     */
    public static String getSimplePrice(double num) {
        // Shows as few decimals as the value needs after rounding to cents: the value times 100 is
        // rounded, then checked for whole hundreds and whole tens. Example: 12 gives 1200 and
        // "12", 12.5 gives 1250 and "12.5", and 3.14 gives 314 and "3.14". The string is still
        // formatted from the original num.
        double tmp_num = num;
        Log.i("Util", "getSimplePrice: " + tmp_num);
        tmp_num *= 100;
        tmp_num = Math.round(tmp_num);
        if (tmp_num % 100 == 0) {
            return String.format("%.0f", num);
        } else if (tmp_num % 10 == 0) {
            return String.format("%.1f", num);
        } else {
            return String.format("%.2f", num);
        }
    }

    /**
     * Appends a fixed width-scaled thumbnail query to the URL; the URL itself is not checked or
     * encoded.
     */
    public static String getThumbUrl(final String originalUrl) {
        return originalUrl + "?thumb=96x&scale=width";
    }

    /**
     * One Canvas shared by the three draw methods, which bind each target bitmap to it in turn;
     * calls must not overlap across threads.
     */
    private static final Canvas sCanvas = new Canvas();

    /**
     * Copies bitmap onto target at the top-left corner with dithering and bitmap filtering. The
     * matrix is saved before and restored after, and setBitmap(null) unbinds the target so the
     * shared canvas no longer draws into it.
     */
    public static void drawBitmap(Bitmap target, Bitmap bitmap) {
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
        int saveCount = sCanvas.save(Canvas.MATRIX_SAVE_FLAG);
        sCanvas.setBitmap(target);
        sCanvas.drawBitmap(bitmap, 0, 0, null);
        sCanvas.setBitmap(null);
        sCanvas.restoreToCount(saveCount);
    }

    /**
     * Fills the whole target with maskColor using the same bind, draw, unbind sequence as
     * drawBitmap; the color's own alpha decides how much of the old pixels shows through.
     */
    public static void drawColor(Bitmap target, int maskColor) {
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
        int saveCount = sCanvas.save(Canvas.MATRIX_SAVE_FLAG);
        sCanvas.setBitmap(target);
        sCanvas.drawColor(maskColor);
        sCanvas.setBitmap(null);
        sCanvas.restoreToCount(saveCount);
    }

    /**
     * Fades the lower half of target toward transparent. The gradient runs from the vertical
     * midpoint at alpha 0x70 to the bottom at alpha 0, and DST_IN keeps each existing pixel scaled
     * by that alpha. The top half is therefore untouched and the bottom row ends fully
     * transparent. As with the other draw methods, target must be a mutable bitmap.
     */
    public static void drawGradient(Bitmap target) {
        sCanvas.setBitmap(target);
        Paint paint = new Paint();
        Shader mShader = new LinearGradient(0, target.getHeight() / 2, 0, target.getHeight(),
                0x70ffffff, 0x00ffffff, Shader.TileMode.MIRROR);
        paint.setShader(mShader);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        sCanvas.drawRect(0, target.getHeight() / 2, target.getWidth(), target.getHeight(), paint);
    }

    /**
     * Cuts the text to length characters and adds "..." whenever it is at least length long, so
     * text of exactly that length also gains the dots: "abcde" with 5 gives "abcde...".
     */
    public static String getFormatText(String orignString, int length) {
        if (orignString.length() >= length) {
            orignString = orignString.substring(0,length) + "...";
        }
        return orignString;
    }

    /**
     * Opens the screen for a selected item, and a null productId does nothing. When has_child is 1
     * it opens a category list, the finance variant for "wealth". Otherwise character picks the
     * target, and a character not matched below starts nothing. The position, original position,
     * shop-cart flag and optional home row extras are set only on the branches that list them.
     */
    public static void gotoNext(final Activity activity, String productId, String character, int has_child, String pos, String mOriginalPos, boolean mFromShopCart, String media_info, String home_row, String home_row_pos) {

        if (productId != null) {
            if (1 == has_child) {
                Intent intent = new Intent();
                if (TextUtils.equals("wealth", character)) {
                    intent.setClass(activity, FinanceCategoryActivity.class);    // 理财二级分类页面
                } else {
                    intent.setClass(activity, CategoryActivity.class);    // 新二级分类页面
                }

                intent.putExtra("parent_id", productId);
                intent.putExtra("intent.shop.originalposition", mOriginalPos);
                intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                if (home_row !=null) 
                    intent.putExtra("intent.shop.home.row", home_row);
                if (home_row_pos!=null) 
                    intent.putExtra("intent.shop.home.pos", home_row_pos);
                activity.startActivity(intent);
            } else { // for secondCategory will goto detail
                // A "wealth" item without children goes to the finance detail screen, keyed by
                // finance_product.
                if (TextUtils.equals("wealth", character)) {
                    Intent intent = new Intent(activity, FinanceDetailActivity.class);
                    intent.putExtra("finance_product", productId);
                    activity.startActivity(intent);
                } else if (TextUtils.equals("physical", character) 
                        || TextUtils.equals("show", character) 
                        || TextUtils.equals("batch", character)
                        || TextUtils.equals("crowdfunding", character) 
                        || TextUtils.equals("multi_select", character)) {

                    // 实物展示页
                    Intent in = new Intent();
                    // Physical-style items go through the detail action instead of an explicit
                    // class. The product id travels under intent.shop.productid wrapped in a
                    // custom-scheme landing URI with type=1, not as a bare id.
                    in.setAction("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY");
                    String landingUrl = "mitv://mitv.shop?product=" + productId + "&type=1";
                    in.putExtra("intent.shop.productid", landingUrl);
                    in.putExtra("intent.shop.sender", "shop_home");
                    in.putExtra("intent.shop.position", pos);
                    in.putExtra("intent.shop.originalposition", mOriginalPos);
                    in.putExtra("FROM_SHOP_CART", mFromShopCart);
                    in.putExtra("intent.shop.character", character);
                    if (home_row !=null) 
                        in.putExtra("intent.shop.home.row", home_row);
                    if (home_row_pos !=null) 
                        in.putExtra("intent.shop.home.pos", home_row_pos);
                    activity.startActivity(in);
                } else if (TextUtils.equals("activity", character)) {
                    Intent intent = new Intent();
                    intent.setClass(activity, BreakEggsActivity.class);    // 砸蛋抽奖页
                    intent.putExtra("product_id", productId);
                    activity.startActivity(intent);
                } else if (TextUtils.equals("mi_one", character)) {
                    Intent intent = new Intent();
                    intent.setClass(activity, MiOneHomeActivity.class);    // 惊喜一元购
                    activity.startActivity(intent);
                } else if (TextUtils.equals("category", character)) {
                    Intent intent = new Intent();
                    intent.setClass(activity, CategoryActivity.class);    // 新二级分类页面
                    intent.putExtra("category_id", productId);
                    intent.putExtra("intent.shop.originalposition", mOriginalPos);
                    intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                    activity.startActivity(intent);
                } else if (TextUtils.equals("nodetail_physical", character)) {
                    Intent intent = new Intent();
                    intent.setClass(activity, GoodSelectionActivityV2.class);
                    intent.putExtra("PID", productId);
                    intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                    intent.putExtra("intent.shop.sender", "shop_home");
                    // Unlike the other branches, the position extra here is the fixed "1002", not
                    // the pos argument.
                    intent.putExtra("intent.shop.position", "1002");
                    intent.putExtra("intent.shop.originalposition", mOriginalPos);
                    if (home_row !=null) 
                        intent.putExtra("intent.shop.home.row", home_row);
                    if (home_row_pos !=null) 
                        intent.putExtra("intent.shop.home.pos", home_row_pos);
                    activity.startActivity(intent);
                } else if (TextUtils.equals("topic", character) // for subject
                        || TextUtils.equals("subject", character)) {
                    Intent intent = new Intent();
                    intent.setClass(activity, SubjectActivity.class);
                    intent.putExtra("parent_id", productId);
                    // Both "topic" and "subject" open SubjectActivity, and the character is
                    // forwarded under the activity extra.
                    intent.putExtra("activity", character);
                    intent.putExtra("intent.shop.originalposition", mOriginalPos);
                    intent.putExtra("FROM_SHOP_CART", mFromShopCart);

                    if (home_row !=null) 
                        intent.putExtra("intent.shop.home.row", home_row);
                    if (home_row_pos !=null) 
                        intent.putExtra("intent.shop.home.pos", home_row_pos);
                    activity.startActivity(intent);
                } else if (TextUtils.equals("media", character)) {

                    Log.i(TAG, "media_info is " + media_info);

                    if (media_info != null) {
                        //  导购为了区分不同的机型（MISC/icntv/gitv等)，在media_info里面用{"icntv":55, "gitv":66}格式来区别
                        String OPERATOR_KEY = null;
                        String tmp_categoryId = null;
                        // Picks the JSON key from the operator id: 0 maps to "icntv", 1 to "gitv".
                        // Any other id leaves the key null, so no category id is found and the
                        // error toast follows.
                        if (mitv.os.System.getOperatorId() == 0) {
                            OPERATOR_KEY = "icntv";
                        } else if (mitv.os.System.getOperatorId() == 1) {
                            OPERATOR_KEY = "gitv";
                        }

                        try {
                            // For operator id 1 and a media_info holding "gitv":66, getString
                            // returns the text "66". Malformed JSON is logged and leads to the
                            // error branch.
                            JSONObject jsonObj = new JSONObject(media_info);
                            if (jsonObj.has(OPERATOR_KEY)) {
                                tmp_categoryId = jsonObj.getString(OPERATOR_KEY);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.i(TAG, "OPERATOR_KEY is " + OPERATOR_KEY + " tmp_categoryId is " + tmp_categoryId);

                        if (tmp_categoryId != null) {
                            final String categoryId = tmp_categoryId;
                            boolean isJumpOK = true;
                            try {
                                Intent intent = new Intent();
                                // Launches an explicit activity of another app. If it is missing
                                // or the start fails, startActivity throws, isJumpOK turns false
                                // and the fallback below runs. PURCHASE_VIDEO_JUMP is recorded
                                // only after a successful start.
                                intent.setComponent(new ComponentName("com.duokan.duokantv", "com.duokan.duokantv.MainActivity"));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("action", "showcategory");
                                int linkType = 0;
                                int listType = 0;
                                // For category id "66" the extra reads
                                // {"categoryid":"66","link_type":0, "list_type":0,"invoker":27}.
                                String actionData = "{\"categoryid\":\"" + categoryId + "\",\"link_type\":" + linkType + ", \"list_type\":" + listType + ",\"invoker\":27}";
                                intent.putExtra("actionData", actionData);
                                // NEW_TASK starts the target in its own task rather than this
                                // app's, and RESET_TASK_IF_NEEDED applies when that task already
                                // exists.
                                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                                Log.i(TAG, "startActivity!!!");
                                activity.startActivity(intent);
                                MyMiStatInterface.recordCountEvent("PURCHASE_VIDEO_STAT", "PURCHASE_VIDEO_JUMP");
                            } catch (Exception e) {
                                isJumpOK = false;
                                e.printStackTrace();
                            }

                            if (!isJumpOK) { // 无法跳到Duokan，就跳到桌面的Activity
                                try {
                                    // Fallback by implicit action with the same category id. If no
                                    // activity handles it either, the user sees the error toast
                                    // and a failure event is recorded.
                                    Intent intent = new Intent("android.intent.action.MITV_VIDEO_CHANNEL");
                                    intent.putExtra("id", tmp_categoryId);
                                    intent.putExtra("title", "荔枝VIP");
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showToastError(activity, "媒体信息错误");
                                    MyMiStatInterface.recordCountEvent("PURCHASE_VIDEO_STAT", "PURCHASE_VIDEO_FAILURE");
                                }
                            }
                        } else {
                            // Reached when no category id could be read for this operator.
                            showToastError(activity, "媒体信息错误");
                            MyMiStatInterface.recordCountEvent("PURCHASE_VIDEO_STAT", "PURCHASE_VIDEO_FAILURE");
                        }
                    } else {
                        showToastError(activity, "媒体信息错误");
                        MyMiStatInterface.recordCountEvent("PURCHASE_VIDEO_STAT", "PURCHASE_VIDEO_FAILURE");
                    }
                }
            }
        }
    }

    /**
     * Like getDate, it treats times as seconds and formats with the given pattern in the default
     * zone, but on a parse failure it returns the input unchanged instead of "". An invalid
     * pattern throws from the SimpleDateFormat constructor, which sits outside the try.
     */
    public static String getTimeString(String times, String Timepatten) {
        Log.d(TAG, "getTimeString time: " + times);
        String time = times;

        SimpleDateFormat df = new SimpleDateFormat(Timepatten);
        Calendar calendar = Calendar.getInstance();
        try {
            long timeLong = Long.parseLong(times);
            calendar.setTimeInMillis(timeLong * 1000);
            time = df.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Returns the view ids of the enabled pay buttons in the fixed order weixin, jd, xiaomi. For
     * example, true, false, true gives {btn_weixin_pay, btn_xiaomi_pay}, and all false gives an
     * empty array.
     */
    public static int[] getPayButtonList(boolean showWeixin, boolean supportjd, boolean supportXiaoMi) {
        List<Integer> list = new ArrayList<Integer>();
        if (showWeixin) {
            list.add(R.id.btn_weixin_pay);
        }

        if (supportjd) {
            list.add(R.id.btn_jd_pay);
        }

        if (supportXiaoMi) {
            list.add(R.id.btn_xiaomi_pay);
        }

        int[] list2 = new int[list.size()];
        int index = 0;
        for (Integer i : list) {
            list2[index++] = i;
        }
        return list2;
    }

    /**
     * True when the order response passes checkResponse and at least one product has a non-empty
     * jd_sku; a failed response or no such product gives false.
     */
    public static boolean supportJD(DKResponse response) {
        // 支持京东支付
        if (Util.checkResponse(response)) {
            ViewOrderResponse res = ViewOrderResponse.parse(response.getResponse());
            Log.i(TAG, "res.products.size(): " + res.products.size());
            for (ViewOrderResponse.Product product : res.products) {
                if (!TextUtils.isEmpty(product.jd_sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Upper bound, in bytes, on each transferFrom call in copyFile.
     */
    private static final long FILE_COPY_BUFFER_SIZE = 6164480L;

    /**
     * Copies with channel transfers only when destFile does not exist yet: an existing file is
     * left as is, and an existing directory is logged and skipped. Errors are logged, not thrown,
     * so the only sign of a short copy is the length check logged at the end.
     */
    public static void copyFile(final File srcFile, final File destFile) {
        if (destFile.exists() && destFile.isDirectory()) {
            Log.e(TAG, "Destination '" + destFile + "' exists but is a directory");
            return;
        }

        if (!destFile.exists()) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel input = null;
            FileChannel output = null;
            try {
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(destFile);
                input = fis.getChannel();
                output = fos.getChannel();
                long size = input.size();
                long pos = 0;
                long count = 0;
                while (pos < size) {
                    count = size - pos > FILE_COPY_BUFFER_SIZE ? FILE_COPY_BUFFER_SIZE : size - pos;
                    // pos advances by the bytes actually transferred, since transferFrom may move
                    // fewer than count. Example: a 10,000,000-byte file moves in chunks of
                    // 6,164,480 and 3,835,520 when each call transfers in full.
                    pos += output.transferFrom(input, pos, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Channels close before their streams, and closeQuietly skips the nulls left by a
                // failed open.
                closeQuietly(output);
                closeQuietly(fos);
                closeQuietly(input);
                closeQuietly(fis);
            }

            // Lengths are compared after closing, so the destination size is final; a mismatch is
            // only logged.
            if (srcFile.length() != destFile.length()) {
                Log.e(TAG, "Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
            }
        }
    }

    /**
     * Joins names with a full-width comma until the text passes 17 characters with more than one
     * name in the list. It then cuts the text to 17 characters, or to 16 when character 16 is a
     * space, and appends "...（共N件）", where N is the larger of totalItemCount and the list size. A
     * single name is never cut. Example: two 10-character names and a total of 3 give 21
     * characters, cut to the first name, the comma and six letters of the second, then "...（共3件）".
     * An empty list gives "".
     */
    public static String generateProductName(List<String> productNameList, int totalItemCount) {
        String retVal = new String();
        int productCount = productNameList.size();
        for (int i = 0; i < productCount; i ++){
            if (i == 0) {
                retVal += productNameList.get(i);
            } else {
                retVal += "，" + productNameList.get(i);
            }

            if (retVal.length() > 17 && productCount > 1) {
                if (retVal.charAt(16) == ' ') {
                    retVal = retVal.substring(0, 16);
                } else {
                    retVal = retVal.substring(0, 17);
                }
                retVal += "...（共" + (totalItemCount > productCount ? totalItemCount : productCount) + "件）";
                break;
            }
        }
        return retVal;
    }

    /**
     * Records a DIALOG_ERROR statistics event with the activity's simple class name before
     * building the dialog. The title is always the error title with msg below it, and each
     * listener is attached only when non-null.
     */
    public static void showDialog(String msg, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener dismiss, Activity context) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("error", context.getClass().getSimpleName() + ":" + msg);
        MyMiStatInterface.recordCountEvent("ERROR_STAT", "DIALOG_ERROR", map);
        MyDialog.Builder tb = new MyDialog.Builder(context);
        tb.setMainText(R.string.error_title).setSubText(msg);
        if (positive != null) {
            tb.setPositiveButton(positive);
        }
        if (negative != null) {
            tb.setNegativeButton(negative);
        }
        if (dismiss != null) {
            tb.setOnDismissListener(dismiss);
        }
        tb.show();
    }

    /**
     * Maps "jd_4" to 4 and every other type to 3, ignoring case; that includes "jd_3", any other
     * string and null.
     */
    public static int getAddressLevel(String type) {
        Log.i(TAG, "getAddressLevel: " + type);
        if ("jd_3".equalsIgnoreCase(type)) {
            return 3;
        } else if ("jd_4".equalsIgnoreCase(type)) {
            return 4;
        }
        return 3;
    }

    // Counts the region levels below the given one by following the first child
    private static void visitRegion(Region region, int[] depth) {
        // depth is a one-element array used as an out-parameter, so the caller must set its start
        // value. Example: a region whose first child has one child of its own adds 2.
        if (region.child != null && region.child.length > 0) {
            depth[0]++;
            visitRegion(region.child[0], depth);
        }
    }

    /**
     * Returns the regions of the preferred delivery address, trying three sources in order: the
     * stored last address, the first entry of the address list for this uid and type, then a
     * region query built from a cached location. It returns null when all of them fail. The
     * request paths block the calling thread until the requests answer.
     */
    public static Region[] getPreferredAddress(String uid, final String type, Activity activity) {
        Address lastUseAddress = Util.getLastAddress(uid, type);
        Region[] result = null;
        if (lastUseAddress != null && lastUseAddress.types.contains(type)) {
            Log.i("TEST", "get lastUseAddress: " + lastUseAddress.toString());
            result = lastUseAddress.getRegions();
        } else {
            // The latch holds the caller in await below. Each completion or abort path of both
            // observers ends with exactly one countDown, so await returns once the final answer is
            // in.
            CountDownLatch latch = new CountDownLatch(1);
            // Results go into a list because the anonymous observers can only capture locals that
            // are never reassigned.
            List<Region[]> result0 = new ArrayList<Region[]>();
            GetAddressListRequest req = new GetAddressListRequest(uid, type, activity);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (checkResponse(response)) {
                        AddressList list = AddressList.parse(response.getResponse(), type);
                        // Only a header code of 0 with at least one address counts, and then the
                        // first address is taken.
                        if (list.header.code == 0 && list.addresses.size() > 0) {
                            Log.i("TEST", "no1 for address list: " + list.addresses.get(0).toString());
                            result0.add(list.addresses.get(0).getRegions());
                        }

                        // The location query is a fallback that runs only when the list gave
                        // nothing, so at most one region array is ever added.
                        if (result0.size() == 0) {
                            // query from baidu
                            SimpleAddress baiduLocation = BaiduLocationManager.INSTANCE.getBaiduLocation();
                            // Without a cached location there is nothing to query, so the latch is
                            // released at once and the result stays null.
                            if (baiduLocation != null) {
                                QueryAddressRequest queryAddressRequest = new QueryAddressRequest(baiduLocation.province, baiduLocation.city, baiduLocation.district, type);
                                queryAddressRequest.setObserver(new MyBaseRequest.MyObserver() {

                                    @Override
                                    public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                                    }

                                    @Override
                                    public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                                        if (checkResponse(response)) {
                                            QueryAddressResponse queryAddressResponse = QueryAddressResponse.parse(response.getResponse());
                                            if (queryAddressResponse.regions != null) {
                                                result0.add(queryAddressResponse.regions);
                                            }
                                        }
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onAbort() {
                                        latch.countDown();
                                    }
                                });
                                queryAddressRequest.send();
                            } else {
                                latch.countDown();
                            }
                        } else {
                            latch.countDown();
                        }
                    } else {
                        latch.countDown();
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                }

                @Override
                public void onAbort() {
                    latch.countDown();
                }
            });
            req.send();
            try {
                // If the wait is interrupted, the stack trace is printed and result0 is read as it
                // stands.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // result0 holds zero or one arrays, and one means a source succeeded.
            if (result0.size() == 1) {
                result = result0.get(0);
            }
        }
        return result;
    }

    /**
     * Pads single-character values with a leading zero, so 5 gives "05", while 12 and -5 stay as
     * they are.
     */
    public static String formatTimer(long time) {
        String timeStr = String.valueOf(time);
        if (timeStr.length() == 1) {
            timeStr = "0" + timeStr;
        }
        return timeStr;
    }
}
