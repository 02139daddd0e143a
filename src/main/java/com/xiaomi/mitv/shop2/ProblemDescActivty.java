/*
 * Edits a problem description, optionally pre-filled from the launching intent, and returns the
 * text as the result when the user presses back.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

public class ProblemDescActivty extends BaseActivity {
    private EditText mEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.problem_desc_fragment);
        mEditText = (EditText) findViewById(R.id.problem_edit);
        String initText = getIntent().getStringExtra("PROBLEM_DESC_INIT_TEXT");
        if (initText != null) {
            mEditText.setText(initText);
            // Places the cursor after the initial text so typing continues at the end.
            mEditText.setSelection(initText.length());
        }
    }

    private void finishInput() {
        String descResult = mEditText.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("PROBLEM_DESC_RESULT_TEXT", descResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishInput();
    }

}
