/*
 * Opens the product detail screen through the implicit action
 * xiaomi.mitv.shop2.action.DETAIL_ACTIVITY. It passes a JSON string under the extra "data" holding
 * productID, postion and videoFirst, then finishes so that only the target screen remains.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Test3Activity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject json = new JSONObject();
        try {
            json.put("productID", "63");
            json.put("postion", "1018");
            json.put("videoFirst", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setAction("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY");
        intent.putExtra("data", json.toString());
        startActivity(intent);
        finish();
    }
}
