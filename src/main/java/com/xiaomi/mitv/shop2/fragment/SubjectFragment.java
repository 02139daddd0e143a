/*
 * Hosts a SubjectScrollView filled from a SubjectResponse, plus an optional header that shows a
 * rotating line of notice records. setData may come before or after onCreateView. refreshUI
 * initializes the scroll view only once both the data and the view exist, so whichever arrives
 * second triggers it. When a header is set, onResume fetches the notice data once and, on later
 * resumes, restarts the five-second rotation, which onPause cancels. Each rotation step runs on
 * mNoticeHandler and schedules the next one.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.SubjectResponse;
import com.xiaomi.mitv.shop2.model.ZhenXinNoticeResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ZhenXinNoticeRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyTextViewSwitcher;
import com.xiaomi.mitv.shop2.widget.SubjectScrollView;

public class SubjectFragment extends Fragment {
    private final String TAG = SubjectFragment.class.getCanonicalName();
    private SubjectScrollView mSubjectScrollView;
    private SubjectResponse mSubjectResponse;
    private View.OnClickListener mOnClickListener;
    private View mHeader;
    private MyTextViewSwitcher mViewSwitcher;
    private ZhenXinNoticeResponse mNoticeData;

    /**
     * Created in onCreateView on the UI thread, so posted notice steps run on that thread; onPause
     * relies on it already existing.
     */
    private Handler mNoticeHandler;
    /**
     * Position in mNoticeData.data of the notice currently on screen.
     */
    private int mCurrentNoticeIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNoticeHandler = new Handler();
        View root = inflater.inflate(R.layout.fragment_subject, container, false);
        mSubjectScrollView = (SubjectScrollView) root.findViewById(R.id.subject_scrollview);

        // The switcher is found only if setData supplied the header before the view was created.
        if (mHeader != null){
            mViewSwitcher = (MyTextViewSwitcher) mHeader.findViewById(R.id.notice_view_switcher);
        }

        refreshUI();
        mSubjectScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSubjectScrollView.requestFocus();
            }
        }, 500);
        return root;
    }

    /**
     * Set data to {@link SubjectScrollView}.
     *
     * @param subjectResponse Data.
     * @param onClickListener {@link View.OnClickListener}
     */
    public void setData(SubjectResponse subjectResponse, View.OnClickListener onClickListener, View header) {
        // A null response is ignored entirely, including the listener and header passed with it.
        if (subjectResponse != null) {
            this.mSubjectResponse = subjectResponse;
            this.mOnClickListener = onClickListener;
            this.mHeader = header;
            refreshUI();
        }
    }

    private boolean canRefresh() {
        return (mSubjectResponse != null && mSubjectScrollView != null);
    }

    private void refreshUI() {
        if (canRefresh()) {
            mSubjectScrollView.init(mSubjectResponse, mOnClickListener, mHeader);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHeader != null){
            if (mNoticeData == null){
                getNoticeData();
            } else {
                // Removing the pending step first keeps at most one step queued, so repeated
                // resumes do not speed up the rotation.
                mNoticeHandler.removeCallbacks(mUpdateNoticeRunnable);
                mNoticeHandler.postDelayed(mUpdateNoticeRunnable, 5000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mNoticeHandler.removeCallbacks(mUpdateNoticeRunnable);
    }

    private void getNoticeData(){
        Log.d(TAG, "***********getData**************");
        ZhenXinNoticeRequest req = new ZhenXinNoticeRequest();
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "MiOneHomeNoticeRequest onRequestCompleted: " + response.getResponse());
                // A failed check returns here without storing data, so the next onResume tries the
                // fetch again.
                if (!Util.checkResponse(response)) {
                    return;
                }

                ZhenXinNoticeResponse noticeData = JsonSerializer.getInstance().deserialize(response.getResponse(), ZhenXinNoticeResponse.class);
                if (!noticeData.checkResponse()) {

                    return;
                }
                Log.d(TAG, "MiOneHomeNoticeRequest checkdone");
                Log.d(TAG, "mNoticeData == null");
                mNoticeData = noticeData;
                // Posting to the header moves the first display onto the UI thread. The attachment
                // check drops it if the fragment has left its activity in the meantime.
                mHeader.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "MiOneHomeNoticeRequest first show");
                        if (getActivity() == null) {
                            return;
                        }
                        mCurrentNoticeIndex = 0;
                        // Shows record 0 through showCurrentView and starts the 5000 ms cycle; a
                        // null first record leaves the rotation unstarted.
                        ZhenXinNoticeResponse.WinRecord w =  mNoticeData.data[mCurrentNoticeIndex];
                        if (w != null) {
                            mViewSwitcher.showCurrentView(Html.fromHtml(getString(R.string.zhen_xin_notice_text,  w.addr, w.nick_name, w.product_name)));
                            mNoticeHandler.removeCallbacks(mUpdateNoticeRunnable);
                            mNoticeHandler.postDelayed(mUpdateNoticeRunnable, 5000);
                        }
                    }
                });
            }

            @Override
            public void onAbort() {
            }
        });
        req.send();
    }

    private Runnable mUpdateNoticeRunnable = new Runnable() {
        @Override
        public void run() {
            updateNotice();
        }
    };

    /**
     * Advances one record and wraps to the start: with 3 records the index goes 1, 2, 0, 1. A null
     * record or a detached fragment ends the cycle, because only the display branch schedules the
     * next step.
     */
    private void updateNotice() {
        if (getActivity() != null) {
            mCurrentNoticeIndex++;
            if (mCurrentNoticeIndex >= mNoticeData.data.length) {
                mCurrentNoticeIndex = 0;
            }

            ZhenXinNoticeResponse.WinRecord w = mNoticeData.data[mCurrentNoticeIndex];
            if (w != null) {
                mViewSwitcher.showNextView(Html.fromHtml(getString(R.string.zhen_xin_notice_text, w.addr, w.nick_name, w.product_name)));
                mNoticeHandler.removeCallbacks(mUpdateNoticeRunnable);
                mNoticeHandler.postDelayed(mUpdateNoticeRunnable, 5000);
            }
        }
    }
}
