/*
 * Shows a vertically scrolling, focusable list of share records, each with a day and month, a
 * nickname, a period label, comment text and up to nine photos. The caller hands the data in
 * through setData before the view is created. onCreateView then builds the adapter from that
 * object, and the adapter reads all its rows from it. Photos are loaded with Picasso and scaled by
 * MyTransformation so their shorter side matches a fixed dimension. Pending loads are cancelled
 * when a row is recycled.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOneShareList;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

public class MiOneShareListFragment extends Fragment {

    private static final String TAG = "MiOneShareList";
    private VerticalGridView mListView;
    private MiOneWinnerListAdapter mAdapter;
    private MiOneShareList mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mi_one_list_layout, container, false);
        MyTitleView titleView = (MyTitleView) v.findViewById(R.id.title_view);
        titleView.setTitle(getString(R.string.mi_one_share));

        mListView = (VerticalGridView) v.findViewById(R.id.list_view);
        // mList must already be set through setData, because the adapter's getItemCount reads its
        // records as soon as the list lays out.
        initAdapter(mList);

        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        int dp = getResources().getDimensionPixelSize(R.dimen.mi_one_list_margin);
        mListView.setVerticalMargin(dp);

        // Focus and the first-row selection are set after the adapter is attached, so the first
        // record is selected when the screen opens.
        mListView.requestFocus();
        mListView.setSelectedPosition(0);
        return v;
    }

    /**
     * Only stores the data for the next onCreateView; calling it after the view exists leaves the
     * adapter already built unchanged.
     */
    public void setData(MiOneShareList data) {
        mList = data;
    }

    private void initAdapter(MiOneShareList list) {
        mAdapter = new MiOneWinnerListAdapter(list);
        mListView.setAdapter(mAdapter);
    }

    class MiOneWinnerListAdapter extends RecyclerView.Adapter {

        private MiOneShareList mList;
        /**
         * One transformation instance is shared by all rows, so every photo is scaled against the
         * same target size, read once in its constructor.
         */
        private Transformation transformation = new MyTransformation();

        public MiOneWinnerListAdapter(MiOneShareList list) {
            mList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                int position) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.mi_one_share_list, viewGroup, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // Only visible slots can have had a Picasso load started in onBindViewHolder, so
            // hidden slots are skipped.
            if (holder instanceof MyViewHolder) {
                MyViewHolder h = (MyViewHolder) holder;
                for (ImageView img : h.images) {
                    if (img.getVisibility() == View.VISIBLE) {
                        Util.cancelImageRequest(img);
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MyViewHolder) {
                MyViewHolder h = (MyViewHolder) holder;
                MiOneShareList.MiOneShareListRecord record = mList.records.get(position);
                h.mDay.setText(record.day);
                h.mMonth.setText(record.month);
                h.mName.setText(record.nick_name);
                h.mPeriodId.setText(getString(R.string.mi_one_period_id, record.period_id));

                h.mComments.setText(record.comment);

                // Each of the nine slots is compared with the record's image count: with 3 images,
                // slots 0–2 are shown and loaded and slots 3–8 are hidden; with 12 images, only
                // the first nine are shown.
                int len = h.images.length;
                for (int i = 0; i < len; i++) {
                    ImageView img = h.images[i];
                    if (i <= record.images.size() - 1) {
                        img.setVisibility(View.VISIBLE);
                        // Loads go through the application context, so requests are not bound to
                        // this fragment's activity.
                        Picasso.with(App.getInstance().getApplicationContext())
                                .load(record.images.get(i))
                                .transform(transformation)
                                .into(img);
                    } else {
                        img.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return mList.records.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes each row its own view type, so a holder is only reused
            // for the same position.
            return position;
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView mDay;
        public TextView mMonth;
        public TextView mName;
        public TextView mPeriodId;
        public TextView mComments;
        /**
         * Nine slots, filled in the constructor from the nine image views of the row layout;
         * onBindViewHolder never shows more photos than this.
         */
        public ImageView[] images = new ImageView[9];

        public MyViewHolder(View v) {
            super(v);
            mDay = (TextView) v.findViewById(R.id.mi_one_share_item_date_day);
            mMonth = (TextView) v.findViewById(R.id.mi_one_share_item_date_month);
            mName = (TextView) v.findViewById(R.id.tv_user_name);
            mPeriodId = (TextView) v.findViewById(R.id.tv_period_id);
            mComments = (TextView) v.findViewById(R.id.tv_comments);

            images[0] = (ImageView) v.findViewById(R.id.mi_one_share_iv_1);
            images[1] = (ImageView) v.findViewById(R.id.mi_one_share_iv_2);
            images[2] = (ImageView) v.findViewById(R.id.mi_one_share_iv_3);
            images[3] = (ImageView) v.findViewById(R.id.mi_one_share_iv_4);
            images[4] = (ImageView) v.findViewById(R.id.mi_one_share_iv_5);
            images[5] = (ImageView) v.findViewById(R.id.mi_one_share_iv_6);
            images[6] = (ImageView) v.findViewById(R.id.mi_one_share_iv_7);
            images[7] = (ImageView) v.findViewById(R.id.mi_one_share_iv_8);
            images[8] = (ImageView) v.findViewById(R.id.mi_one_share_iv_9);
        }
    }

    public class MyTransformation implements Transformation {

        /**
         * Target length in pixels for the shorter side of each photo, read from a dimension
         * resource.
         */
        private int maxHeight = 0;
        public MyTransformation() {
            Context context = App.getInstance().getApplicationContext();
            maxHeight = context.getResources().getDimensionPixelSize(R.dimen.mi_one_share_image_height);
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width;
            int height;
            final int oldWidth = source.getWidth();
            final int oldHeight = source.getHeight();
            // The shorter side becomes maxHeight and the other side is scaled to keep the aspect
            // ratio. For example, with maxHeight 200, a 400×300 photo becomes 266×200 (266.67
            // truncated) and a 300×600 photo becomes 200×400. Square photos take the else branch
            // and become 200×200.
            if (oldWidth > oldHeight) {
                height = maxHeight;
                width = (int)(((float)(maxHeight*oldWidth)) / oldHeight);
            } else {
                width = maxHeight;
                height = (int)(((float)(maxHeight*oldHeight)) / oldWidth);
            }
            Bitmap result = Bitmap.createScaledBitmap(source, width, height, false);
            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            // When createScaledBitmap hands back the same instance, it must not be recycled
            // because it is the result.
            if (result != source) {
                Log.i(TAG, "recycle!");
                source.recycle();
            }
            Log.i(TAG, "MyTransformation: " + result.getWidth() + " : " + result.getHeight());
            return result;
        }

        @Override
        public String key() {
            // Picasso uses this string in the cache key of transformed images, so any other
            // transformation returning the same key would share cached results with this one.
            return "square()";
        }
    }
}
