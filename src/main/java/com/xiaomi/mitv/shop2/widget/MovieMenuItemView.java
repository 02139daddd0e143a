/*
 * Finds its image and name views when inflated and makes itself focusable and clickable, so
 * directional keys can reach it. setUp binds a movie and a click listener and must follow
 * inflation.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.Util;

/**
 * One movie of the video carousel's menu strip (root of R.layout.movie_menu_item): the movie's
 * thumbnail (R.id.image_view) and name (R.id.name_view).
 */
public class MovieMenuItemView extends FrameLayout {
    private ImageView mImageView;
    private TextView mNameView;

    public MovieMenuItemView(Context context) {
        super(context);
    }

    public MovieMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (ImageView) findViewById(R.id.image_view);
        mNameView = (TextView) findViewById(R.id.name_view);
        // Also focusable in touch mode, so it can hold focus whichever input mode is active.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
    }

    /**
     * Shows the thumbnail (the poster when there is none) and the name; clicks go to listener.
     */
    public void setUp(ProductInfo.Movie movie, OnClickListener listener) {
        // A null or empty thumbnail falls back to the full poster; Util.loadImage receives
        // whichever is chosen, even if that one is empty too.
        String image = TextUtils.isEmpty(movie.poster_thumb) ? movie.poster : movie.poster_thumb;
        Util.loadImage(image, mImageView);
        mNameView.setText(movie.product_name);
        // Replaces any earlier listener, so a reused item calls only the newest one.
        setOnClickListener(listener);
    }

    /**
     * Hands callers the name view itself, for example to restyle it.
     */
    public TextView getmNameView() {
        return mNameView;
    }
}
