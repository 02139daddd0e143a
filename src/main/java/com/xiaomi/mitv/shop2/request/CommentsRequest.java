/*
 * Fetches one page of comments for a goods id, with paging set through setters before the
 * parameters are built. There is no body, and the base class gets false and no activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentsRequest extends MyDuokanBaseRequest {

    /**
     * Defaults give page index 0 with 30 items per page; the setters accept any int unchecked.
     */
    private int mPage = 0;
    private int mSize = 30;

    private String mCommentsPid = null;
    public CommentsRequest(String commentsPid) {
        super(false, null);
        mCommentsPid = commentsPid;
    }

    public void setPage(int page){
        mPage = page;
    }

    public void setSize(int size){
        mSize = size;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/comments/list";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("gid", mCommentsPid));
        // orderBy and showImg are fixed. For example, after setPage(2) and setSize(10) the paging
        // parameters become pageSize=10 and pageIndex=2.
        paras.add(new BasicNameValuePair("orderBy", "1"));
        paras.add(new BasicNameValuePair("pageSize", String.valueOf(mSize)));
        paras.add(new BasicNameValuePair("pageIndex", String.valueOf(mPage)));
        paras.add(new BasicNameValuePair("showImg", "0"));
        return paras;
    }
}
