/*
 * Parses a reply that lists the payment channels offered and an optional cancel_questions entry
 * with its answers. The constructor seeds banks with alipay_agreementpay and micash_app, so
 * callers get those two when the reply is empty, fails the header check or lacks the payments
 * data. A reply with both payments and payment_select replaces the set with the keys of payments.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankListResponse {
    
    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    public Set<String> banks = new HashSet<String>();
    /**
     * Maps each payments key to its payment_select number, or to -1 when payment_select has no
     * number for that key.
     */
    public Map<String, Integer> payment_select = new HashMap<String, Integer>();
    public String questionId = null;
    public String questionTitle = null;
    public String questionDesc = null;
    public List<Pair<Integer, String>> questions = new ArrayList<Pair<Integer, String>>();

    public BankListResponse() {
        
        banks.add("alipay_agreementpay");
        banks.add("micash_app");
    }

    public static BankListResponse parse(String res) {

        BankListResponse result = new BankListResponse();

        if (TextUtils.isEmpty(res))
            return result;

        try {

            JSONObject jo = new JSONObject(res);
            result.header = CheckoutResponse.Header.parse(jo);
            if (result.header.code == 0) {

                String body = jo.optString("body");

                if (body != null) {

                    JSONObject bo = new JSONObject(body);

                    JSONObject payments = bo.optJSONObject("payments");
                    JSONObject payment_select = bo.optJSONObject("payment_select");
                    // Both objects must be present. With only one, the seeded channels stay and
                    // payment_select stays empty.
                    if (payments != null && payment_select != null) {
                        // Clearing drops the two seeded channels, so only keys sent by the server
                        // remain; e.g. payments {"a":…, "b":…} gives banks {a, b}.
                        result.banks.clear();
                        Iterator<String> iter = payments.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            result.banks.add(key);

                            // Continuing the example, payment_select {"a":2} gives a→2 and b→-1.
                            int type = payment_select.optInt(key, -1);

                            result.payment_select.put(key, type);
                        }
                    }

                    JSONObject cancel_questions = bo.optJSONObject("cancel_questions");
                    if (cancel_questions != null) {
                        result.questionId = cancel_questions.optString("_id");
                        result.questionTitle = cancel_questions.optString("title");
                        result.questionDesc = cancel_questions.optString("desc");

                        JSONArray answers = cancel_questions.optJSONArray("answers");
                        if (answers != null) {
                            int size = answers.length();
                            for (int i = 0; i < size; ++i) {
                                // An answer that is not an object throws and ends parsing. The
                                // answers read before it are kept, and banks and the question
                                // fields are already set.
                                JSONObject ao = answers.getJSONObject(i);
                                // Answers are kept in array order as (id, content) pairs, and a
                                // missing id becomes 0.
                                result.questions.add(new Pair<Integer, String>(ao.optInt("id"), ao.optString("content")));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return result;
    }
}
