/*
 * Shows one product tile with an image, a name, a price line and an optional sale tag, filled in
 * by setUp, plus border lines chosen by a bit mask. The child views and the two price formats are
 * looked up in onFinishInflate, so setUp needs a view inflated from a layout with those ids. The
 * lines are painted over the children in dispatchDraw.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.Util;

public class ProductItemView extends FrameLayout {

    /**
     * Bits for mLineFlag, combined with OR; for example LINE_LEFT | LINE_TOP is 3, which draws the
     * left and top edges.
     */
    public static int LINE_LEFT = 0x1;
    public static int LINE_TOP = 0x2;
    public static int LINE_BOTTOM = 0x4;
    public static int LINE_RIGHT = 0x8;

    private final String TAG = ProductItemView.class.getCanonicalName();

    private String mProductPriceFormat;
    private String mProductPriceFormatExt;

    private View.OnClickListener mOnClickListener;

    private ImageView mProductImageView;
    private TextView mProductNameView;
    private TextView mProductPriceView;
    private ImageView mProductTagImageView;
    private TextView mProductTagTextView;
    private ProductInfo mData;

    private int mLineFlag = 0;

    private Paint mPaint = new Paint();

    /**
     * There is only the inflation constructor. The paint is made anti-aliased and colored from a
     * resource once, then reused for every border line.
     */
    public ProductItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setAntiAlias(true);
        int color = context.getResources().getColor(R.color.white_10_transparent);
        mPaint.setColor(color);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mProductImageView = (ImageView) findViewById(R.id.product_image_view);
        mProductNameView = (TextView) findViewById(R.id.product_name_view);
        mProductPriceView = (TextView) findViewById(R.id.product_price_view);
        mProductTagImageView = (ImageView) findViewById(R.id.product_tag_imageview);
        mProductTagTextView = (TextView) findViewById(R.id.product_tag_textview);

        mProductPriceFormat = getContext().getResources().getString(R.string.product_item_price);
        mProductPriceFormatExt = getContext().getResources().getString(R.string.product_item_price_ext);
    }

    public void setUp(ProductInfo data, OnClickListener onClickListener) {

        // A null product leaves the view and its listener unchanged.
        if (data == null) return;

        mData = data;
        mOnClickListener = onClickListener;

        // Clears every field first, so values from a previous product do not remain when the new
        // one has no tag or price.
        resetUI();

        Util.loadImageUseGlide(mData.image_url, mProductImageView);

        mProductNameView.setText(mData.name);

        // The tag is filled only when both the tag image URL and the tag text are present;
        // otherwise it stays blank from resetUI.
        if (data.sale_sloution_url != null && data.sale_solution != null) {
            Util.loadImageUseGlide(data.sale_sloution_url, mProductTagImageView);
            mProductTagTextView.setText(convertSolutionText(data.sale_solution));
        }

        // Min and max arrive as strings, and a value parseFloat cannot read throws out of setUp.
        // With min "99" and max "199" the extended format is used with the min string; with both
        // "99" the plain format is used; with both "0" the price stays empty.
        if (mData.price != null) {
            float max = Float.parseFloat(mData.price.max);
            float min = Float.parseFloat(mData.price.min);
            if (max > min) {
                String tmp = String.format(mProductPriceFormatExt, mData.price.min);
                mProductPriceView.setText(tmp);
            } else if (min > 0) {
                String tmp = String.format(mProductPriceFormat, mData.price.min);
                mProductPriceView.setText(tmp);
            }
        }

        if (mOnClickListener != null) {
            setClickable(true);
            setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Keeps at most four characters and splits exactly four into two lines of two: "ABCDEF"
     * becomes "AB", a line break, then "CD". "ABC" and an empty string pass through unchanged.
     */
    private String convertSolutionText(String sale_solution) {
        int length = sale_solution.length();
        String tmp = sale_solution.substring(0, Math.min(4, length));
        if (tmp.length() > 3) {
            tmp = tmp.substring(0,2) + "\n" + tmp.substring(2,4);
        }

        return tmp;
    }

    private void resetUI() {
        mProductImageView.setImageBitmap(null);
        mProductNameView.setText(null);
        mProductPriceView.setText(null);

        mProductTagImageView.setImageDrawable(null);
        mProductTagTextView.setText(null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Calling super first lets the border lines paint on top of the children.
        super.dispatchDraw(canvas);

        if ((mLineFlag & LINE_LEFT) == LINE_LEFT) {
            canvas.drawLine(0,0,0,getHeight(), mPaint);
        }

        if ((mLineFlag & LINE_TOP) == LINE_TOP) {
            canvas.drawLine(0,0,getWidth(),0, mPaint);
        }

        if ((mLineFlag & LINE_RIGHT) == LINE_RIGHT) {
            // The right and bottom lines use width - 1 and height - 1, so they fall on the last
            // column or row inside the view's bounds.
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), mPaint);
        }

        if ((mLineFlag & LINE_BOTTOM) == LINE_BOTTOM) {
            canvas.drawLine(0,getHeight() - 1,getWidth(),getHeight() - 1, mPaint);
        }
    }

    public void setFlag(int flag) {
        mLineFlag = flag;
        // invalidate makes dispatchDraw run again with the new mask.
        invalidate();
    }

    public ProductInfo getData() {
        return mData;
    }
}
