/*
 * Builds the comment detail request for a goods id under the comments getDetail path, sending only
 * gid with no body; the base class gets false and no activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentsStaticsRequest extends MyDuokanBaseRequest {

    private String mCommentsPid = null;
    public CommentsStaticsRequest(String commentsPid) {
        super(false, null);
        mCommentsPid = commentsPid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/comments/getDetail";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        // Unlike the comment list request, this sends no paging or ordering parameters.
        paras.add(new BasicNameValuePair("gid", mCommentsPid));
        return paras;
    }
}
