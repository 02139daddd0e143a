/*
 * Builds a wall-mount information page at view creation from a JSON array supplied earlier through
 * setData. Each array entry becomes a title, an optional HTML-formatted content paragraph and an
 * optional image, appended in order to a container inside a scroll view. A confirm button that
 * asks the host WallMountActivity to submit follows, then a bottom spacer. Without data the
 * fragment returns no view.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.WallMountActivity;
import com.xiaomi.mitv.shop2.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallMountFragment extends Fragment {
    /**
     * Array of entries read through the keys name, content and url; it is read only in
     * onCreateView, so it must be set before the view is created.
     */
    private JSONArray mData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_wall_mount, container, false);
        ViewGroup parent = (ViewGroup) root.findViewById(R.id.wall_mount_container);
        final ScrollView scrollView = (ScrollView) root.findViewById(R.id.scroll_view);
        // With no data the inflated layout is dropped and null is returned, so the fragment shows
        // no UI.
        if (mData == null) {
            root = null;
        } else {
            // Each LayoutParams object is shared by every view of its kind; titles, contents,
            // images and the button differ only in their margins, gravity and size.
            LayoutParams titleLayoutPara = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleLayoutPara.gravity = Gravity.LEFT;
            titleLayoutPara.topMargin = getResources().getDimensionPixelSize(R.dimen.wall_mount_title_marginTop);

            LayoutParams contentLayoutPara = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            contentLayoutPara.gravity = Gravity.LEFT;
            contentLayoutPara.topMargin = getResources().getDimensionPixelSize(R.dimen.wall_mount_content_marginTop);

            LayoutParams imageLayoutPara = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageLayoutPara.gravity = Gravity.LEFT;
            imageLayoutPara.topMargin = getResources().getDimensionPixelSize(R.dimen.wall_mount_content_marginTop);

            LayoutParams btnLayoutPara = new LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.submit_btn_width),
                    getResources().getDimensionPixelSize(R.dimen.submit_btn_height));
            btnLayoutPara.gravity = Gravity.CENTER_HORIZONTAL;
            btnLayoutPara.topMargin = getResources().getDimensionPixelSize(R.dimen.wall_mount_btn_marginTop);
            int size = mData.length();
            for (int i = 0; i < size; i++) {
                JSONObject item = null;
                try {
                    item = mData.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // optString gives an empty string for a missing key, so the isEmpty checks below
                // skip an absent content or url.
                String title = item.optString("name");
                String content = item.optString("content");
                String url = item.optString("url");
                
                TextView titleView = new TextView(getActivity());
                // The sizes are pixel values already converted from dimension resources, hence the
                // PX unit.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                        getResources().getDimensionPixelSize(R.dimen.text_size_42));
                titleView.setText(title);
                parent.addView(titleView, titleLayoutPara);
                
                if (!TextUtils.isEmpty(content)) {
                    TextView contentView = new TextView(getActivity());
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                            getResources().getDimensionPixelSize(R.dimen.text_size_38));
                    // Content is parsed as HTML, so tags in it format the text instead of
                    // appearing literally.
                    contentView.setText(Html.fromHtml(content));
                    parent.addView(contentView, contentLayoutPara);
                }
                
                if (!TextUtils.isEmpty(url)) {
                    ImageView imageView = new ImageView(getActivity());
                    // The image view is added at its place in the order right away; Util.loadImage
                    // is handed the url together with that view.
                    Util.loadImage(url, imageView);
                    parent.addView(imageView, imageLayoutPara);
                }
            }

            Button confirmBtn = new Button(getActivity());
            confirmBtn.setText(R.string.confirm_wall_mount);
            confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                    getResources().getDimensionPixelSize(R.dimen.text_size_42));
            // The cast requires the host activity to be a WallMountActivity; any other host makes
            // the click throw ClassCastException.
            confirmBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((WallMountActivity)getActivity()).doSubmit();
                }
            });
            confirmBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the button gains focus, the scroll view jumps to the bottom so the
                    // button and the space below it come into view.
                    if (hasFocus) {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
            });
            parent.addView(confirmBtn, btnLayoutPara);

            Space space = new Space(getActivity());
            // Leaves a gap of 100 pixels below the button.
            LayoutParams spaceLayoutPara = new LayoutParams(LayoutParams.MATCH_PARENT, 100);
            parent.addView(space, spaceLayoutPara);
        }
        return root;
    }
    
    /**
     * Call before the view is created; data set afterwards does not change a view that already
     * exists.
     */
    public void setData(JSONArray data) {
        mData = data;
    }
}
