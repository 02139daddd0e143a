/*
 * Lets the user type an invoice title, prefilled from the stored Config.LAST_INVOICE_TITLE
 * preference. The keyboard's Done action and the OK button both go through doConfirm to accept it.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.util.Config;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyEditText2;

/**
 * Asks for the invoice title (company name). It starts with the last title used and returns the
 * typed one as the "TITLE" extra with RESULT_OK; Back returns RESULT_CANCELED.
 */
public class InputInvoiceTitleActivity extends BaseActivity {

    private MyEditText2 mTitleEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_invoice_title_activity);
        mTitleEdit = (MyEditText2) findViewById(R.id.edit_text);
        String lastTitle = MyPreferenceManager.INSTANCE.getString(Config.LAST_INVOICE_TITLE, null);
        // Null means no title is stored yet, and the field keeps its layout default.
        if (lastTitle != null) {
            mTitleEdit.setText(lastTitle);
        }
        mTitleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the Done action confirms and is consumed; other actions return false so the
                // editor's default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doConfirm();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doConfirm();
            }
        });
        // Focus goes to the field so typing can start at once.
        mTitleEdit.requestFocus();
    }

    /**
     * A title of only spaces counts as empty and is not accepted.
     */
    private void doConfirm() {
        // Trimmed before both the check and the result, so "  Acme Ltd  " comes back as "Acme
        // Ltd".
        String title = mTitleEdit.getInputText().trim();
        if (title.length() == 0) {
            mTitleEdit.showError();
            Util.showToastError(this, getString(R.string.invoice_title_empty));
            return;
        }
        Intent data = new Intent();
        data.putExtra("TITLE", title);
        // The result must be set before finish() to reach the caller.
        setResult(RESULT_OK, data);
        finish();
    }
}
