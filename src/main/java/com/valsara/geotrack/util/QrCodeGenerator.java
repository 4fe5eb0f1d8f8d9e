/*
 * Renders text as a barcode image in the given format: ZXing's MultiFormatWriter produces a bit
 * matrix, which is copied pixel by pixel into an RGB_565 Bitmap. It returns null instead of
 * throwing when either requested dimension is below 2, when encoding fails, or when the bitmap
 * cannot be allocated.
 */
package com.valsara.geotrack.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import kotlin.jvm.internal.Intrinsics;

public final class QrCodeGenerator {
    public static final QrCodeGenerator INSTANCE;

    public final Bitmap encode(int maxWidth, int maxHeight, String contentsToEncode, BarcodeFormat format) {
        if ((maxWidth >= 2) && (maxHeight >= 2)) {
            BitMatrix bitMatrix;
            try {
                bitMatrix = new MultiFormatWriter().encode(contentsToEncode, format,
                        maxWidth, maxHeight, null);
                Intrinsics.checkExpressionValueIsNotNull(bitMatrix, "MultiFormatWriter().enco…axWidth, maxHeight, null)");
            } catch (Exception e) {
                return null;
            }

            int bWidth = bitMatrix.getWidth();
            int bHeight = bitMatrix.getHeight();
            // Row-major pixel buffer: pixel (i, j) sits at j * bWidth + i, and setPixels below
            // reads it back with bWidth as its stride.
            int[] bPix = new int[bWidth * bHeight];

            for (int j = 0; j < bHeight; ++j) {
                int n1i = j * bWidth;

                for (int i = 0; i < bWidth; ++i) {
                    // Set bits become opaque black (0xFF000000) and clear bits become white
                    // (0xFFFFFFFF).
                    bPix[n1i + i] = bitMatrix.get(i, j) ? -16777216 : -1;
                }
            }

            Bitmap bitmap;

            try {
                bitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.RGB_565);
                Intrinsics.checkExpressionValueIsNotNull(bitmap, "Bitmap.createBitmap(widt…t, Bitmap.Config.RGB_565)");
            } catch (Error e) {
                return null;
            }

            bitmap.setPixels(bPix, 0, bWidth, 0, 0, bWidth, bHeight);
            return bitmap;
        } else {
            return null;
        }
    }

    private QrCodeGenerator() {
    }

    static {
        QrCodeGenerator qrCodeGenerator = new QrCodeGenerator();
        INSTANCE = qrCodeGenerator;
    }
}
