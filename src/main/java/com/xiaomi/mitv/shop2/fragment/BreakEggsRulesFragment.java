/*
 * Shows the rules screen: a background image, a foreground image and HTML rule text that scrolls.
 * setData only stores the two URLs and the text. refreshUI applies them, and it is called only
 * from onCreateView, so setData must come first. Both buttons pass up and down keys to the rule
 * text, so it scrolls while focus stays on a button. Their clicks ask BreakEggsActivity to show
 * the coupon list or the egg animation, and each click records a statistics event.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.BreakEggsActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

public class BreakEggsRulesFragment extends Fragment {
    private static final String TAG = BreakEggsRulesFragment.class.getCanonicalName();
    private View mRoot;

    private ImageView mBgImage;
    private ImageView mFrImage;
    private TextView mRuleDes;
    private String mBgImageUrl;
    private String mFrImageUrl;
    private String mDes;
    private View mMyCouponButton;
    private View mBreakEggsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_break_eggs_rules, container, false);
        mBgImage = (ImageView) mRoot.findViewById(R.id.bg);
        mFrImage = (ImageView) mRoot.findViewById(R.id.fr);
        mRuleDes = (TextView) mRoot.findViewById(R.id.rule_des);
        // ScrollingMovementMethod lets the TextView scroll its own text, which is what the
        // forwarded D-pad keys drive.
        mRuleDes.setMovementMethod(ScrollingMovementMethod.getInstance());
        mRuleDes.setScrollbarFadingEnabled(false);
        mMyCouponButton = mRoot.findViewById(R.id.my_coupon);
        mMyCouponButton.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Up and down scroll the rules instead of moving focus; other keys return false so the
            // click still works.
            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return mRuleDes.dispatchKeyEvent(event);
            }
            return false;
            }
        });
        mMyCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            BreakEggsActivity activity = (BreakEggsActivity) BreakEggsRulesFragment.this.getActivity();
            activity.switchToBreakEggsListFrag();
                // Each click is recorded twice: through the app's STATISTIC logger with fixed
                // numeric arguments and as a named count event.
                App.getInstance().STATISTIC.logEvent(
                        1632,
                        24,
                        0,
                        null);
                MyMiStatInterface.recordCountEvent("EGGS_STAT","EGGS_COUPON_CLICK");
            }
        });
        mBreakEggsButton = mRoot.findViewById(R.id.break_eggs);
        // The break-eggs button gets the initial focus.
        mBreakEggsButton.requestFocus();
        mBreakEggsButton.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return mRuleDes.dispatchKeyEvent(event);
                }
                return false;
            }
        });
        mBreakEggsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            BreakEggsActivity activity = (BreakEggsActivity) BreakEggsRulesFragment.this.getActivity();
            activity.switchToBreakEggsAniFrag();
            App.getInstance().STATISTIC.logEvent(
                    1632,
                    25,
                    0,
                    null);
            MyMiStatInterface.recordCountEvent("EGGS_STAT","EGGS_ZA_CLICK");
            }
        });
        refreshUI();
        return mRoot;
    }

    /**
     * Does not refresh the screen, so values set after onCreateView are not shown until the view
     * is recreated.
     */
    public void setData(String bgImageUrl, String frImageUrl, String des) {
        this.mBgImageUrl = bgImageUrl;
        mFrImageUrl = frImageUrl;
        mDes = des;
    }

    private void refreshUI() {
        // If any of the three values is null, no image or text is applied, and the layout defaults
        // stay.
        if(mRoot == null || mBgImageUrl == null || mFrImageUrl == null || mDes == null) {
            return ;
        }
        // Only the foreground image gets rules_default_bg as its placeholder; the background gets
        // none.
        Util.loadImageUseGlide(mFrImageUrl, mFrImage, R.drawable.rules_default_bg);
        Util.loadImageUseGlide(mBgImageUrl, mBgImage);
        // The description is parsed as HTML, so markup in it is rendered rather than shown as
        // text.
        mRuleDes.setText(Html.fromHtml(mDes));
    }
}
