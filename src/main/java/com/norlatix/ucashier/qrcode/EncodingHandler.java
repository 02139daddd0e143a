/*
 * Renders text as a QR code bitmap with ZXing, optionally stamping a logo in the centre.
 */
package com.norlatix.ucashier.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws QR codes for the cashier's scan-to-pay screens.
 */
public class EncodingHandler {
    /**
     * A size x size QR code of the text, black on white. With a logo, the logo is drawn in the
     * middle over a fifth of the width; the high error-correction level keeps the code readable.
     */
    public static Bitmap createQRCode(String text, int size, Bitmap logo) throws WriterException {
        // The UTF-8 character set lets non-ASCII text be encoded. A margin of 1 module keeps a
        // thin quiet zone instead of the library's wider default.
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        // The bitmap takes the matrix's own dimensions rather than the requested size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major ARGB pixels: set modules are opaque black and the rest opaque white,
                // so the result has no transparency.
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            // A 400-pixel code gets an 80-pixel logo square running from 160 to 240 on both axes.
            // The logo is scaled into that square whatever its own size.
            int logoSize = width / 5;
            int left = (width - logoSize) / 2;
            int top = (height - logoSize) / 2;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
        }
        return bitmap;
    }
}
