package com.norlatix.common.ui;

import com.norlatix.common.base.BaseActivity;

/**
 * Base of cashier screens shown over the caller's screen; the manifest gives them a translucent
 * theme.
 */
public class TranslucentActivity extends BaseActivity {
}
