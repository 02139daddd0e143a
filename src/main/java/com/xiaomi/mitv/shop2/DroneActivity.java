/*
 * Collects a name, a phone number and an ID number, then returns them to the caller. doNext checks
 * the fields in order and marks the first bad one. When all pass, it shows a DroneProtocolDialog
 * with this activity as its click listener, so onClick packs the values into a RESULT_OK intent
 * and finishes. showProtocol opens DroneProtocolActivity with one of two protocol ids, chosen by
 * the view that was clicked.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.widget.DroneProtocolDialog;
import com.xiaomi.mitv.shop2.widget.MyEditText;

public class DroneActivity extends Activity implements View.OnFocusChangeListener, View.OnClickListener {
    private MyEditText mName;
    private MyEditText mTel;
    private MyEditText mId;

    private View mRoot;

    private String mPid;

    private DroneProtocolDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drone_activity);

        mPid = getIntent().getStringExtra("PID");
        mRoot = findViewById(R.id.content);
        mName = (MyEditText) findViewById(R.id.et_name);
        mTel = (MyEditText) findViewById(R.id.et_tel);
        mId = (MyEditText) findViewById(R.id.et_id);

        // 设置焦点变化监听，焦点变化时对输入框进行滚动,显示出整个输入框
        mName.setOnFocusChangeListener(this);
        mTel.setOnFocusChangeListener(this);
        mId.setOnFocusChangeListener(this);

        // The IME done key on the last field hides the keyboard and runs the same validation as
        // the next button. Returning true consumes every editor action, not only done.
        mId.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // 隐藏输入法
                    InputMethodManager ime = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    ime.hideSoftInputFromWindow(mId.getWindowToken(), 0);
                    doNext(null);
                }
                return true;
            }
        });
    }

    public void doNext(View view) {
        // Validation stops at the first failure, so only one field shows an error at a time; the
        // phone must be exactly 11 characters and the ID exactly 18.
        if (mName.isEmpty()) {
            mName.showError();
            return;
        }

        if (mTel.isEmpty()) {
            mTel.showError();
            return;
        } else if (mTel.getText().length() != 11) {
            mTel.showError();
            return;
        }

        if (mId.isEmpty()) {
            mId.showError();
            return;
        } else if (mId.getText().length() != 18) {
            mId.showError();
            return;
        }

        // 请先阅读条例
        mDialog = new DroneProtocolDialog(this, this);
        mDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus scrolls the root by +scrollBy and losing it scrolls back by the same
        // amount, so a move from one field to another nets zero.
        int scrollBy = getResources().getDimensionPixelSize(R.dimen.add_address_scrollby);

        if (hasFocus) {
            mRoot.scrollBy(0, scrollBy);
        } else {
            mRoot.scrollBy(0, -scrollBy);
        }
    }

    @Override
    public void onClick(View v) {
        // The null check lets onClick run even when no dialog was created.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        Intent in = new Intent();
        // Values are trimmed here, while doNext's length checks ran on the untrimmed text.
        in.putExtra("INSURANCE_NAME", mName.getText().toString().trim());
        in.putExtra("TEL_KEY", mTel.getText().toString().trim());
        in.putExtra("INSURANCE_ID", mId.getText().toString().trim());
        setResult(RESULT_OK, in);
        finish();
    }

    public void showProtocol(View v) {
        Intent in = new Intent();
        in.setClass(this, DroneProtocolActivity.class);
        in.putExtra("PID", mPid);

        // A view that is neither drone_safe nor drone_protocol still opens the activity, only
        // without PROTOCOL_ID_KEY.
        if (v.getId() == R.id.drone_safe) {
            in.putExtra("PROTOCOL_ID_KEY", "106");
        } else if (v.getId() == R.id.drone_protocol) {
            in.putExtra("PROTOCOL_ID_KEY", "107");
        }

        startActivity(in);
    }
}
