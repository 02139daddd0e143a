package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Product homepage request whose stored copy from the local database is shown before the network
 * reply.
 */
public class ShopHomePageRequest extends MyDuokanBaseRequest {
    private String mProduct;
    public ShopHomePageRequest(String product) {
        super(false,null);
        mProduct = product;
    }

    @Override
    protected String getPath() {
        return "/product/homepage";
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // As in search, a null product leaves the product parameter out.
        if(mProduct!=null) {
            p.add(new BasicNameValuePair("product", mProduct));
        }
        return p;
    }

    @Override
    protected DKResponse beforeSend() {
        // The cache key is the shop version as a string with the "home" entry, so a version change
        // looks up a different stored value.
        String result = ShopDBManager.INSTANCE.getValue(String.valueOf(App.getInstance().getShopVersion()),"home");
        // A non-empty stored value is handed to onBeforeSendDone with status 1; the request goes
        // out either way and its reply arrives in onRequestCompleted.
        if(!TextUtils.isEmpty(result)){
            return new DKResponse(1,result,false);
        }
        return null;
    }


}
