/*
 * Shows the outcome of a payment from the TITLE, DESC_KEY and IS_SUCCESS extras. A failure swaps
 * the icon and title, hides the buttons and tip, and records a statistic. On success, focusing
 * either button changes the tip text, and the buttons open the record list or the recharge page,
 * closing this one.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.widget.MyTitleView;

import java.util.HashMap;

public class MiOnePayDoneActivity extends BaseActivity implements View.OnFocusChangeListener{
    private TextView mTips;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_one_pay_done);
        
        MyTitleView titleView = (MyTitleView)findViewById(R.id.title_view);
        
        TextView title = (TextView)findViewById(R.id.pay_done_main_title);
        TextView desc = (TextView)findViewById(R.id.pay_done_second_title);
        mTips = (TextView)findViewById(R.id.pay_done_tips);

        String titleStr = getIntent().getStringExtra("TITLE");
        String descStr = getIntent().getStringExtra("DESC_KEY");
        Log.i("MiOnePayDoneActivity", "titleStr: "+titleStr+" , descStr: "+descStr);
        title.setText(titleStr);
        desc.setText(descStr);
        // An empty or missing description hides its line instead of leaving a blank gap.
        if(TextUtils.isEmpty(descStr)){
            desc.setVisibility(View.GONE);
        }
        
        ImageView icon = (ImageView)findViewById(R.id.pay_done_icon);
        
        // Defaults to true, so an intent without IS_SUCCESS shows the success layout.
        boolean success = getIntent().getBooleanExtra("IS_SUCCESS", true);
        if(!success){
            icon.setImageDrawable(getResources().getDrawable(R.drawable.loading_failure_icon));
            findViewById(R.id.mi_one_done_btn_layout).setVisibility(View.GONE);
            mTips.setVisibility(View.GONE);
            titleView.setTitle(R.string.pay_error);
            
            HashMap<String, String> map  = new HashMap<String, String>();
            map.put("title", titleStr);
            map.put("desc", descStr);
            MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_PAY_ERROR", map);
        }else{
            Button historyBtn = (Button)findViewById(R.id.mi_one_goto_history);
            Button rechargeBtn = (Button)findViewById(R.id.mi_one_goto_recharge);

            // Only on success do the two buttons get focus handling, which drives the tip text in
            // onFocusChange.
            historyBtn.setOnFocusChangeListener(this);
            rechargeBtn.setOnFocusChangeListener(this);
        }
    }
    
    public void gotoJoinHistory(View view){
        Intent in = new Intent();
        in.setClass(this, DuoBaoRecordListActivity.class);
        // CLEAR_TOP brings back an existing instance in the task and closes the activities above
        // it, instead of stacking a new copy.
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        finish();
    }
    
    public void gotoRecharge(View view){
        Intent in = new Intent();
        in.setClass(this, MiOneRechargeActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_PAY_DONE_GOTO_RECHARGE");
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            if(v.getId() == R.id.mi_one_goto_history){
                mTips.setText(R.string.mi_one_pay_done_history_tips);
            }else if(v.getId() == R.id.mi_one_goto_recharge){
                mTips.setText(R.string.mi_one_pay_done_recharge_tips);
            }
        }
    }
}
