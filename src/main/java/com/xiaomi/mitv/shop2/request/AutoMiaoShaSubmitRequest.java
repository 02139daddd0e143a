/*
 * Submits a new entry to the favorate add path. The user id goes in the query string, while
 * address id, best time, gid, invoice details, pid, verification code and phone number go in a
 * UTF-8 JSON body. Before sending, the chosen address id is passed to the shared database manager,
 * then the base class hook runs.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AutoMiaoShaSubmitRequest extends MyDuokanBaseRequest {

    private final String uid;
    private final Address address;
    private final String bestTime;
    private final String invoiceTitle;
    private final String invoiceType;
    private final String pid;
    private final String gid;
    private final String code;
    private final String tel;

    /**
     * Argument order puts invoiceType before invoiceTitle, so swapping the two strings would
     * mislabel the invoice fields.
     */
    public AutoMiaoShaSubmitRequest(String uid, Address address, String bestTime, String invoiceType, String invoiceTitle,
                                    String pid,String gid,String code,String tel,Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.address = address;
        this.bestTime = bestTime;
        this.invoiceTitle = invoiceTitle;
        this.invoiceType = invoiceType;
        this.pid = pid;
        this.gid = gid;
        this.code = code;
        this.tel = tel;
    }

    @Override
    protected byte[] getInput() {
        // Stays null if building or encoding the JSON throws, including a null address; the
        // exception is only printed and the caller gets a null body.
        byte[] input = null;
        JSONObject json = new JSONObject();
        try {
            json.put("address_id", address.address_id);
            json.put("best_time", bestTime);
            json.put("gid", gid);
            json.put("invoice_title", invoiceTitle);
            json.put("invoice_type", invoiceType);
            json.put("pid", pid);
            json.put("verify_code",code);
            json.put("tel",tel);

            // The body carries the verification code and phone number, so only ids are logged
            Log.i("AutoMiaoSha","req: pid=" + pid + ", gid=" + gid);

            input = json.toString().getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    @Override
    protected String getPath() {
        return "/favorate/add";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("uid", uid));
        return paras;
    }

    @Override
    protected DKResponse beforeSend() {
        // The address is dereferenced here outside any try block, so it must be non-null when the
        // request is sent.
        Log.i("AutoMiaoSha","before send: " + address.address_id);
        ShopDBManager.INSTANCE.updateAddress(address.address_id);
        // Whatever the parent hook returns is passed back unchanged.
        return super.beforeSend();
    }
}
