/*
 * Requests either a subject or a topic page for one product. The constructor keeps the product and
 * a mode string, getPath picks the endpoint from the mode, and getParameters sends the product.
 */
package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SubjectRequest extends MyDuokanBaseRequest{
    private String mParent;
    private String mActivity;
    public SubjectRequest(String parent, String activity) {
        super(false,null);
        mParent = parent;
        mActivity = activity;
    }

    @Override
    protected String getPath() {
        // Only an exact "subject" selects "/product/subject"; any other value, including null,
        // falls through to "/product/topic", since null never equals "subject".
        return TextUtils.equals(mActivity,"subject")? "/product/subject":"/product/topic";
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // mParent is sent under the name "product", not "parent".
        p.add(new BasicNameValuePair("product",mParent));
        return p;
    }
}
