/*
 * Draws a sound-level gauge: a background dial, a needle rotated in proportion to the value, and
 * the value as text at the centre. setData clamps its input to 0..120 and redraws. onDraw maps
 * that value onto a 301-degree sweep and rotates the canvas about the view centre to draw the
 * needle. It then restores the canvas and prints the number upright.
 */
package com.obnotix.gpscsy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.util.PublicUtil;

public class DecibelView extends View {
    /**
     * Sweep in degrees for the full range, 180 + 121 = 301.
     */
    private int mViewAangle = 180+121;//圆弧角度
    private float currentProgress = 0;
    private int overallProgram = 120;
    private Paint mIconPaint;
    private Paint mTextPaint;

    private Bitmap backgroundBitmap;
    private Bitmap pointerBitmap;

    public DecibelView(Context context) {
        super(context);
        initView();
    }

    public DecibelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Height is always 0.773 of the width, e.g. 1000 px wide gives 773 px tall.
        setMeasuredDimension(width,(int) (width * 0.773));

    }

    public void initView() {

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.decibel_background);
        pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.decibel_index);

        mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//图标画笔

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//文字画笔
        mTextPaint.setColor(Color.parseColor("#D1241A"));
        mTextPaint.setTextSize(70);
        mTextPaint.setAntiAlias(true);
    }

    public void setData(double data) {
        // Out-of-range values are clamped rather than rejected: -5 draws as 0 and 150 as 120.
        if (data<0){
            currentProgress = 0;
        }else if (data>overallProgram){
            currentProgress = overallProgram;
        }else currentProgress = (float) data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int cWidth = getMeasuredWidth();
        int cHeight = getMeasuredHeight();

        int mCenterX = getMeasuredWidth() / 2;
        int mCenterY = getMeasuredHeight() / 2;
        // 1:背景
        backgroundBitmap = PublicUtil.changeBitmapSize(backgroundBitmap,cWidth , cHeight);
        canvas.drawBitmap(backgroundBitmap, 0,0, mIconPaint);

        // 2:指针
        int pointerHeight = (int) (cHeight * 0.353);
        // Needle height is 0.353 of the view height and its width 0.7666 of that, e.g. a 773 px
        // view gives a 208 x 272 needle.
        pointerBitmap = PublicUtil.changeBitmapSize(pointerBitmap,(int) (pointerHeight * 0.7666), pointerHeight);

        // A value of 60 gives 60 / 120 * 301 = 150.5 degrees of clockwise rotation from the
        // needle's drawn position.
        float angle = currentProgress/ overallProgram * mViewAangle;
        // Concatenating a float keeps its decimal, so 60 is shown as "60.0".
        String s = "" + currentProgress;
        float w = getTextWidth(mTextPaint, s);

        int h = (int) getTextHeight(mTextPaint, s);
        int top = h - 21;

        canvas.save();
        // Only the needle is drawn inside this rotation; the text drawn after restore stays
        // upright.
        canvas.rotate(angle, mCenterX, mCenterY);

        canvas.drawBitmap(pointerBitmap, mCenterX - pointerBitmap.getWidth() / 3 * 2 - 0.5f,  (mCenterY  - top - 8), mIconPaint);



        canvas.restore();
        canvas.save();
        // 3:当前值
        canvas.drawText(s, mCenterX - w / 2f, mCenterY + top / 2f, mTextPaint);

    }

    private float getTextWidth(Paint mTextPaint, String str) {
        return mTextPaint.measureText(str, 0, str.length());
    }

    private float getTextHeight(Paint mTextPaint, String str) {
        Rect rect = new Rect();
        mTextPaint.getTextBounds(str, 0, str.length(), rect);
        return rect.height();
    }

}
