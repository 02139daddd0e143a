/*
 * Builds a paged query of "/product/all". Page and size start at 1 and 100, and setters may change
 * them along with an optional product filter. getParameters reads the current values each time it
 * runs, so setters must be called before the request is sent.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProductListRequest extends MyDuokanBaseRequest {

    private int mPage = 1;
    private int mSize = 100 ;
    private String mProduct = null;

    public ProductListRequest()
    {
        super(false, null);
    }
    
    /**
     * No range check is made, so setPage(0) or setPageSize(-5) goes out as "0" or "-5".
     */
    public void setPage(int page)
    {
    	mPage = page;
    }
    
    public void setPageSize(int pageSize)
    {
    	mSize = pageSize;
    }
    
    public void setProduct(String product)
    {
    	this.mProduct = product;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/product/all";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("page", String.valueOf(mPage)));
        paras.add(new BasicNameValuePair("size", String.valueOf(mSize)));
        // A null product leaves the pair out. For example, setPage(3) with no product set yields
        // page="3", size="100" and nothing more.
        if (mProduct != null)
        {
        	paras.add(new BasicNameValuePair("product", mProduct));
        }
        return paras;
    }
}
