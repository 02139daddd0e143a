/*
 * Adds nothing to TranslucentActivity; all of its behaviour is inherited.
 */
package com.norlatix.ucashier.ui;

import com.norlatix.common.ui.TranslucentActivity;

public class CreateTradeActivity extends TranslucentActivity {
}
