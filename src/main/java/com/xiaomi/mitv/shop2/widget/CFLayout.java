/*
 * Fills a crowdfunding summary panel from ProductDetail.CrowdFunding data. The panel's child
 * TextViews and progress bar are found by id after inflation. Status, delivery summary, sold and
 * target counts, amount raised and percentage are formatted from string resources. The same
 * progress value also drives the CFProgressView bar.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductDetail;

public class CFLayout extends RelativeLayout {
    private boolean mInit = false;
    private TextView mStatus;
    private TextView mDeliver;
    private TextView mCurrentCount;
    private TextView mTargetCount;
    private TextView mCurrentAmount;
    private TextView mLayoutProgress;
    private CFProgressView mProgressView;

    public CFLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public CFLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CFLayout(Context context) {
        super(context);
    }
    
    /**
     * Looks up the children by id; setup relies on these fields, so the layout must be inflated
     * from XML containing all these ids.
     */
    @Override
    protected void onFinishInflate() {
        mStatus = (TextView) findViewById(R.id.cf_layout_status);
        mDeliver = (TextView) findViewById(R.id.cf_layout_deliver);
        mCurrentCount = (TextView) findViewById(R.id.cf_layout_current_count);
        mTargetCount = (TextView) findViewById(R.id.cf_layout_target_count);
        mCurrentAmount = (TextView) findViewById(R.id.cf_layout_current_amount);
        mLayoutProgress = (TextView) findViewById(R.id.cf_layout_current_progress);
        mProgressView = (CFProgressView) findViewById(R.id.cf_layout_progress_view);
    }
    
    /**
     * Runs only once per instance: mInit makes later calls no-ops, even with different data.
     */
    public void setup(ProductDetail.CrowdFunding data) {
        if(!mInit) {
            mInit = true;
            // current status
            int in_progress = data.inProgress() ? R.string.cf_in_progress : R.string.cf_done;
            mStatus.setText(in_progress);
            String deliver = getResources().getString(R.string.cf_deliver, data.summary);
            mDeliver.setText(deliver);
            String currentCount = getResources().getString(R.string.cf_count, data.saled_count);
            mCurrentCount.setText(currentCount);
            String targetCount = getResources().getString(R.string.cf_target_count, data.target_count);
            mTargetCount.setText(targetCount);
            // The amount raised is turned into a string before being put into the money format.
            String currentAmount = getResources().getString(R.string.money_str, String.valueOf(data.saled_fee));
            mCurrentAmount.setText(currentAmount);
            String progress = getResources().getString(R.string.cf_progress, data.progress);
            mLayoutProgress.setText(progress);
            // set progress
            mProgressView.setProgress(data.progress);
            // setProgress only stores the value, so a layout pass is requested here to get the bar
            // redrawn.
            mProgressView.requestLayout();
        }
    }
}
