/*
 * A full-screen translucent dialog that shows a tip naming the won product; tapping the tip opens
 * the winner list as a new task and closes the dialog.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.WinnerListActivity;

public class MiOneWinnerDialog extends Dialog {

	private final String productName;
	
	public MiOneWinnerDialog(Context context, String productName) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.productName = productName;
		init();
	}

	private void init() {
		// The layout must contain the tip view, or the text and click setup below throw a
		// NullPointerException.
		setContentView(R.layout.mi_one_winner_dialog);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		TextView tv = (TextView) findViewById(R.id.mi_one_winner_dialog_tips);
		tv.setText(getContext().getString(R.string.mi_one_winner_dialog_tips, productName));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				in.setClass(getContext(), WinnerListActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(in);
				dismiss();
			}
		});
	}
}
