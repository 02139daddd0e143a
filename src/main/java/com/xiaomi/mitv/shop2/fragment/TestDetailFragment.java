/*
 * Test screen with a buy button that opens the product detail screen through an implicit intent,
 * plus a helper that loads a canned response body from the app assets.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class TestDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test_main_activity, container, false);
        TextView name = (TextView)v.findViewById(R.id.tv_name);
        TextView price = (TextView)v.findViewById(R.id.tv_price);
        Button btn = (Button)v.findViewById(R.id.btn_buy);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent launchIntent = new Intent();
                // The action string is resolved by Android intent matching; the extras fix the
                // product id to "1" and the sender to "sender".
                launchIntent.setAction("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY");
                launchIntent.putExtra("intent.shop.productid", "1");
                launchIntent.putExtra("intent.shop.sender", "sender");
                startActivity(launchIntent);
                startActivity(launchIntent);
            }
        });
        return v;
    }

    /**
     * Reads assets/test.json line by line, concatenating the lines without separators, and returns
     * its top-level "body" string. Returns null if the file cannot be read, is not JSON, or lacks
     * a "body" key, since getString throws for a missing key and each exception is only logged.
     */
    public static String readJson() {
        String body = null;
        try {
            InputStream is = App.getInstance().getApplicationContext().getAssets().open("test.json");
            // InputStreamReader without a charset decodes with the platform default encoding.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String string = sb.toString();
            Log.i("SHOP_TEST", "s: " + string);
            try {
                JSONObject json = new JSONObject(string);
                body = json.getString("body");
                Log.i("SHOP_TEST", "body: " + body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return body;
    }
}
