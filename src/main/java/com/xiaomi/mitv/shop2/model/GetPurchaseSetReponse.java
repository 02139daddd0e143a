/*
 * Parses a JSON reply whose body maps keys to suite objects into a list of PhoneSuite. Only keys
 * B, S and Q are kept, and the list is rebuilt in that fixed order whatever the key order in the
 * JSON. When the header code is 0 but the body is missing, the code is overwritten with
 * Integer.MIN_VALUE so that callers see a failure. The result is never null; with empty or
 * malformed input or a nonzero code, the suite list stays the empty default.
 */
package com.xiaomi.mitv.shop2.model;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPurchaseSetReponse {

    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    static private final String TAG = "Robin, GetPurchaseSetReponse";

    public static class SuiteItem {

        public String name = null;
        public String image = null;
        public String commodity_id = null;
    }

    public static class PhoneSuite {

        public String suiteKey = null;
        public String product_id = null;
        public String product_name = null;
        public List<List<SuiteItem>> suiteItems = new ArrayList<List<SuiteItem>>();
        public String price = null;
        public String market_price = null;
    }

    /**
     * Capacity 3 matches the three kept keys; parse replaces this list through setPhoneSuiteList
     * only when a body is present.
     */
    public List<PhoneSuite> mPhoneSuiteList = new ArrayList<PhoneSuite>(3);

    public static GetPurchaseSetReponse parse(String json, Activity activity) {
        GetPurchaseSetReponse purchaseReponse = new GetPurchaseSetReponse();
        if (!TextUtils.isEmpty(json)) {
            // Filled locally, so the response's list is replaced once, after all keys are read.
            List<PhoneSuite> phoneSuiteList = new ArrayList<PhoneSuite>();
            try {
                JSONObject root = new JSONObject(json);
                purchaseReponse.header = CheckoutResponse.Header.parse(root);
                if (purchaseReponse.header.code == 0) {
                    JSONObject obj = root.optJSONObject("body");
                    if (obj == null){
                        // Integer.MIN_VALUE turns a success header with no body into a nonzero
                        // code, so callers checking code == 0 treat it as failure.
                        purchaseReponse.header.code = Integer.MIN_VALUE;
                    } else {
                    Iterator<String> keys = obj.keys();
                    Iterator<String> it = keys;
                    PhoneSuite phoneSuiteB = null, phoneSuiteS = null,  phoneSuiteQ = null;
                    String key;

                    while (it.hasNext()) {
                        // The loop does not rely on key order; each kept suite goes into its own
                        // slot and is ordered after the loop.
                        key = it.next();
                        Log.e(TAG, " key : " + key);
                        // A non-object value gives a null oSuite, and that key is skipped.
                        JSONObject oSuite = obj.optJSONObject(key);
                        if (oSuite == null) {
                            continue;
                        }
                        PhoneSuite item = new PhoneSuite();
                        item.suiteKey = key;
                        item.product_id = oSuite.optString("product_id");
                        item.product_name = oSuite.optString("product_name");
                        item.price = oSuite.optString("price");
                        item.market_price = oSuite.optString("market_price");
                        Log.e(TAG, " item.suiteKey : " + item.suiteKey);
                        Log.e(TAG, " item.product_id : " + item.product_id);
                        Log.e(TAG, " item.product_name : " + item.product_name);
                        Log.e(TAG, " price : " + item.price);
                        Log.e(TAG, " item.market_price : " + item.market_price);
                        // Any other key is parsed and logged but then dropped.
                        if (key.equals("B")) {
                            phoneSuiteB = item;
                        } else if (key.equals("S")) {
                            phoneSuiteS = item;
                        } else if (key.equals("Q")) {
                            phoneSuiteQ = item;
                        }
                    } // while

                    // keep suites in B, S, Q order
                    if (phoneSuiteB != null) {
                        phoneSuiteList.add(phoneSuiteB);
                    }
                    if (phoneSuiteS != null) {
                        phoneSuiteList.add(phoneSuiteS);
                    }
                    if (phoneSuiteQ != null) {
                        phoneSuiteList.add(phoneSuiteQ);
                    }

                    // Replaces the default list even when none of B, S or Q was present, which
                    // leaves an empty list.
                    purchaseReponse.setPhoneSuiteList(phoneSuiteList);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return purchaseReponse;
    }

    public void setPhoneSuiteList(List<PhoneSuite> phoneSuiteList) {
        mPhoneSuiteList = phoneSuiteList;
    }

    public List<PhoneSuite> getPhoneSuiteList() {
        return mPhoneSuiteList;
    }
}
