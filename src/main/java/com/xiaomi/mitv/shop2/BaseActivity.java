package com.xiaomi.mitv.shop2;

import com.xiaomi.mitv.shop2.widget.LoadingDialog;

/**
 * Base of the shop screens. Besides the launch parameters of BaseLauncherActivity it offers a
 * full-screen loading dialog that screens and their fragments show while a request runs.
 */
public class BaseActivity extends BaseLauncherActivity {

    private LoadingDialog mLoadingDialog;

    /**
     * Shows the loading dialog over the whole window. Calling it again while it is showing does
     * nothing.
     */
    public void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show(this);
        }
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }
}
