/*
 * A focusable tile that shows one subject product's poster, and on focus scales itself up and
 * moves the home cursor over it. setUp must run after inflation because it uses the image view
 * found in onFinishInflate. The focus handler then reads the stored product's column count to size
 * and place the cursor.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.SubjectProductLayerData;
import com.xiaomi.mitv.shop2.util.SubjectLayerParam;
import com.xiaomi.mitv.shop2.util.Util;

public class SubjectProductView extends HomeFocusableView {

    public ImageView mProductImage;

    public SubjectProductLayerData mProductData;

    public SubjectProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mProductImage = (ImageView) findViewById(R.id.product_image);
    }

    public void setUp(SubjectProductLayerData productData) {
        mProductData = productData;
        // Clears the old poster first, so a tile set up again doesn't keep showing the previous
        // image while Glide loads the new one.
        mProductImage.setImageDrawable(null);
        Util.loadImageUseGlide(productData.mPosterUrl, mProductImage);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            animate().scaleX(1.1f).scaleY(1.1f);
            // The cursor is looked up from the parent once and cached; if none is found, the tile
            // still scales but no cursor moves.
            if (mCursor == null) {
                mCursor = HomeCursor.getCursor(getParent());
            }
            if (mCursor != null) {
                // Offsets and size depend on the product's column count, so setUp must have stored
                // mProductData before focus arrives. The cursor is placed at the view's left and
                // top plus these offsets.
                int w = SubjectLayerParam.getInstance(getContext()).getCursorLeft(mProductData.mColCnt);
                int h = SubjectLayerParam.getInstance(getContext()).getCursorTop(mProductData.mColCnt);
                int cursorW = SubjectLayerParam.getInstance(getContext()).getCursorWidth(mProductData.mColCnt);
                int cursorH = SubjectLayerParam.getInstance(getContext()).getCursorHeight(mProductData.mColCnt);
                mCursor.mov2View(getLeft() + w, getTop() + h, cursorW, cursorH, 1f, 1f,
                        1.1f, 1.1f);
            }
        } else {
            // Only the scale is restored on focus loss; the cursor is left where it is.
            animate().scaleX(1f).scaleY(1f);
        }
    }
}
