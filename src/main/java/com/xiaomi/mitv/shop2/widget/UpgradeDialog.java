/*
 * Shows a full-screen upgrade prompt with a title, a version line and the first section of the
 * release note, then drives the upgrade through three stages: ask, wait and install. The OK button
 * swaps the buttons for a frame-animated spinner and starts a one-second Timer poll of
 * UpgradeManager's state. Once that state reads finished, the poll posts back to the UI thread to
 * show an install button, which hands the package file to the system with a VIEW intent. Showing
 * and closing flip the root view in and out, and dismissal stops the spinner and cancels the
 * timer. The field animaition is set by the OK click and read by both the poll callback and the
 * dismiss listener.
 */
package com.xiaomi.mitv.shop2.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.UpgradeManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class UpgradeDialog extends Dialog {
    private static final String TAG = "UpgradeDialog";

    private String mNoteText;
    private String mVersion;
    final String mPackagePath;
    private TextView mTitleView;
    private TextView mVersionTextView;
    private TextView mNoteTextView;
    private Button mOkButton;
    private Button mCancelButton;
    private View mRootView;
    View mMituView;

    ImageView mProgress;
    Button mInstallButton;
    View mButtonView;

    AnimationDrawable animaition;
    Handler mHandler = new Handler();
    Timer mTimer = new Timer();
    final Context mContext;

    public UpgradeDialog(Context context, String note, String version, String packagePath) {
        // The translucent fullscreen theme without a title bar lets the dialog's own layout cover
        // the whole screen.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mContext = context;
        mNoteText = note;
        mVersion = version;
        mPackagePath = packagePath;

        // All views are found and wired here in the constructor, so they exist before onStart
        // plays the show animation.
        init();
    }

    private void init() {
        Log.i(TAG, "init");
        setContentView(R.layout.dialog_upgrade);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        mRootView = findViewById(R.id.rootview);
        mMituView = findViewById(R.id.mitu);
        mTitleView = (TextView)findViewById(R.id.title);
        String title = mContext.getString(R.string.market_upgrade_title) + mContext.getString(R.string.nibiru);
        mTitleView.setText(title);
        mVersionTextView = (TextView)findViewById(R.id.version);
        // The version string is passed as a format argument into the market_upgrade_version
        // resource text.
        mVersionTextView.setText(mContext.getString(R.string.market_upgrade_version, mVersion));
        mNoteTextView = (TextView)findViewById(R.id.note);
        setupNoteText(mNoteTextView);

        mButtonView = findViewById(R.id.Button_View);
        mProgress = (ImageView)findViewById(R.id.progress);
        mInstallButton = (Button)findViewById(R.id.install_button);
        mInstallButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent localIntent = new Intent("android.intent.action.VIEW");
                // A file URI with the APK MIME type makes the system package installer handle this
                // intent, so mPackagePath must name the package file.
                localIntent.setDataAndType(Uri.fromFile(new File(mPackagePath)), "application/vnd.android.package-archive");
                mContext.startActivity(localIntent);
                MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "UPGRADE_INSTALL");
            }
        });
        mOkButton = (Button)findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only the first OK click can run this, because it hides the button row, and a
                // TimerTask such as mTask can be scheduled only once.
                mButtonView.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                // The progress view's background must be an AnimationDrawable, or this cast throws
                // ClassCastException.
                animaition = (AnimationDrawable)mProgress.getBackground();
                animaition.start();
                startCheckUpgradeStatus();

                MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "UPGRADE_START");
            }
        });
        mOkButton.requestFocus();
        mCancelButton = (Button)findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                startHideAnimation();
            }
        });

        // The dismiss listener runs for every close, whether it comes from the cancel button, the
        // back key or code. It stops the spinner and ends the Timer thread. A cancelled Timer
        // rejects any later schedule call.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "onDismiss");
                if (animaition != null &&
                        animaition.isRunning()) {
                    Log.i(TAG, "stop anim");
                    animaition.stop();
                }

                mTimer.cancel();
            }
        });
    }

    // Shows only the first section of the note, cut before the next "【" heading.
    private void setupNoteText(TextView textView) {
        if (!TextUtils.isEmpty(mNoteText)) {
            // The search starts at index 1 so that a heading at position 0 is not taken as the cut
            // point. For example, "【A】x\r\n【B】y" gives index 6 and the section "【A】x\r\n".
            // lastIndexOf then finds 4, and the view shows "【A】x".
            int index = mNoteText.indexOf("【", 1);
            Log.i(TAG, "find index: " + index);
            if (index > 0) {
                String note = mNoteText.substring(0, index);
                if (note.endsWith("\r\n")) {
                    index = note.lastIndexOf("\r\n");
                    Log.i(TAG, "find index2: " + index);
                    if (index > 0) {
                        textView.setText(note.substring(0, index));
                        return;
                    }
                }
            }

            // This is the fallback when no later heading exists or the section does not end in
            // "\r\n". A null or empty note leaves the TextView's text unchanged.
            textView.setText(mNoteText);
        }
    }

    /**
     * Called only after the flip-in animation ends, so these views appear once the root view is
     * upright.
     */
    final void showAll() {
        mMituView.setVisibility(View.VISIBLE);
        mTitleView.setVisibility(View.VISIBLE);
        mVersionTextView.setVisibility(View.VISIBLE);
        mNoteTextView.setVisibility(View.VISIBLE);
        mButtonView.setVisibility(View.VISIBLE);
    }

    final void startCheckUpgradeStatus() {
        // The task runs first with no delay and then every 1000 ms on the Timer's own background
        // thread.
        mTimer.schedule(mTask, 0, 1000);
    }

    private TimerTask mTask = new TimerTask() {
        @Override
        public void run() {
            // This check runs off the UI thread, so the view changes below are posted through
            // mHandler. That handler belongs to the thread that built the dialog.
            if (UpgradeManager.INSTANCE.getCurrentState() == UpgradeManager.STATE_FINISH) {
                // The task keeps running after STATE_FINISH is seen, so this post repeats each
                // second until the dialog is dismissed and the timer is cancelled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (animaition != null) {
                            animaition.stop();
                        }
                        mProgress.setVisibility(View.GONE);
                        mInstallButton.setVisibility(View.VISIBLE);
                        mInstallButton.requestFocus();
                    }
                });
            }
        }
    };

    final void startHideAnimation() {
        // Over 300 ms the root view turns from 0 to 90 degrees about Y while its width scales from
        // 1 to 0, with the motion speeding up. When it finishes, dismiss runs.
        PropertyValuesHolder rotate = PropertyValuesHolder.ofFloat("rotationY", 0, 90);
        PropertyValuesHolder scale = PropertyValuesHolder.ofFloat("scaleX", 1, 0);

        ObjectAnimator outFormAnim = ObjectAnimator.ofPropertyValuesHolder(mRootView, rotate, scale);
        outFormAnim.setInterpolator(new AccelerateInterpolator());
        outFormAnim.setDuration(300);
        outFormAnim.start();
        outFormAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                dismiss();
            }
        });
    }

    private void startShowAnimation() {
        // This is the reverse of the hide flip: it turns from -90 to 0 degrees and scales width
        // from 0 to 1, slowing down toward the end.
        PropertyValuesHolder rotate = PropertyValuesHolder.ofFloat("rotationY", -90, 0);
        PropertyValuesHolder scale = PropertyValuesHolder.ofFloat("scaleX", 0, 1);

        ObjectAnimator outFormAnim = ObjectAnimator.ofPropertyValuesHolder(mRootView, rotate, scale);
        outFormAnim.setInterpolator(new DecelerateInterpolator());
        outFormAnim.setDuration(300);
        outFormAnim.start();
        outFormAnim.addListener(new AnimatorListenerAdapter() {

            private void showMituAnim() {
                // The mitu view rises 100 pixels into place and fades from transparent to opaque
                // over 300 ms.
                PropertyValuesHolder translate = PropertyValuesHolder.ofFloat("translationY", 100, 0);
                PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0, 1);
                ObjectAnimator mituAnim = ObjectAnimator.ofPropertyValuesHolder(mMituView, translate, alpha);
                mituAnim.setInterpolator(new DecelerateInterpolator());
                mituAnim.setDuration(300);
                mituAnim.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showAll();
                showMituAnim();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the hide animation rather than closing at once, so the dialog still
        // dismisses after the flip-out.
        startHideAnimation();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        // onStart runs each time the dialog is shown, so every show replays the flip-in.
        startShowAnimation();
    }

}
