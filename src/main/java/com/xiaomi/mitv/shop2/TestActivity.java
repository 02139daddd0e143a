/*
 * Shows the jd_done_fragment layout and fills its second title from the jd_done_title string
 * resource, formatted with the last four digits of a hard-coded phone number and rendered as HTML.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class TestActivity  extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.jd_done_fragment);
        TextView editText =(TextView)findViewById(R.id.jd_done_title_2);
        String phone = "13800001234";
        // substring(7, 11) takes indices 7 to 10, the final four characters of the
        // eleven-character string; a shorter string would throw.
        editText.setText(Html.fromHtml(getString(R.string.jd_done_title,
                phone.substring(7, 11))));

    }

}
