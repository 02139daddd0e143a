/*
 * Turns a launch intent's data URI into the shop home screen's launch JSON, and finishes itself on
 * every path. The "position" query parameter is required and "productid" is optional. Both are
 * written under the keys that getInfoFromIntent in ShopHomeBaseActivity reads.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

/**
 * 包装外部LAUNCH命令，从数据Uri中读取productid与position参数，转发到购物首页。
 * 没有数据Uri时直接结束。
 */

public class ShopLaunchWrapperActivity extends Activity {
    private String TAG = ShopLaunchWrapperActivity.class.getCanonicalName();
    private final String PRODUCTID = "productid", POSITION = "position";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ShopLaunchWrapperActivity onCreate");
        String data = getIntent().getDataString();
        if (data != null) {
            Log.d(TAG, "ShopLaunchWrapperActivity data:　" + data);
            Uri uri = Uri.parse(data);
            if (uri != null) {
                String tmp_productId = uri.getQueryParameter(PRODUCTID);
                String tmp_position = uri.getQueryParameter(POSITION);
                // Without a position, nothing is started. Example: ?position=News&productid=abc
                // becomes {"productID":"abc","postion":"News"}.
                if (tmp_position != null) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        if (tmp_productId != null) {
                            jsonObj.put("productID", tmp_productId);
                        }
                        jsonObj.put("postion", tmp_position);
                        Intent intent = new Intent();
                        intent.setAction("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY");
                        intent.putExtra(ShopHomeBaseActivity.ACTION_KEY, jsonObj.toString());
                        // NEW_TASK with CLEAR_TASK starts the home screen in a fresh task and
                        // clears any activities already in that task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Runs on every path, so this activity never stays on screen.
        finish();
    }
}
