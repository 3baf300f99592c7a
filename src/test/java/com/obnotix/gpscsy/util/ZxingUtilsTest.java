package com.obnotix.gpscsy.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZxingUtilsTest {

    @Test
    public void qrCodeDecodesBackToItsText() throws Exception {
        String url = "https://example.com/download?app=GPS工具箱";
        // As the share screen makes it: transparent modules on white.
        Bitmap bitmap = ZxingUtils.createQRCodeBitmap(url, 400, 400, "UTF-8", "H", "0", Color.TRANSPARENT, Color.WHITE);
        int[] pixels = new int[400 * 400];
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)));
        assertEquals(url, new QRCodeReader().decode(binary).getText());
    }
}
