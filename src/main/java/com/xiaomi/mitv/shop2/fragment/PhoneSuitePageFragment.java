/*
 * Fills one suite page: setData stores the suite and requests the suite's products, and the reply
 * is turned into ProductInfoEx entries shown by a PhoneSuitePage view. The reply and the view
 * creation can arrive in either order. So the view gets its data in onCreateView when products are
 * already set, and in the posted completion step when the view already exists. mIsGettingData
 * marks the request as pending, so getSuiteProductsCommitIds returns null until a reply arrives.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.PhoneBactchedViewReponse;
import com.xiaomi.mitv.shop2.model.PhoneSuite;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ProductInfoEx;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ProductBatchedViewRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.PhoneSuitePage;

import java.util.ArrayList;
import java.util.List;

public class PhoneSuitePageFragment extends Fragment {

    private final static String TAG = PhoneSuitePageFragment.class.getCanonicalName();


    private PhoneSuitePage mRoot;
    private PhoneSuite mData;
    private View.OnClickListener mOnClickListener;
    /**
     * True from setData until the request completes, whether or not the reply passes
     * Util.checkResponse.
     */
    private boolean mIsGettingData = true;

    /**
     * Bound to the looper of the thread that builds the fragment, so work posted here runs on that
     * thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = (PhoneSuitePage) inflater.inflate(R.layout.suite_page, container, false);

        if (mData != null && mData.products != null) {
            mRoot.setData(mData, mOnClickListener);
        }

        return mRoot;
    }

    public void setData(final PhoneSuite s, View.OnClickListener onClickListener, Activity activity) {
        mData = s;
        mOnClickListener = onClickListener;

        mIsGettingData = true;

        // Each call sends a new request keyed by the suite's commodity_id.
        final ProductBatchedViewRequest req = new ProductBatchedViewRequest(s.commodity_id, activity);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                mIsGettingData = false;
                Log.i(TAG, "ProductBatchedViewRequest onRequestCompleted: " + response.getResponse());

                if (Util.checkResponse(response)) {

                    final PhoneBactchedViewReponse bpResponse = PhoneBactchedViewReponse.parse(response.getResponse());

                    ArrayList<ProductInfoEx> productWithColor = new ArrayList<ProductInfoEx>();
                    ArrayList<ProductInfoEx> productWithoutColor = new ArrayList<ProductInfoEx>();

                    // Each suiteItems entry is a list of variants of one product, and its first
                    // variant supplies the product's name, image and commodity id.
                    for (int i = 0; i < bpResponse.suiteItems.size(); i++) {
                        ProductInfo productInfo = new ProductInfo();
                        productInfo.name = bpResponse.suiteItems.get(i).get(0).name;
                        productInfo.image_url = bpResponse.suiteItems.get(i).get(0).image;
                        productInfo.commodity_id = bpResponse.suiteItems.get(i).get(0).commodity_id;
                        ProductInfoEx productInfoEx = constructProductInfoEx(productInfo, bpResponse.suiteItems.get(i));

                        // Products with colors are listed before products without, and each group
                        // keeps the order of the reply.
                        if (productInfoEx.colors == null || productInfoEx.colors.length == 0) {
                            productWithoutColor.add(productInfoEx);
                        } else {
                            productWithColor.add(productInfoEx);
                        }
                    }

                    // Written into the given suite, which is also mData, so onCreateView finds the
                    // products if the view is created later.
                    s.products = new ArrayList<ProductInfoEx>();
                    s.products.addAll(productWithColor);
                    s.products.addAll(productWithoutColor);

                    // Posted to the front of the handler's queue so the view updates ahead of
                    // other pending work. It does nothing if the view does not exist yet.
                    mHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            if (mRoot != null && mData!=null && mData.products!=null) {
                                if (mData!=null && mData.products!=null) {
                                    mRoot.setData(mData, mOnClickListener);
                                }
                            }
                        }
                    });

                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {

            }
        });
        req.send();

    }

    public void hideCursor(){
        if(mRoot != null){
            mRoot.hideCursor();
        }
    }

    /**
     * Only a product with more than one variant gets a colors array, with one entry per variant
     * including the first. For example, 3 variants give colors of length 3, and colors[0] repeats
     * the base product's image, name and id. A single variant leaves colors as ProductInfoEx
     * initialises it.
     */
    private ProductInfoEx constructProductInfoEx(ProductInfo productInfo, List<PhoneBactchedViewReponse.SuiteItem> suiteItemList) {
        ProductInfoEx productInfoEx = new ProductInfoEx();
        productInfoEx.commodity_id = productInfo.commodity_id;
        productInfoEx.name = productInfo.name;
        productInfoEx.image_url = productInfo.image_url;
        productInfoEx.price = productInfo.price;
        if (suiteItemList.size() > 1) {
            productInfoEx.colors = new ProductInfoEx.Color[suiteItemList.size()];
            for (int i = 0; i < suiteItemList.size(); i++) {
                productInfoEx.colors[i] = new ProductInfoEx.Color();
                productInfoEx.colors[i].color_url = suiteItemList.get(i).image;
                productInfoEx.colors[i].color_name = suiteItemList.get(i).name;
                productInfoEx.colors[i].color_int = suiteItemList.get(i).mitvshop_color;
                productInfoEx.colors[i].commodity_id = suiteItemList.get(i).commodity_id;
            }
        }

        return productInfoEx;
    }

    public String getSuiteCommitId() {
        return mData != null ? mData.commodity_id : null;
    }

    /**
     * Returns null while the product request is pending or before the view exists; otherwise the
     * page view supplies the ids.
     */
    public List<String> getSuiteProductsCommitIds() {
        if(mIsGettingData) {
            return null;
        }
        return mRoot != null ? mRoot.getSuiteProductsCommitIds() : null;
    }

    public void resetPageUI() {
        if(mRoot != null){
            mRoot.resetPageUI();
        }
    }
}
