/*
 * Tab header showing a suite's title and description in three text states set by callers.
 * focusText paints both lines in the focus color at full opacity. selectText uses the select color
 * and marks the tab selected. unSelectText dims both lines to half opacity and clears the selected
 * flag, keeping whichever text color was last applied.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.PhoneSuite;

public class SuiteTab extends FrameLayout {

	private TextView mSuiteTitle;
	private TextView mSuiteDes;
	private int mFocusColor;
	private int mSelectColor;

	public SuiteTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mSuiteTitle = (TextView) findViewById(R.id.suite_title);
		mSuiteDes = (TextView) findViewById(R.id.suite_des);

		// The colors are parsed once here, so the state methods only apply stored ints.
		mFocusColor = Color.parseColor("#ffffff");
		mSelectColor = Color.parseColor("#9adcfe");
	}

	/**
	 * data must not be null, and onFinishInflate must already have run, or the TextView fields are
	 * still null.
	 */
	public void setUp(PhoneSuite data) {
		mSuiteTitle.setText(data.title);
		mSuiteDes.setText(data.description);
	}

	public void focusText() {
		mSuiteTitle.setTextColor(mFocusColor);
		mSuiteDes.setTextColor(mFocusColor);
		mSuiteTitle.setAlpha(1f);
		mSuiteDes.setAlpha(1f);
	}

	public void unSelectText() {
		mSuiteTitle.setAlpha(0.5f);
		mSuiteDes.setAlpha(0.5f);

		setSelected(false);
	}

	public void selectText() {
		mSuiteTitle.setTextColor(mSelectColor);
		mSuiteDes.setTextColor(mSelectColor);

		mSuiteTitle.setAlpha(1f);
		mSuiteDes.setAlpha(1f);
		setSelected(true);
	}

}
