/*
 * Shows a finance product's detail page: its rate, start amount, income and redeem times, a
 * sold-out marker, and a list of notice lines parsed from the product's notice_text. setData
 * stores the product, derives the notice, the sold-out flag and the colours, and posts refreshUI
 * when a view exists. onCreateView builds the view once and refreshes it. The list keeps focus and
 * handles D-pad keys itself: up and down scroll it by a fixed dimension, and center or enter hand
 * off to FinanceDetailActivity. ParamAdapter renders the notice title followed by one row per
 * notice line.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.FinanceDetailActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.env.EnvCheck;
import com.xiaomi.mitv.shop2.model.FinanceProduct;
import com.xiaomi.mitv.shop2.util.FinanceUtil;
import com.xiaomi.mitv.shop2.util.Util;

public class FinanceDetailFragment extends Fragment {
    private static final String TAG = FinanceDetailFragment.class.getCanonicalName();
    private ViewGroup mRoot;
    private FinanceProduct mProduct;
    private FinanceProduct.Notice mNotice;
    private TextView mStartAmountView;
    private TextView mIncomeTimeView;
    private TextView mReedemView;
    private TextView mRateView;
    private TextView mPercentView;
    private View mSoldoutView;
    /**
     * True when the product's status is 0; it controls whether the sold-out image is visible.
     */
    private boolean mIsSoldout = false;
    /**
     * Default colours, used until a notice supplies valid ones and restored when parsing fails.
     */
    private int mFontColor = Color.WHITE;
    private int mBgColor = Color.rgb(0x66, 0x5a, 0x48);
    private ListView mParamList;
    private TextView mTitleView;
    private ParamAdapter mAdapter = new ParamAdapter();


    public void setData(FinanceProduct product) {
        if (product == null) {
            return;
        }
        mProduct = product;
        mNotice = FinanceProduct.parseNotice(mProduct.notice_text);
        mIsSoldout = mProduct.status == 0;
        // If either colour string fails to parse, both colours fall back to the defaults, even
        // when the font colour alone was valid.
        try {
            mFontColor = Color.parseColor(mNotice.font_color);
            mBgColor = Color.parseColor(mNotice.bg_color);
        } catch (Exception e) {
            mFontColor = Color.WHITE;
            mBgColor = Color.rgb(0x66, 0x5a, 0x48);
        }
        // refreshUI is posted to the root's queue, and the activity and root check is repeated
        // when it runs, because the fragment may detach in between.
        if (getActivity() != null && mRoot != null) {
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && mRoot != null) {
                        refreshUI();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root survives view recreation, so inflation and setup happen only on the first call,
        // while the key listener is set again on each call.
        if (mRoot == null) {
            setUpFragment(inflater, container);
        }
        refreshUI();
        // Blocking descendant focus keeps D-pad focus on the list itself, so the key listener
        // below receives the keys.
        mParamList.setDescendantFocusability(AbsListView.FOCUS_BLOCK_DESCENDANTS);
        mParamList.requestFocus();
        mParamList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Key-up events return false. Down and up presses are reported as handled, while
                // center and enter act but leave handled false.
                if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    boolean handled = false;
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // Scrolls down by finance_detail_listview_scroll_offset while the list can
                        // still move; at the bottom it only plays the key sound with argument 0
                        // instead of 1.
                        if (mParamList.canScrollVertically(1)) {
                            final int off = getResources().getDimensionPixelSize(R.dimen.finance_detail_listview_scroll_offset);
                            mParamList.smoothScrollBy(off, 0);
                            Util.playKeySound(mParamList, 1);
                        } else {
                            Util.playKeySound(mParamList, 0);
                        }
                        handled = true;
                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // Mirrors the down case with the offset negated.
                        if (mParamList.canScrollVertically(-1)) {
                            final int off = -getResources().getDimensionPixelSize(R.dimen.finance_detail_listview_scroll_offset);
                            mParamList.smoothScrollBy(off, 0);
                            Util.playKeySound(mParamList, 1);
                        } else {
                            Util.playKeySound(mParamList, 0);
                        }
                        handled = true;
                    } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        final Activity a = getActivity();
                        if (a != null) {
                            FinanceDetailActivity activity = (FinanceDetailActivity) a;
                            int currentNorlatixVer = EnvCheck.getNorlatixVersion(activity.getPackageManager());
                            // Norlatix version 12 or higher goes to the buy page. Lower versions
                            // start the Norlatix download instead.
                            if (currentNorlatixVer >= 12) {
                                activity.gotoBuyPage();
                            } else {
                                activity.downloadNorlatix(currentNorlatixVer);
                            }
                            Util.playKeySound(mParamList, 1);
                        }
                    }
                    return handled;
                }
                return false;
            }
        });
        return mRoot;
    }

    /**
     * Inflates the layout and caches its views; the rate and percent texts get the light typeface
     * only when FinanceUtil returns one.
     */
    private void setUpFragment(LayoutInflater inflater, ViewGroup container) {
        mRoot = (ViewGroup) inflater.inflate(R.layout.finance_product_param_view, container, false);
        Typeface typeface = FinanceUtil.getMiuiExLightTypeface();
        mTitleView = (TextView) mRoot.findViewById(R.id.title);
        mStartAmountView = (TextView) mRoot.findViewById(R.id.finance_detail_des_content1);
        mIncomeTimeView = (TextView) mRoot.findViewById(R.id.finance_detail_des_content2);
        mReedemView = (TextView) mRoot.findViewById(R.id.finance_detail_des_content3);
        mPercentView = (TextView) mRoot.findViewById(R.id.finance_product_rate_percent);
        mRateView = (TextView) mRoot.findViewById(R.id.finance_product_rate);
        if(typeface!=null) {
            mRateView.setTypeface(typeface);
            mPercentView.setTypeface(typeface);
        }
        mParamList = (ListView) mRoot.findViewById(R.id.param_listview);
        // With no divider and a transparent selector, the list draws no built-in highlight; the
        // separate selector view is animated further below.
        mParamList.setDividerHeight(0);
        mParamList.setSelector(new ColorDrawable(0));
        // An empty footer of param_listview_footer_height adds space after the last row and is not
        // counted in ParamAdapter.getCount.
        View footerView = new View(App.getInstance().getApplicationContext());
        int footerHeight = getResources().getDimensionPixelSize(R.dimen.param_listview_footer_height);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight);
        footerView.setLayoutParams(lp);
        mParamList.addFooterView(footerView);
        mParamList.setAdapter(mAdapter);
        mSoldoutView = mRoot.findViewById(R.id.soldout_imageview);
        // Fades the selector view from transparent to opaque over 2 s, then back, repeating
        // without end.
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setDuration(2000);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setRepeatCount(Animation.INFINITE);
        View selectView = mRoot.findViewById(R.id.selector);
        selectView.startAnimation(aa);
    }

    /**
     * Does nothing until setData has supplied a product. A start_amount of zero or less shows the
     * no-start-amount text instead of the amount.
     */
    private void refreshUI() {
        if (mProduct != null) {
            mRoot.setBackgroundColor(mBgColor);
            if (mProduct.start_amount <= 0) {
                mStartAmountView.setText(R.string.finance_no_start_amount);
            } else {
                mStartAmountView.setText(getString(R.string.finance_start_amount, mProduct.start_amount));
            }
            mReedemView.setText(mProduct.redeem_time);
            mRateView.setText(mProduct.income);
            mIncomeTimeView.setText(mProduct.income_time);
            mTitleView.setText(mProduct.name);
            mAdapter.notifyDataSetChanged();
            mSoldoutView.setVisibility(mIsSoldout ? View.VISIBLE : View.GONE);
        }
    }

    public class ParamAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            // One title row plus one row per notice line, or no rows without a notice. For
            // example, 3 lines give 4 rows, with rows 1 to 3 mapping to lines[0] to lines[2].
            return mNotice == null ? 0 : mNotice.lines.length + 1;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View v, ViewGroup container) {
            // The recycled view v is ignored, so every call inflates a new row: position 0 uses
            // the title layout and the rest use the item layout.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(App.getInstance().getApplicationContext());
            }
            LinearLayout itemView = null;
            if (pos == 0) {
                itemView = (LinearLayout) mInflater.inflate(R.layout.finance_listview_notice_title, container, false);
                TextView t = (TextView) itemView.findViewById(R.id.title);
                t.setText(mNotice.title);
                t.setTextColor(mFontColor);
                itemView.findViewById(R.id.devider).setBackgroundColor(mFontColor);
            } else {
                itemView = (LinearLayout) mInflater.inflate(R.layout.finance_listview_notice_item, container, false);
                TextView t = (TextView) itemView.findViewById(R.id.finance_listview_item_tr);
                t.setText(mNotice.lines[pos - 1].tr);
                t.setTextColor(mFontColor);
                t = (TextView) itemView.findViewById(R.id.finance_listview_item_td);
                t.setText(mNotice.lines[pos - 1].td);
                t.setTextColor(mFontColor);
            }
            return itemView;
        }

    }
}
