/*
 * Builds a menu screen of focusable tiles plus a clock and date. setData stores the product array
 * and click listener, and refreshUI binds them: the first MENU_COUNT children of the menu root get
 * a poster image or a name from the matching product, and the remaining children are tool tiles
 * with fixed labels. refreshUI is called from both onCreateView and setData and does nothing until
 * both the data and the view exist, so the two may come in either order. A Timer started in
 * onResume and cancelled in onPause refreshes the clock once a minute through a Handler.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MenuFrag extends Fragment {

    private final String TAG = MenuFrag.class.getCanonicalName();
    /**
     * Number of product tiles; refreshUI needs at least this many products, and it expects the
     * menu root to have at least this many children.
     */
    public static final int MENU_COUNT = 10;

    private RelativeLayout mMenuRoot;
    private ProductInfo[] mMenuResponse;
    private View.OnClickListener mOnClickListener;

    /**
     * Delay before the first clock tick and period between ticks, in ms: the first update comes
     * after 1 s, then one every 60 s.
     */
    private static final long TIMER_START = 1000;
    private static final long TIMER_INTER = 60000;

    private TextView mClockText;
    private TextView mDateText;
    private String mClockFmt;
    private String mDateFmt;
    /**
     * Day-of-week names indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is used for
     * Calendar.SUNDAY.
     */
    private CharSequence[] mDateTextArr;

    /**
     * Each tile is a FrameLayout whose second child is an overlay: gaining focus shows the overlay
     * and scales the tile to 110% over 100 ms, and losing focus hides it and scales the tile back
     * to 100%.
     */
    private View.OnFocusChangeListener mOnFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                FrameLayout parent = (FrameLayout)v;
                parent.getChildAt(1).setAlpha(1);
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100);

                // bringToFront moves the tile to the end of its parent's child list so it draws
                // above its neighbours while enlarged, and requestLayout on the parent applies the
                // new order. Because the order changes, later getChildAt(i) lookups in refreshUI
                // can return different tiles than before.
                v.bringToFront();
                ((View)v.getParent()).requestLayout();
            } else {
                FrameLayout parent = (FrameLayout)v;
                parent.getChildAt(1).setAlpha(0);

                v.animate().scaleX(1f).scaleY(1f).setDuration(100);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_menu, container, false);
        mMenuRoot = (RelativeLayout) ret.findViewById(R.id.menu_root);
        mClockText = (TextView) ret.findViewById(R.id.clock_text);
        mDateText = (TextView) ret.findViewById(R.id.date_text);
        mDateTextArr = getResources().getTextArray(R.array.day_of_week_str_arr);
        mClockFmt = getString(R.string.clock_fmt);
        mDateFmt = getString(R.string.date_fmt);

        refreshUI();
        return ret;
    }

    /**
     * A null array is ignored, and any earlier data and listener are kept.
     */
    public void setData(ProductInfo[] response, View.OnClickListener onClickListener) {
        if (response == null) {
            return;
        }

        mMenuResponse = response;
        mOnClickListener = onClickListener;

        refreshUI();
    }

    private void refreshUI() {
        // Fewer than MENU_COUNT products, or no view yet, leaves the tiles untouched.
        if (mMenuResponse != null && mMenuResponse.length >= MENU_COUNT && mMenuRoot != null) {
            for (int i = 0; i < MENU_COUNT; i++) {
                View child = mMenuRoot.getChildAt(i);
                child.setOnFocusChangeListener(mOnFocusListener);
                if (mOnClickListener != null) {
                    child.setOnClickListener(mOnClickListener);
                }

                // Each child is cast to FrameLayout; its first child decides whether the product's
                // poster or its name is shown.
                FrameLayout childLayout = (FrameLayout) mMenuRoot.getChildAt(i);
                View contentView = childLayout.getChildAt(0);
                if (contentView instanceof ImageView) {
                    ImageView imageView = (ImageView)contentView;
                    Util.loadImageUseGlide(mMenuResponse[i].poster, imageView);
                } else if (contentView instanceof TextView) {
                    TextView textView = (TextView)contentView;
                    textView.setText(mMenuResponse[i].name);
                }

                // The product is stored as the tile's tag, where a click listener receiving the
                // tile can read it.
                childLayout.setTag(mMenuResponse[i]);
            }

            // Children after the product tiles are tool tiles; the label is chosen by tile id, and
            // any other id keeps the layout's own text.
            for (int i = MENU_COUNT; i < mMenuRoot.getChildCount(); i++) {
                View child = mMenuRoot.getChildAt(i);
                child.setOnFocusChangeListener(mOnFocusListener);
                if (mOnClickListener != null) {
                    child.setOnClickListener(mOnClickListener);
                }

                FrameLayout childLayout = (FrameLayout) mMenuRoot.getChildAt(i);
                View contentView = childLayout.getChildAt(0);
                if (contentView instanceof TextView) {
                    TextView textView = (TextView)contentView;
                    if (childLayout.getId() == R.id.tool_item_1) {
                        textView.setText(R.string.search_text);
                    } else if (childLayout.getId() == R.id.tool_item_2) {
                        textView.setText(R.string.my_orders);
                    } else if (childLayout.getId() == R.id.tool_item_3) {
                        textView.setText(R.string.user_center_tip_text);
                    } else if (childLayout.getId() == R.id.tool_item_4) {
                        textView.setText(R.string.welfare_tip_text);
                    }

                }
            }

            updateTimer();
            // Focus moves to the first child each time refreshUI binds data.
            mMenuRoot.getChildAt(0).requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the update is posted to the
                // Handler, which is bound to the looper of the thread that created the fragment;
                // postAtFrontOfQueue puts it ahead of other pending messages.
                mRefreshHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        updateTimer();
                    }
                });
            }
        };

        // At most one timer runs at a time; onPause cancels it and clears the field so the next
        // onResume schedules a new one.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(timerTask, TIMER_START, TIMER_INTER);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private Timer mTimer = null;
    private Handler mRefreshHandler = new Handler();

    private void updateTimer() {
        if (mClockText != null) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int dayofWeek = c.get(Calendar.DAY_OF_WEEK);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            String hourStr = String.valueOf(hour);
            // Pads to two digits, e.g. 9:05 gives "09" and "05".
            if (hour < 10) {
                hourStr = "0" + hourStr;
            }
            int minute = c.get(Calendar.MINUTE);
            String minuteStr = String.valueOf(minute);
            if (minute < 10) {
                minuteStr = "0" + minuteStr;
            }

            mClockText.setText(String.format(mClockFmt, hourStr, minuteStr));
            // DAY_OF_WEEK runs from 1 to 7, so the index is 0 to 6, e.g. Saturday (7) reads index
            // 6.
            if (dayofWeek > 7) {
                dayofWeek -= 7;
            }

            mDateText.setText(String.format(mDateFmt, year, month, day, mDateTextArr[dayofWeek - 1]));
        }
    }

}
