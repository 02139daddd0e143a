/*
 * Lists the user's purchase records, one row per record, with image, name, period, join count,
 * winner or status text, and two buttons. setData must run before onCreateView. The adapter is the
 * click, focus and key listener for every row. Left and right d-pad presses flip one shared flag
 * between the rebuy and detail buttons, focus changes highlight the chosen button, and a click
 * opens the product page or the record-detail page for the grid's selected row.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.MiOneProductDetailActivity;
import com.xiaomi.mitv.shop2.MiOneRecordDetailActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOneRecord;
import com.xiaomi.mitv.shop2.model.MiOneRecordList;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

public class MiOneRecordListFragment extends Fragment {
	private MiOneRecordList mList;
	private VerticalGridView mListView;
	private MiOneRecordListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mi_one_list_layout, container, false);

		MyTitleView titleView = (MyTitleView) v.findViewById(R.id.title_view);
		titleView.setTitle(getString(R.string.mi_one_join_history));

		mListView = (VerticalGridView) v.findViewById(R.id.list_view);
		initAdapter(mList);
		mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
		int margin = getResources().getDimensionPixelSize(
				R.dimen.mi_one_list_margin);
		mListView.setVerticalMargin(margin);
		mListView.requestFocus();
		mListView.setSelectedPosition(0);
		return v;
	}

	public void setData(MiOneRecordList list) {
		mList = list;
	}

	private void initAdapter(MiOneRecordList list) {
		mAdapter = new MiOneRecordListAdapter(list);
		mListView.setAdapter(mAdapter);
	}

	class MiOneRecordListAdapter extends RecyclerView.Adapter implements
			View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
		private MiOneRecordList mList;

		// left focus is rebuy
		private boolean mLeftFocus = true;

		public MiOneRecordListAdapter(MiOneRecordList list) {
			mList = list;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
				int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.mi_one_record_list, viewGroup, false);

			// The listeners sit on the row itself; the two buttons are only highlighted, never
			// focused.
			view.setOnClickListener(this);
			view.setOnFocusChangeListener(this);
			view.setOnKeyListener(this);
			return new MyViewHolder(view);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// Cancels a pending image load so a reused icon does not receive an image meant for
			// its previous row.
			super.onViewRecycled(holder);
			MyViewHolder vh = (MyViewHolder) holder;
			Util.cancelImageRequest(vh.mIcon);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
				final int i) {
			if (viewHolder instanceof MyViewHolder) {
				MyViewHolder vh = (MyViewHolder) viewHolder;

				MiOneRecord item = mList.recordList.get(i);
				Util.loadImage(item.img, vh.mIcon);

				vh.mName.setText(item.name);
				vh.mPeriodId.setText(getString(R.string.mi_one_period_id,
						item.period_id));
				vh.mNum.setText(Html.fromHtml(getString(
						R.string.mi_one_publish_join_num, item.join_times)));
				// Text color is only set for statuses 2 and 1; status 3 uses the layout's color
				// with formatted winner text.
				if (item.status == 3) {
					vh.mWinner.setText(Html.fromHtml(getString(
							R.string.record_list_winner, item.nick_name,
							item.winner_join_times)));
				} else if (item.status == 2) {
					vh.mWinner.setText(getString(R.string.wait_to_publish));
					vh.mWinner.setTextColor(getResources().getColor(
							R.color.orange_text_color));
				} else if (item.status == 1) {
					vh.mWinner.setText(getString(R.string.in_progress));
					vh.mWinner.setTextColor(getResources().getColor(
							R.color.orange_text_color));
				}

				if (item.isWin) {
					vh.mWinnerLogo.setVisibility(View.VISIBLE);
				} else {
					vh.mWinnerLogo.setVisibility(View.INVISIBLE);
				}

				// A non-empty mid changes the rebuy button label; otherwise the layout's default
				// text stays.
				if (!TextUtils.isEmpty(mList.mid)) {
					vh.mRebuyBtn.setText(R.string.mi_one_share_record_buy);
				}
			}
		}

		@Override
		public int getItemCount() {
			return mList.recordList.size();
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public void onClick(View v) {
			// Uses the grid's selected position, not the clicked view's position, so this relies
			// on the focused row also being the selected one.
			int position = mListView.getSelectedPosition();
			MiOneRecord info = mList.recordList.get(position);
			// The left side opens the product page with PID and records a rebuy stat event. The
			// right side passes the period, status, counts and mid to the record-detail page.
			if (mLeftFocus) {
				Intent in = new Intent();
				in.setClass(getActivity(), MiOneProductDetailActivity.class);
				in.putExtra("PID", info.product_id);
				startActivity(in);
				MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_REBUY");
			} else {
				Intent in = new Intent();
				in.setClass(getActivity(), MiOneRecordDetailActivity.class);
				in.putExtra("PERIOD_ID", info.period_id);
				in.putExtra("PID", info.product_id);
				in.putExtra("STATUS_KEY", info.status);
				in.putExtra("CUR_JOIN_TIMES", info.cur_join_times);
				in.putExtra("TOTAL_TIMES", info.total_times);
				in.putExtra("UID", mList.mid);
				startActivity(in);
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// getChildViewHolder works here because v is the row root attached directly to the
			// grid.
			MyViewHolder vh = (MyViewHolder) mListView.getChildViewHolder(v);
			if (hasFocus) {
				if (mLeftFocus) {
					vh.mRebuyBtn
							.setBackgroundResource(R.drawable.mi_one_winner_btn_focus);
				} else {
					vh.mDetailBtn
							.setBackgroundResource(R.drawable.mi_one_winner_btn_focus);
				}
			} else {
				// On focus loss both buttons are reset, so only the focused row shows a highlight.
				vh.mRebuyBtn
						.setBackgroundResource(R.drawable.mi_one_winner_btn_normal);
				vh.mDetailBtn
						.setBackgroundResource(R.drawable.mi_one_winner_btn_normal);
			}
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down is handled. A left or right press that switches sides returns true, so
			// the grid does not also move focus. A press toward the side already chosen returns
			// false and falls through to the grid.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (!mLeftFocus) {
						mLeftFocus = true;
						MyViewHolder vh = (MyViewHolder) mListView
								.getChildViewHolder(v);
						vh.mRebuyBtn
								.setBackgroundResource(R.drawable.mi_one_winner_btn_focus);
						vh.mDetailBtn
								.setBackgroundResource(R.drawable.mi_one_winner_btn_normal);
						Util.playKeySound(v, Util.SOUND_KEYSTONE_KEY);
						return true;
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					if (mLeftFocus) {
						mLeftFocus = false;
						MyViewHolder vh = (MyViewHolder) mListView
								.getChildViewHolder(v);
						vh.mRebuyBtn
								.setBackgroundResource(R.drawable.mi_one_winner_btn_normal);
						vh.mDetailBtn
								.setBackgroundResource(R.drawable.mi_one_winner_btn_focus);
						Util.playKeySound(v, Util.SOUND_KEYSTONE_KEY);
						return true;
					}
				}
			}
			return false;
		}
	}

	public static class MyViewHolder extends RecyclerView.ViewHolder {
		public ImageView mIcon;
		public TextView mName;
		public TextView mPeriodId;
		public TextView mNum;
		public TextView mWinner;
		public ImageView mWinnerLogo;

		public TextView mRebuyBtn;
		public TextView mDetailBtn;

		public MyViewHolder(View itemView) {
			super(itemView);
			mIcon = (ImageView) itemView.findViewById(R.id.mi_one_product_icon);
			mName = (TextView) itemView.findViewById(R.id.tv_product_name);
			mPeriodId = (TextView) itemView.findViewById(R.id.tv_period_id);
			mNum = (TextView) itemView.findViewById(R.id.tv_join_num);
			mWinner = (TextView) itemView.findViewById(R.id.tv_winner);
			mWinnerLogo = (ImageView) itemView
					.findViewById(R.id.mi_one_winner_logo);

			mRebuyBtn = (TextView) itemView
					.findViewById(R.id.mi_one_record_item_rebuy_btn);
			mDetailBtn = (TextView) itemView
					.findViewById(R.id.mi_one_record_item_detail_btn);
		}

	}
}
