package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * 从外部传入的uri中取出产品参数，转成商城详情页的intent并启动，然后关闭自身
 */
public class DetailWrapperActivity extends Activity {
    private String TAG = DetailWrapperActivity.class.getCanonicalName();
    private final String PRODUCTID = "productid";
    private final String VER = "ver";
    private final String TYPE = "type";
    private final String SENDER = "sender";
    private final String POSITION = "position";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DetailWrapperActivity onCreate");
        Intent intent;
        String info;

        String data = getIntent().getDataString();
        if (data != null) {
            Log.d(TAG, "DetailWrapperActivity data:\u3000" + data);
            Uri uri = Uri.parse(data);
            if (uri != null) {
                String tmp_productId = uri.getQueryParameter(PRODUCTID);
                String tmp_ver = uri.getQueryParameter(VER);
                String tmp_type = uri.getQueryParameter(TYPE);
                String tmp_sender = uri.getQueryParameter(SENDER);
                String tmp_position = uri.getQueryParameter(POSITION);
                // If any parameter is missing, for example a URI without position, nothing is
                // launched and control falls through to finish.
                if (tmp_productId != null && tmp_ver != null && tmp_type != null
                        && tmp_sender != null && tmp_position != null) {
                    intent = new Intent();
                    intent.setAction("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY");
                    info = "mitv://mitv.shop?product=" + tmp_productId + "&ver=" + tmp_ver + "&type="
                            + tmp_type;
                    Log.d(TAG, "DetailWrapperActivity data:\u3000" + data + " info: " + info);
                    intent.putExtra(
                            "intent.shop.productid", info);
                    intent.putExtra(
                            "intent.shop.sender", tmp_sender);
                    intent.putExtra(
                            "intent.shop.position", tmp_position);
                    // setFlags replaces any earlier flags with NEW_TASK, and CLEAR_TOP is then
                    // added on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
        finish();
    }
}
