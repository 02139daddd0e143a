/*
 * Holds a QR image and a logo, sizing both square from dimension resources scaled by a stored
 * percentage. Every constructor computes the sizes in init, and onFinishInflate applies them, so
 * the setters work only after inflation.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;

public class QRView extends FrameLayout {

    private ImageView qr;
    private ImageView logo;
    private int logoWidth;
    private int width;

    private void init() {
        // The preference is a percentage with a default of 100; for example, a 300 px dimension at
        // 80 gives 300 * 80 / 100 = 240. Multiplying before dividing keeps integer precision.
        int value = MyPreferenceManager.INSTANCE.getInt("QR_WIDTH_TYPE", 100);
        width = getContext().getResources().getDimensionPixelSize(R.dimen.alipay_qr_width) * value / 100;
        logoWidth = getContext().getResources().getDimensionPixelSize(R.dimen.alipay_qr_logo_width) * value / 100;
    }

    public QRView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public QRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QRView(Context context) {
        super(context);
        init();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        qr = (ImageView)findViewById(R.id.qr_view_qr);
        // The existing params object is edited in place and is read when the child is measured.
        LayoutParams pp = (LayoutParams)qr.getLayoutParams();
        pp.width = width;
        pp.height = width;

        logo = (ImageView) findViewById(R.id.qr_view_logo);
        pp = (LayoutParams) logo.getLayoutParams();
        pp.width = logoWidth;
        pp.height = logoWidth;
    }

    public void setIcon(int resId) {
        logo.setImageResource(resId);
    }

    public void setQRImage(Bitmap image) {
        this.qr.setImageBitmap(image);
    }

}
