/*
 * A vertical list of up to four winner records: the attribute constructors inflate the rows into
 * this layout, and setData fills each row's TextView with three lines of styled text. The
 * single-argument constructor inflates nothing, so setData then finds no children to fill.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOneProductPublishedList;

public class MiOneWinnerListView extends LinearLayout {

	public MiOneWinnerListView(Context context) {
		super(context);
	}
	
	public MiOneWinnerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MiOneWinnerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.mi_one_detail_winner_list, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	public void setData(MiOneProductPublishedList list){
		int len = list.recordList.size();
		int size = getResources().getDimensionPixelSize(R.dimen.text_size_32);

		// At most four records are shown, and the inflated layout must provide a TextView at each
		// child index used.
		for(int i = 0; i < Math.min(len, 4); ++i){
			TextView tv = (TextView) getChildAt(i);
			MiOneProductPublishedList.ProductPublishedListRecord record = list.recordList.get(i);
			StringBuilder sb = new StringBuilder();
			String text1 = getContext().getString(R.string.mi_one_detail_winner_item_1, record.nick_name, record.city_name);
			// The first line is cut to 15 characters and "..." is added, so a 20-character line
			// becomes 18 characters.
			if(text1.length() > 15){
				text1 = text1.substring(0, 15) + "...";
			}
			int len1 = text1.length();
			String text2 = getContext().getString(R.string.mi_one_detail_winner_item_2, record.publish_time);
			String text3 = getContext().getString(R.string.mi_one_detail_winner_item_3, record.join_num, record.serial_no);
			
			sb.append(text1).append("\r\n");
			sb.append(text2).append("\r\n");
			// The coloured join count starts two characters into the third line. Example: a
			// 10-character first line and a 12-character second line give 10+2+12+2 = 26, so the
			// span starts at 28.
			int len2 = sb.length() + 2;
			sb.append(text3);
			
			SpannableString str = new SpannableString(sb.toString());
			// The whole first line gets the larger size, and the nickname colour is capped at len1
			// so it stays inside a truncated line.
			str.setSpan(new AbsoluteSizeSpan(size), 0, len1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.mi_one_detail_winner_origin_color)), 0, Math.min(record.nick_name.length(), len1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.mi_one_detail_winner_origin_color)), len2, len2 + record.join_num.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(str);
		}
	}
}
