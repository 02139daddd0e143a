/*
 * Sends uid, serviceIdList and approveNotes as parameters to /jd/refund/audit/cancel, with no
 * body, and gives the base request true plus the caller's Activity. serviceIdList is one string
 * sent exactly as given, and this class does no splitting or joining of it.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JDRefundAuditCancel extends MyDuokanBaseRequest {
    private final String mUid;
    private final String mServiceIdList;
    private final String mApproveNotes;

    public JDRefundAuditCancel(String serviceIdList, String approveNotes, String uid, Activity activity) {
        super(true, activity);
        mUid = uid;
        mServiceIdList = serviceIdList;
        mApproveNotes = approveNotes;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/refund/audit/cancel";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("uid", mUid));
        para.add(new BasicNameValuePair("serviceIdList", mServiceIdList));
        para.add(new BasicNameValuePair("approveNotes", mApproveNotes));
        return para;
    }
}
