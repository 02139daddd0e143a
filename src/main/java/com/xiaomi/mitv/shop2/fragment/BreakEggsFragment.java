/*
 * Plays an egg-breaking animation and then grows a result panel into place while it asks the
 * server which coupon prize was won. The prize text arrives asynchronously and fills the panel.
 * The result animation starts once, either when the frame animation passes its midpoint (after a
 * further 850 ms) or from a 1500 ms fallback, whichever comes first. setData must be called before
 * the view is created, because onCreateView loads the background and sends the request from those
 * fields.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.CouponLucky;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CouponLuckyRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.FrameAniImageView;

import java.util.HashMap;

public class BreakEggsFragment extends Fragment {

    private static final String TAG = BreakEggsFragment.class.getCanonicalName();
    private TextView mPrice;
    private TextView mPriceDes;
    private View mRoot;
    private String mBgImageUrl;
    private String mEventCode;
    private String mPid;
    private String mUid;
    private FrameLayout mBreakResult;
    private ImageView mBackground;
    private FrameAniImageView mBreakEggsImg;
    private ImageView mEggsGuang;
    private int mResultSrcTop;
    private int mResultTgtTop;
    private int mResultWidth;
    private int mResultHeight;
    /**
     * Set on the first update past the midpoint so the sound plays only once.
     */
    protected boolean mPlayed = false;
    /**
     * Shared by the 1500 ms fallback and the midpoint listener so that startResultAni is scheduled
     * only once.
     */
    protected boolean mAniStart = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_break_eggs, container, false);
        mBackground = (ImageView) mRoot.findViewById(R.id.bg_img);
        mPrice = (TextView) mRoot.findViewById(R.id.break_result_text);
        mPriceDes = (TextView) mRoot.findViewById(R.id.break_result_text_des);
        mBreakResult = (FrameLayout) mRoot.findViewById(R.id.break_result);
        mBreakEggsImg = (FrameAniImageView) mRoot.findViewById(R.id.break_eggs_img);
        mEggsGuang = (ImageView) mRoot.findViewById(R.id.eggs_guang_img);

        mBreakEggsImg.setOnFrameAnimationListener(mListener);
        mBreakEggsImg.startFrameAnimation();
        AnimationDrawable anim = (AnimationDrawable) mEggsGuang.getDrawable();
        anim.start();
        // Fallback that starts the result animation even if the frame listener never reports
        // passing the midpoint.
        mRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mAniStart) {
                    mAniStart = true;
                    startResultAni();
                }
            }
        }, 1500);

        // These sizes are read after the animations start, but startResultAni is only ever reached
        // through a delayed post, so they are set before it runs.
        mResultSrcTop = getResources().getDimensionPixelSize(R.dimen.coupon_result_old_top);
        mResultTgtTop = getResources().getDimensionPixelSize(R.dimen.coupon_result_top);
        mResultWidth = getResources().getDimensionPixelSize(R.dimen.coupon_result_width);
        mResultHeight = getResources().getDimensionPixelSize(R.dimen.coupon_result_height);

        refreshUI();

        getData();

        return mRoot;
    }

    public void setData(String bgImageUrl, String eventCode, String pid, String userId) {
        mBgImageUrl = bgImageUrl;
        mEventCode = eventCode;
        mPid = pid;
        mUid = userId;
    }

    /**
     * Does nothing until the view exists, so calling it before onCreateView has no effect.
     */
    public void refreshUI() {
        if (mRoot != null && mBgImageUrl != null) {
            Util.loadImageUseGlide(mBgImageUrl, mBackground);
        }
    }

    private FrameAniImageView.OnFrameAniListener mListener = new FrameAniImageView.OnFrameAniListener() {
        @Override
        public void onStart() {
            Log.d(TAG, "OnFrameAniListener onStart");
        }

        @Override
        public void onEnd() {
            Log.d(TAG, "OnFrameAniListener onEnd");
        }

        @Override
        public void onUpdate(float per) {
            Log.d(TAG, "OnFrameAniListener onUpdate: " + per);
            if (per > 0.5f && !mPlayed) {
                mPlayed = true;
                playSound();
            }
            if (per > 0.5f && !mAniStart) {
                mAniStart = true;
                mRoot.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startResultAni();
                    }
                }, 850);
            }
        }
    };

    /**
     * Over 500 ms, grows the panel from zero toward its target size, but never below its current
     * size, and moves its top margin from the start offset to the target. For example, with start
     * 400 and target 200, halfway gives a top of 400 - 200 * 0.5 = 300.
     */
    private void startResultAni() {
        mBreakResult.setVisibility(View.VISIBLE);
        ValueAnimator animator = new ValueAnimator();
        animator.setFloatValues(0.f, 1.f);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator ani) {
                float aniFraction = ani.getAnimatedFraction();
                int width = (int) (mResultWidth * aniFraction);
                int height = (int) (mResultHeight * aniFraction);
                // The fraction never exceeds 1, so this min does not change the result; the max
                // calls below keep the panel from shrinking on any frame.
                height = Math.min(mResultHeight, height);
                int oriWidth = mBreakResult.getWidth();
                int oriHeight = mBreakResult.getHeight();
                width = Math.max(width, oriWidth);
                height = Math.max(height, oriHeight);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                int top = (int) (mResultSrcTop - (mResultSrcTop - mResultTgtTop) * aniFraction);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = top;
                mBreakResult.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Asks for the prize with the product, user and event codes from setData. Code 0 shows the
     * prize name with its description and logs statistics; any other code shows the server's
     * message and hides the description.
     */
    private void getData() {
        Log.d(TAG, "***********getData**************");
        CouponLuckyRequest req = new CouponLuckyRequest(mPid, mUid, mEventCode, getActivity());
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse responseJson) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse responseJson) {
                Log.d(TAG, "CouponLuckyRequest onRequestCompleted: " + responseJson.getResponse());
                if (Util.checkResponse(responseJson)) {

                    final CouponLucky lucy = CouponLucky.parse(responseJson.getResponse());
                    if (lucy.header.code == 0) {
                        // The getActivity check keeps getString from running after the fragment
                        // has detached.
                        if (mPrice != null && getActivity() != null) {
                            // Posting to the text view makes the update run on the UI thread's
                            // message queue.
                            mPrice.post(new Runnable() {

                                @Override
                                public void run() {
                                    mPrice.setText(getString(R.string.price_name, lucy.prize_name));
                                    mPriceDes.setVisibility(View.VISIBLE);
                                    App.getInstance().STATISTIC.logEvent(1632, 28, 0, lucy.prize_name);
                                    HashMap<String, String> mapM = new HashMap<String, String>();
                                    mapM.put("zhongjiang", lucy.prize_name);
                                    MyMiStatInterface.recordCountEvent("EGGS_STAT", "EGGS_ZHONG_JIANG", mapM);
                                }
                            });
                        }
                    } else {
                        if (mPrice != null && getActivity() != null) {
                            mPrice.post(new Runnable() {

                                @Override
                                public void run() {
                                    mPrice.setText(lucy.header.info);
                                    mPriceDes.setVisibility(View.GONE);
                                }
                            });
                        }
                    }


                }
            }
        });
        req.send();
    }

    protected void playSound() {
        // MediaPlayer.create returns null when the player cannot be created, and then no sound
        // plays.
        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.zadan);
        if (mp != null) {
            mp.start();
        }
    }
}
