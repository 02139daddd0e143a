/*
 * Shows the shop home screen: a scrolling view of product groups and banners plus an order tip
 * with a title and a count. setData and setOrderCount only store values, and onCreateView applies
 * whatever is already stored, so either call can come before or after the view exists.
 * setOrderCount also posts a tip update when the view is already up. Clicking a group item or a
 * banner opens a product detail screen built from the product id, and pressing enter on the tip
 * starts the stored tip intent.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ShopHomeResponse;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BannerItemView;
import com.xiaomi.mitv.shop2.widget.GroupItemView;
import com.xiaomi.mitv.shop2.widget.MyBannerView;
import com.xiaomi.mitv.shop2.widget.ShopHomeScrollViewV2;

public class ShopHomeFragment extends Fragment {

    private final String TAG = ShopHomeFragment.class.getCanonicalName();

    private ShopHomeScrollViewV2 mHomeScrollView;
    private ShopHomeResponse mData;
    /**
     * -1 means no count has arrived yet; onCreateView shows the tip only once the count is 0 or
     * more.
     */
    private int mOrderCount = -1;

    final String constructLandingUrl(String pid) {
        return "mitv://mitv.shop?product=" + pid + "&type=1";
    }

    /**
     * Both values are set by setData and copied into every product detail intent.
     */
    String mOriginalPos = null;
    boolean mFromShopCart = false;
    private String mTipTitleStr = null;
    Intent mTipIntent = null;

    View mTip;
    protected View mTipLayout;
    private TextView mTipTitle;
    private TextView mTipText;
    private View mTipTextPlus;

    /**
     * Needs the tip views found by onCreateView and an attached activity, since it reads the
     * screen width.
     */
    final void updateTip() {
        // 更新订单视图
        mTip.setVisibility(View.VISIBLE);

        // 设置标题
        mTipTitle.setText(mTipTitleStr);
        // Counts above nine show "9" plus the plus sign, so 12 shows as 9 and the plus. Counts
        // from 0 to 9 show the number itself.
        if (mOrderCount > 9) {
            mTipText.setText("9");
            mTipTextPlus.setVisibility(View.VISIBLE);
        } else {
            mTipText.setText(String.valueOf(mOrderCount));
            mTipTextPlus.setVisibility(View.GONE);
        }
        
        ViewGroup.LayoutParams lp = mTipLayout.getLayoutParams();
        // 以屏幕宽度为上限重新测量
        int width = Util.getScreenWidth(getActivity());
        mTipLayout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY));
    }

    private View.OnClickListener mOnClickListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shop_home, container, false);

        mTipLayout = v.findViewById(R.id.tip_layout);
        mTip = (View) v.findViewById(R.id.order_list);
        mTipTitle = (TextView) v.findViewById(R.id.tip_title);
        mTipText = (TextView) v.findViewById(R.id.tip_text);
        mTipTextPlus = v.findViewById(R.id.tip_text_plus);

        mTip.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Key-up events return false, so they pass on unhandled.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return handled;

                switch (keyCode) {
                    // Up and right only play an error sound, and handled stays false, so the event
                    // still goes on to default handling.
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        Util.playKeySound(mTip, Util.SOUND_ERROR_KEY);
                        break;
                    // The key is consumed and the sound plays even when no tip intent was given.
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        if (mTipIntent != null) {
                            startActivity(mTipIntent);
                        }

                        Util.playKeySound(mTip, Util.SOUND_KEYSTONE_KEY);
                        handled = true;
                        break;
                }

                return handled;
            }
        });

        mOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                String productId = null;
                
                if (v instanceof GroupItemView) {
                    GroupItemView giv = (GroupItemView) v;
                    productId = giv.getData().product_id;
                } else if ((v instanceof MyBannerView)) {
                    MyBannerView bv = (MyBannerView) v;
                    // For a banner, the product is taken from the banner's view at place 1, which
                    // must be a BannerItemView.
                    BannerItemView biv = (BannerItemView) bv.getViewOnPlace(1);
                    productId = biv.getData().product;
                }
                
                // Views of any other type leave productId null, so the click does nothing.
                if (productId != null) {
                    String uri = constructLandingUrl(productId);
                    Intent intent = new Intent();
                    intent.setAction("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY");
                    intent.putExtra("intent.shop.productid", uri);
                    intent.putExtra("intent.shop.sender", "shop_home");
                    // The sender and position extras are fixed values for this screen.
                    intent.putExtra("intent.shop.position", "1002");
                    intent.putExtra("intent.shop.originalposition", mOriginalPos);
                    intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                    startActivity(intent);
                }
            }
        };

        View vTop = v.findViewById(R.id.top_mask);

        mHomeScrollView = (ShopHomeScrollViewV2) v.findViewById(R.id.content_scrollview);
        mHomeScrollView.setTopMask(vTop);

        mHomeScrollView.requestFocus();

        // Only data stored before the view was built is applied here. A later setData call only
        // stores values and does not refresh an existing view.
        if (mData != null) {
            mHomeScrollView.init(mData, mOnClickListener);
        }

        if (mOrderCount >= 0) {
            Log.d(TAG, "onCreateView mOrderCount: " + mOrderCount);
            updateTip();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // mHomeScrollView is assigned in onCreateView, so this relies on that having run.
        mHomeScrollView.onFragmentDestroyed();
        super.onDestroyView();
    }

    public void setData(ShopHomeResponse data, String pos, boolean fromShopCart) {
        mData = data;
        mOriginalPos = pos;
        mFromShopCart = fromShopCart;
    }

    public void setOrderCount(String title, int count, Intent intent) {
        Log.d(TAG, "setOrderCount: " + count + " mTip: " + mTip);

        mTipTitleStr = title;
        mOrderCount = count;
        mTipIntent = intent;

        // Without a view or an activity, the values are only stored, and the next onCreateView
        // applies them.
        if ((mTip != null) && (getActivity() != null)) {
            // View.post runs updateTip on the UI thread's queue. The check repeats inside because
            // the activity may be gone by the time the runnable runs.
            mTip.post(new Runnable() {
                @Override
                public void run() {
                    if (mTip != null && getActivity() != null)
                        updateTip();
                }
            });
        }
    }

}
