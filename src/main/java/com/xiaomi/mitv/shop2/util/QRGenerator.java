/*
 * Turns text into a square black-and-white Bitmap. ZXing's QRCodeWriter encodes the text into a
 * BitMatrix with fixed hints, and each cell is copied into an ARGB_8888 pixel array.
 */
package com.xiaomi.mitv.shop2.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes for the pay, login and address screens: black on white, QR_SIZE pixels square.
 */
public class QRGenerator {
    private static final String TAG = "QRGenerator";
    public static final int QR_SIZE = 400;

    /** The QR code of the text, or null when the text is empty or cannot be encoded. */
    public static Bitmap create2DCode(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text encode as written; the other hints set level M error
        // correction and a quiet-zone margin of 1.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        } catch (WriterException e) {
            // An encoding failure, such as text too long for a QR code, is logged and gives null.
            Log.e(TAG, "cannot encode " + text, e);
            return null;
        }
        // The size is read back from the matrix instead of assuming QR_SIZE.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // A set bit is drawn black and every other pixel white, so the bitmap has no
                // transparent areas.
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
