/*
 * Shows the coupons fetched for one uid as a numbered list, hosted by BreakEggsActivity. setData
 * must run before onCreateView, because onCreateView reads the background URL once and getData
 * sends the request with mUid. When the request completes, the callback parses the response and
 * posts the refill of mCoupons to the UI thread; CouponListAdapter then draws each coupon as a row
 * through a CouponItemHolder. Focus stays on the back button, which passes up and down keys to the
 * list. Clicking it asks the activity to switch to the rules fragment.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.BreakEggsActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Coupon;
import com.xiaomi.mitv.shop2.model.CouponList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CouponListRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BreakEggsList;

import java.util.ArrayList;

public class BreakEggsListFragment extends Fragment {
    private static final String TAG = BreakEggsListFragment.class.getCanonicalName();

    /**
     * Created with the fragment rather than in onCreateView, so a recreated view attaches the same
     * adapter, which reads mCoupons directly.
     */
    private CouponListAdapter mAdapter = new CouponListAdapter();
    private BreakEggsList mList;
    private ImageView mBgImageView;
    private String mBgImageUrl;
    private View mBackButton;
    private View mEmptyView;
    private String mUid;

    /**
     * Date pattern handed to Util.getTimeString to format each coupon's endTime in its row text.
     */
    public static String FORMAT_SHORT_CN = "yyyy年MM月dd";
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, never reassigned,
     * so the adapter always reads this same instance.
     */
    private ArrayList<Coupon> mCoupons = new ArrayList<Coupon>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_break_eggs_lists, container, false);
        mList = (BreakEggsList) root.findViewById(R.id.coupon_list);
        mList.setAdapter(mAdapter);
        // Keeps the list's scrollbar permanently visible and draws it over the content outside the
        // padding.
        mList.getAdapterView().setScrollbarFadingEnabled(false);
        mList.getAdapterView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mBgImageView = (ImageView) root.findViewById(R.id.bg_img);
        mBackButton = root.findViewById(R.id.back_button);
        mEmptyView = root.findViewById(R.id.empty_tip);
        // Focus starts on the back button; the key listener below lets the list scroll without
        // moving focus.
        mBackButton.requestFocus();
        mBackButton.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Up and down go to the list, and its return value says whether the key was
                // consumed; other keys return false so the button's default handling, such as the
                // click, still runs.
                if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return mList.dispatchKeyEvent(event);
                }
                return false;
            }
        });
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be a BreakEggsActivity.
                BreakEggsActivity activity = (BreakEggsActivity) BreakEggsListFragment.this.getActivity();
                activity.switchToBreakRulesFrag();
            }
        });
        // The URL is null when setData was not called before the view was created; the layout's
        // own background then stays.
        if(mBgImageUrl != null) {
            Util.loadImageUseGlide(mBgImageUrl, mBgImageView);
        }

        // A fresh request is sent every time the view is created, so returning from the rules
        // screen reloads the list.
        getData();
        return root;
    }

    private void getData() {
        CouponListRequest req = new CouponListRequest("unused", mUid, getActivity());
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onAbort() {

            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Failed responses are dropped without touching the list or the empty tip, so the
                // previous contents remain.
                if (!Util.checkResponse(response)) {
                    return;
                }
                Log.d(TAG, "CouponListRequest response: " + response.getResponse());
                final CouponList list = CouponList.parseall(response.getResponse());
                Log.d(TAG, "list: " + list.coupons.size());

                // Skips the update once the fragment is detached; the next view fetches again.
                // mCoupons is replaced on the UI thread, where the adapter reads it.
                if (getActivity() != null && mEmptyView != null) {
                    mEmptyView.post(new Runnable() {
                        @Override
                        public void run() {
                            mCoupons.clear();
                            mCoupons.addAll(list.coupons);
                            mAdapter.notifyDataSetChanged();

                            // The empty tip appears only after a successful response that holds
                            // zero coupons.
                            if(mCoupons.size() == 0) {
                                mEmptyView.setVisibility(View.VISIBLE);
                            } else {
                                mEmptyView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        req.send();
    }

    /**
     * Only stores values, which onCreateView and getData read, so a call after the view exists
     * changes nothing until the view is recreated.
     */
    public void setData(String bgImageUrl, String uid) {
        this.mBgImageUrl = bgImageUrl;
        mUid = uid;
    }

    public class CouponListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCoupons.size();
        }

        @Override
        public Object getItem(int pos) {
            // Out-of-range positions return null, and getView then returns null for them.
            if(pos >=0 && pos < mCoupons.size()) {
                return mCoupons.get(pos);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the id, so ids are not stable across reloads.
            return pos;
        }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            Object data = getItem(pos);
            if(data == null) {
                return null;
            } else {
                CouponItemHolder holder;
                // A recycled row keeps its holder in its tag; a tag of another type leaves holder
                // null.
                if(convert != null) {
                    if(convert.getTag() instanceof CouponItemHolder) {
                        holder = (CouponItemHolder)convert.getTag();
                    } else {
                        holder = null;
                    }
                } else {
                    // Inflated without a parent, so the XML root's layout params are lost; the
                    // params set after this block replace them with full width and wrapped height.
                    convert = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_item_view, null);
                    holder = new CouponItemHolder();
                    holder.mNumber = (TextView)convert.findViewById(R.id.number);
                    holder.mDes = (TextView)convert.findViewById(R.id.des);
                    convert.setTag(holder);
                }
                if(holder != null) {
                    Coupon couponData = (Coupon)data;
                    // Numbers are 1-based and capped at nine: positions 0 to 8 show 1 to 9, while
                    // position 9 gives 10 > 9 and shows 9 with a superscript plus.
                    if (pos + 1 > 9) {
                        holder.mNumber.setText(Html.fromHtml("9<sup><small>+</small></sup>"));
                    } else {
                        holder.mNumber.setText(String.valueOf(pos + 1));
                    }
                    // Fills the coupon_item_des string with the title, usable range and end time
                    // formatted with FORMAT_SHORT_CN.
                    holder.mDes.setText(getString(R.string.coupon_item_des, couponData.title, couponData.usableRange, Util.getTimeString(couponData.endTime, FORMAT_SHORT_CN)));
                } else {
                    holder.mNumber.setText(null);
                    holder.mDes.setText(null);
                }
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                convert.setLayoutParams(params);
            }
            return convert;
        }
    }

    /**
     * Caches a row's two TextViews in its tag so findViewById runs once per inflated row.
     */
    public class CouponItemHolder {
        public TextView mNumber;
        public TextView mDes;
    }
}
