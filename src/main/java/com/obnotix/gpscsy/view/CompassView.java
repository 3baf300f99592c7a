/*
 * Draws a compass as a rotating dial image under a fixed pointer image in a square view.
 * setmDegree stores a heading and redraws unless the view is locked. onDraw rotates only the dial
 * by the negative heading about the centre. It then draws the pointer upright, 0.66 of the view's
 * side tall, keeping the pointer image's width-to-height ratio.
 */
package com.obnotix.gpscsy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.util.PublicUtil;

public class CompassView extends View {

    private float mDegree = 0f;
    /**
     * While true, setmDegree drops new headings, so the dial stays at its last angle.
     */
    private boolean isLock = false;

    private Bitmap backgroundBitmap;
    private Bitmap pointerBitmap;

    private Paint mIconPaint;


    /**
     * Pointer height as a fraction of the view's side.
     */
    private double pointerRatio = 0.66;
    public CompassView(Context context) {
        super(context);
        initView();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public float getmDegree() {
        return mDegree;
    }

    public void setmDegree(float mDegree) {
        if (isLock) return;
        this.mDegree = mDegree;
        invalidate();
    }

    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measure(widthMeasureSpec);
        // Only the width spec is measured; the height spec is not read and the view is made
        // square.
        setMeasuredDimension(width, width);
    }

    //测量视图(如果没有指定确切的值，默认大小为250)
    protected int measure(int measureSpec) {
        // An UNSPECIFIED spec yields 250 px; EXACTLY and AT_MOST both take the spec's size as is.
        int result = 250;
        int specMode = MeasureSpec.getMode(measureSpec);
        if (specMode == MeasureSpec.UNSPECIFIED) {//未指定尺寸，这种情况不多，一般都是父控件是AdapterView，通过measure方法传入的模式
            result = 250;
        } else {
            result = MeasureSpec.getSize(measureSpec);//父控件不限制
        }
        return result;
    }

    /**
     * 初始化view
     */
    protected void initView() {
        // 仪表盘
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_background1);
        // 指针
        pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_pointer1);

        mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//图标画笔
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int mCenterX = getMeasuredWidth() / 2;
        int mCenterY = getMeasuredHeight() / 2;

        int mRadius = Math.min(mCenterX, mCenterY);

        int width = Math.min(getMeasuredWidth(), getMeasuredHeight());

        // 仪表盘
        canvas.save();
        canvas.rotate(-this.mDegree, mCenterX, mCenterY);

        // The rescaled bitmap replaces the field, so each draw scales from the result of the
        // previous one.
        backgroundBitmap = PublicUtil.changeBitmapSize(backgroundBitmap, width, width);
        canvas.drawBitmap(backgroundBitmap, 0, 0, mIconPaint);
        // Restoring before the pointer limits the rotation to the dial.
        canvas.restore();

        // 指针
        canvas.save();
        double ratio = pointerBitmap.getWidth()*1d/pointerBitmap.getHeight();
        int height=(int)(width*pointerRatio);
        // e.g. a 600 px side gives height 396; a 40 x 200 pointer image has ratio 0.2, so w is 79.
        int w=(int)(height*ratio);
        pointerBitmap = PublicUtil.changeBitmapSize(pointerBitmap,w,height);
        canvas.drawBitmap(pointerBitmap,mCenterX - w /2, mCenterY-height/2, mIconPaint);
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
