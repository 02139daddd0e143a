/*
 * A title bar with an optional hours:minutes:seconds countdown to an expiry time given in seconds
 * since the epoch. setUp stores the title and expiry and draws the countdown once. updateTime
 * schedules nothing itself, so callers must call it again, and can use needUpdate to tell whether
 * the countdown is still on screen. onFinishInflate must have bound the child views before setUp
 * is called.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

/**
 * 标题View，支持倒计时功能
 */
public class GroupTitleViewExt extends FrameLayout {

    private final static String TAG = GroupTitleViewExt.class.getCanonicalName();
    private TextView mTitle;
    /**
     * Expiry in seconds since the epoch, compared with currentTimeMillis divided by 1000.
     */
    private long mExpire;
    private TextView mValue1;
    private TextView mValue2;
    private TextView mValue3;
    private TextView mValue4;
    private TextView mValue5;
    private TextView mValue6;
    private View mCountDownBackGrounds;
    private View mCountDownBackTexts;
    private View mBackGround1;
    private View mBackGround2;
    private View mBackGround3;
    private View mBackGround4;
    private View mBackGround5;
    private View mBackGround6;
    private String mTitleData;
    private TextView mTitleExt;

    public GroupTitleViewExt(Context context, AttributeSet aAttrs) {
        super(context, aAttrs);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.title_text_view);
        mValue1 = (TextView) findViewById(R.id.value_1);
        mValue2 = (TextView) findViewById(R.id.value_2);
        mValue3 = (TextView) findViewById(R.id.value_3);
        mValue4 = (TextView) findViewById(R.id.value_4);
        mValue5 = (TextView) findViewById(R.id.value_5);
        mValue6 = (TextView) findViewById(R.id.value_6);
        mCountDownBackGrounds = findViewById(R.id.count_down_backgrounds);
        mCountDownBackTexts = findViewById(R.id.count_down_texts);

        mTitleExt = (TextView) findViewById(R.id.title_ext);
        mBackGround1 = findViewById(R.id.background_1);
        mBackGround2 = findViewById(R.id.background_2);
        mBackGround3 = findViewById(R.id.background_3);
        mBackGround4 = findViewById(R.id.background_4);
        mBackGround5 = findViewById(R.id.background_5);
        mBackGround6 = findViewById(R.id.background_6);
    }

    public void setUp(String aTitle, long aExpire) {
        // A null title leaves the previous title and expiry untouched.
        if (aTitle == null)
            return;
        mTitleData = aTitle;
        mExpire = aExpire;
        mTitle.setText(mTitleData);
        updateTime();
    }

    public void updateTime() {
        long now = System.currentTimeMillis() / 1000L;
        Log.d(TAG, "updateTime currentTime: " + now + " mExpire: " + mExpire);
        long delta = mExpire - now;
        // A delta of -1 to -4 seconds is shown as 00:00:00; -5 or less hides the countdown.
        if (delta > -5 && delta < 0) {
            //过期不足5秒时按0处理
            delta = 0;
        }
        // The countdown shows only when less than one day is left. Expired or further-off times
        // hide it along with its labels.
        if (delta >= 0 && delta < 86400) {
            mCountDownBackGrounds.setVisibility(View.VISIBLE);
            mCountDownBackTexts.setVisibility(View.VISIBLE);
            mTitleExt.setVisibility(View.VISIBLE);

            // For example, a delta of 3725 gives hour 1, min 2 and sec 5, shown as the digit pairs
            // 0 1, 0 2 and 0 5. hour stays below 24 in this branch, so two digits are enough.
            int hour = (int) (delta / 3600);
            int min = (int) ((delta - 3600 * hour) / 60);
            int sec = (int) (delta % 60);


            // As each leading unit reaches zero, the backgrounds of its two digits are set to
            // count_down_background.
            if (hour == 0) {
                mBackGround1.setBackgroundResource(R.drawable.count_down_background);
                mBackGround2.setBackgroundResource(R.drawable.count_down_background);
            }
            if (hour == 0 && min == 0) {
                mBackGround3.setBackgroundResource(R.drawable.count_down_background);
                mBackGround4.setBackgroundResource(R.drawable.count_down_background);
            }
            if (hour == 0 && min == 0 && sec == 0) {
                mBackGround5.setBackgroundResource(R.drawable.count_down_background);
                mBackGround6.setBackgroundResource(R.drawable.count_down_background);
            }
            mValue1.setText(String.valueOf(hour / 10));
            mValue2.setText(String.valueOf(hour % 10));
            mValue3.setText(String.valueOf(min / 10));
            mValue4.setText(String.valueOf(min % 10));
            mValue5.setText(String.valueOf(sec / 10));
            mValue6.setText(String.valueOf(sec % 10));
        } else {
            mCountDownBackGrounds.setVisibility(View.INVISIBLE);
            mCountDownBackTexts.setVisibility(View.INVISIBLE);
            mTitleExt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reflects the visibility that updateTime last set; before any update it reflects the layout's
     * initial state.
     */
    public boolean needUpdate() {
        return mCountDownBackGrounds.getVisibility() == View.VISIBLE;
    }
}
