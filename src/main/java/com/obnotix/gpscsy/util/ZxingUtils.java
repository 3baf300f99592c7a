/*
 * Builds an Android Bitmap holding a QR code for a string, using zxing's QRCodeWriter. All three
 * public overloads follow the same path. Non-empty hint strings go into a hint table, the writer
 * produces a BitMatrix of the requested size, and each module is copied into a row-major pixel
 * array as a foreground or background colour. That array is then written into a new ARGB_8888
 * bitmap. The second and third overloads pass the result to addLogo to paint a centred, scaled
 * logo, and the third can take each dark pixel's colour from a scaled background image.
 */
package com.obnotix.gpscsy.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * Holds only static methods and no fields, so calls need no instance and share no state.
 */
public class ZxingUtils {

    /**
     * 生成二维码 要转换的地址或字符串,可以是中文
     *
     * @param content 字符串内容
     * @param width    二维码宽度
     * @param height   二维码高度
     * @param character_set 字符集/字符转码格式 (支持格式:{@link com.google.zxing.EncodeHintType#CHARACTER_SET})  传null时，zxing源码默认使用 "ISO-8859-1"
     * @param error_correction 容错级别 (支持级别:{@link com.google.zxing.EncodeHintType#ERROR_CORRECTION})  传null时，zxing源码默认使用 "L"
     * @param margin 二维码边框距离 (支持级别:{@link com.google.zxing.EncodeHintType#MARGIN})   传null时，zxing源码默认使用 "1"
     * @param color_black 黑色色块的自定义颜色值
     * @param color_white 白色色块的自定义颜色值
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String character_set, String error_correction, String margin, int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            // Null and "" both count as empty here, so missing content gives null instead of
            // reaching the encoder.
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            // Only negative sizes are turned away here; zero passes this check and goes on to the
            // encoder.
            return null;
        }
        // Only WriterException from the encoder is caught below; it is printed and the method
        // falls through to return null.
        try {
            /** 1.设置二维码相关配置,生成BitMatrix(位矩阵)对象 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                // A hint is added only for a non-empty string, so an empty string behaves like
                // null and leaves zxing's own default in place.
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            // 空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            // Row-major fill: pixel (x, y) lands at index y * width + x, e.g. x 3, y 2 with width
            // 100 gives 203, which matches the stride passed to setPixels below.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = color_black;  //黑色色块像素设置
                    } else {
                        pixels[y * width + x] = color_white;  // 白色色块像素设置
                    }
                }
            }
            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Offset 0 and stride width tell setPixels that each row of the array starts width
            // entries after the previous one, covering the whole bitmap.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the first overload, then draws logo at the centre when it is non-null.
     * logoPercent is range-checked inside addLogo.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String character_set, String error_correction, String margin,
                                            int color_black, int color_white, Bitmap logo, float logoPercent) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            /** 1.设置二维码相关配置,生成BitMatrix(位矩阵)对象 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            // 空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = color_black;  //黑色色块像素设置
                    } else {
                        pixels[y * width + x] = color_white;  // 白色色块像素设置
                    }
                }
            }
            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,之后返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            /** 5.为二维码添加logo图标 */
            if (logo != null) {
                // addLogo composes onto a new bitmap of the same size, so in this case the plain
                // code bitmap is not the one returned.
                return addLogo(bitmap, logo, logoPercent);
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 生成二维码 要转换的地址或字符串,可以是中文
     *
     * @param content 字符串内容
     * @param width    二维码宽度
     * @param height   二维码高度
     * @param character_set 字符集/字符转码格式 (支持格式:{@link com.google.zxing.EncodeHintType#CHARACTER_SET})  传null时，zxing源码默认使用 "ISO-8859-1"
     * @param error_correction 容错级别 (支持级别:{@link com.google.zxing.EncodeHintType#ERROR_CORRECTION})  传null时，zxing源码默认使用 "L"
     * @param margin 二维码边框距离 (支持级别:{@link com.google.zxing.EncodeHintType#MARGIN})   传null时，zxing源码默认使用 "1"
     * @param color_black 黑色色块的自定义颜色值
     * @param color_white 白色色块的自定义颜色值
     * @param background   要变成彩色的图片
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String character_set, String error_correction, String margin,
                                            int color_black, int color_white, Bitmap logo, float logoPercent, Bitmap background) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            /** 1.设置二维码相关配置,生成BitMatrix(位矩阵)对象 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            // 空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */

            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            //实现一个功能：让二维码显示成彩色的，与一张彩色图片之中对应位置的相同。
            //彩色图片缩放的尺寸是生成的二维码的大小，同样的像素坐标点颜色相同。
            if (background!=null)background=Bitmap.createScaledBitmap(background,width,height,false);
            // background has just been scaled to exactly width x height with filtering off
            // (nearest neighbour), so getPixel(x, y) in the loop addresses the matching point of
            // the image for every pixel.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                    if (bitMatrix.get(x, y)) {
                        if (background!=null){
                            // Only dark modules take the image colour; light modules keep
                            // color_white, and color_black is not used at all whenever a
                            // background is given.
                            pixels[y * width + x] = background.getPixel(x, y);  //使用图片
                        }else pixels[y * width + x] = color_black;  //用单色
                    } else {
                        pixels[y * width + x] = color_white;  // 白色色块像素设置
                    }
                }
            }

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

                // logo and background are independent, so either, both or neither may be supplied.
                if (logo != null) {
                    return addLogo(bitmap, logo, logoPercent);
                }
                return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 在二维码中间添加Logo图案
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo, float logoPercent) {
        if (src == null) {
            return null;
        }
        if (logo == null) {
            return src;
        }
        //传参小于0获取大于1，则重置logoPercent为默认值
        if (logoPercent < 0 || logoPercent > 1) {
            // With 0.2 the logo spans a fifth of the code's width and a fifth of its height.
            logoPercent = 0.2f;
        }

        /** 1.获取原图片和Logo图片各自的宽、高值 */
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        /** 2.计算画布缩放的宽高比 */
        float scaleWidth = srcWidth * logoPercent / logoWidth;
        // Each factor makes the logo's size times the factor equal logoPercent of the code's size,
        // e.g. a 500 px code, a 200 px logo and 0.2 give 500 * 0.2 / 200 = 0.5. Width and height
        // are scaled separately, so a logo whose proportions differ from the code's is stretched.
        float scaleHeight = srcHeight * logoPercent / logoHeight;

        /** 3.使用Canvas绘制,合成图片 */
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The code is drawn before the scale is applied, so it keeps its full size and the logo is
        // painted over it.
        canvas.drawBitmap(src, 0, 0, null);
        // Scaling about the centre keeps that point fixed: with the numbers above the logo is
        // drawn from (150, 150) to (350, 350) in unscaled units, which maps to 200..300 px, a 100
        // px square in the middle of the 500 px code.
        canvas.scale(scaleWidth, scaleHeight, srcWidth / 2, srcHeight / 2);
        canvas.drawBitmap(logo, srcWidth / 2 - logoWidth / 2  , srcHeight / 2 - logoHeight / 2 , null);
        return bitmap;
    }
}
