/*
 * Submits one answer to "/question/submit". The constructor stores uid, type and answer, and
 * getParameters sends them as three pairs in that order. The base class receives true with the
 * caller's activity, and no raw input bytes are provided.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SubmitQuestionRequest extends MyDuokanBaseRequest {
    public SubmitQuestionRequest(String uid,String type,String answer,Activity activity) {
        super(true,activity);
        this.uid = uid;
        this.type = type;
        this.answer = answer;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/question/submit";
    }

    /**
     * These fields are final and set once in the constructor, so one instance always sends the
     * same answer; each different submission needs a new request object.
     */
    private final String uid;
    private final String type;
    private final String answer;

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // No pair is null-checked, so the list always holds three entries.
        nameValuePairs.add(new BasicNameValuePair("uid",uid));
        nameValuePairs.add(new BasicNameValuePair("type",type));
        nameValuePairs.add(new BasicNameValuePair("answer",answer));
        return nameValuePairs;
    }
}
