/*
 * Builds a full-screen popup with a blurred snapshot of the current activity behind it and a
 * single button that starts the upgrade. Progress reports from the upgrader drive the message text
 * and progress bar, and a success report schedules the next action one second later. Showing the
 * popup resets it to the button-only state, and dismissing it cancels both the running upgrade and
 * any pending next action.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.env.NorlatixExplicitUpgrader;
import com.xiaomi.mitv.shop2.util.ImageDecoder;
import com.xiaomi.mitv.shop2.util.Util;

/**
 * Full-screen popup that upgrades Norlatix to the given version, shows progress, and runs an optional
 * action after a successful install.
 */
public class FinanceNorlatixUpgradeDialog extends PopupWindow implements  View.OnClickListener{
    private static final String TAG = "NorlatixUpgradeDialog";
    View mRoot;
    Button mButton;
    TextView mUpgradeMsgView;
    ProgressBar mProgressBar;
    private Runnable mNextAction;
    private NorlatixExplicitUpgrader mUpgrader = null;
    /**
     * The target version, passed to the upgrader when the button is clicked.
     */
    int mVersion = 0;

    public FinanceNorlatixUpgradeDialog(Activity context, int version) {
        super(context);
        mVersion = version;
        int w = Util.getScreenWidth(context);
        int h = Util.getScreenHeight(context);

        setWidth(w); // full screen
        setHeight(h);

        mRoot = View.inflate(context, R.layout.finance_norlatix_upgrade_dialog, null);
        mRoot.setFocusable(false);
        mRoot.setFocusableInTouchMode(false);
        // Takes a snapshot of the activity's decor view, scales it to one fifth (1920x1080 becomes
        // 384x216), and blurs it with radius 3 to serve as the backdrop. Any exception along the
        // way falls back to a 60% transparent black background.
        try {
            View view = context.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bitmap = view.getDrawingCache();
            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/5, bitmap.getHeight()/5, true);
            view.destroyDrawingCache();
            // createScaledBitmap can return the source bitmap itself, so the source is recycled
            // only when it is a different object from the scaled copy.
            if (bmp != bitmap){
                bitmap.recycle();
            }
            bmp = ImageDecoder.fastblur(bmp, 3, 0, 0, bmp.getWidth(), bmp.getHeight());
            ((ImageView)mRoot.findViewById(R.id.blur_imageview)).setImageBitmap(bmp);
        } catch(Exception e) {
            mRoot.setBackgroundColor(getResources().getColor(R.color.black_60_transparent));
        }

        mButton = (Button)mRoot.findViewById(R.id.norlatix_upgrade_botton);
        mButton.setOnClickListener(this);
        mUpgradeMsgView = (TextView)mRoot.findViewById(R.id.norlatix_upgrade_msg);
        mProgressBar = (ProgressBar)mRoot.findViewById(R.id.norlatix_upgrade_progressbar);
        setContentView(mRoot);

        // Runs on every show, so a popup that is reopened after a failed attempt comes back with
        // the focused button and hidden progress instead of the old message.
        setOnWindowListener(new PopupWindow.OnWindowListener(){
            @Override
            public void onShow(PopupWindow popupWindow) {
                mButton.setVisibility(View.VISIBLE);
                mButton.requestFocus();

                mUpgradeMsgView.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onDismiss(PopupWindow popupWindow) {
                if(mUpgrader != null) {
                    mUpgrader.cancel(false);
                    mUpgrader = null;
                }
                if(mNextAction != null) {
                    FinanceNorlatixUpgradeDialog.this.removeCallbacks(mNextAction);
                }
            }
        });
    }

    /**
     * Cancels any upgrader that is still running before it starts a new one, so only the latest
     * attempt updates the views.
     */
    @Override
    public void onClick(View view) {
        mButton.setVisibility(View.INVISIBLE);
        mUpgradeMsgView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        if(mUpgrader != null) {
            mUpgrader.cancel(false);
        }

        mUpgrader = new NorlatixExplicitUpgrader() {
            @Override
            protected void onProgressUpdate(Reporter... values) {
                super.onProgressUpdate(values);
                Reporter r = values[0];
                Log.v(TAG, "onProgressUpdate:" + values[0].name() + "," + values[0].percent);
                // Failures show their own message with the bar set to 0. Download progress and
                // install start keep the generic message, with the bar at the reported percent or
                // 100. Any other report value falls through to the generic message with the bar at
                // 0.
                int msgStringId = R.string.finance_norlatix_upgrade;
                switch (r) {
                    case DonwloadFail:
                        msgStringId = R.string.finance_norlatix_upgrade_fail_download;
                        break;
                    case GetUrlFail:
                        msgStringId = R.string.finance_norlatix_upgrade_fail_url;
                        break;
                    case InstallFail:
                        msgStringId = R.string.finance_norlatix_upgrade_fail_install;
                        break;
                    case DonwloadInProcess:
                        mUpgradeMsgView.setText(msgStringId);
                        mProgressBar.setProgress(r.percent);
                        return;
                    case InstallStart:
                        mUpgradeMsgView.setText(msgStringId);
                        mProgressBar.setProgress(100);
                        return;
                    case InstallSuccess:
                        mUpgradeMsgView.setText(R.string.finance_norlatix_upgrade_success);
                        mProgressBar.setProgress(100);
                        // Only a success report schedules the next action; failures leave the
                        // popup open with the failure message.
                        postNextAction();
                        return;
                }
                mUpgradeMsgView.setText(msgStringId);
                mProgressBar.setProgress(0);
            }
        };

        mUpgrader.execute(mVersion);
    }

    /**
     * Removes any callback already posted for the previous action, so replacing the action cannot
     * make the old one run as well.
     */
    public void setNextActionAfterUpgrade(Runnable r) {
        if(mNextAction != null) {
            this.removeCallbacks(mNextAction);
        }
        mNextAction = r;
    }

    private void postNextAction(){
        Log.v(TAG, "postNextAction");
        if(mNextAction != null) {
            // run the next action
            this.postDelayed(mNextAction, 1000);
        }
    }
}
