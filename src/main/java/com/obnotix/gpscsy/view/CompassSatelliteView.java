/*
 * Draws a square sky plot of satellites over a background image, turned by a compass heading.
 * Callers pass a heading and a list of GpsSatellite through setData, which stores both and
 * redraws. onDraw rotates the canvas by the negative heading about the centre and draws the
 * background scaled to the view. It then places one icon per satellite at a point that
 * radarLocation derives from the satellite's azimuth and elevation. The separate list and degree
 * setters store values without triggering a redraw.
 */
package com.obnotix.gpscsy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.view.View;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.util.PublicUtil;
import com.obnotix.gpscsy.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CompassSatelliteView extends View {

    private float mDegree = 0f;
    private Bitmap backgroundBitmap;
    private Paint mIconPaint;
    private Paint mTextPaint;
    private List<GpsSatellite> satelliteList = new ArrayList<>();
    /**
     * Side of the square satellite icon in pixels, from 14 dp; getBitmap scales icon resources to
     * this size.
     */
    private final int satelliteSize = ScreenUtils.dp2px(getContext(),14);
    private boolean isHaveSatelliteType;
    private List<Integer> satelliteTypeData = new ArrayList<>();

    public CompassSatelliteView(Context context) {
        super(context);
        initView();
    }

    public CompassSatelliteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CompassSatelliteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setData(float mDegree, List<GpsSatellite> satelliteList) {
        this.mDegree = mDegree;
        // The caller's list is kept by reference, so changes the caller makes to it later show up
        // on the next draw.
        this.satelliteList = satelliteList;
        invalidate();
    }


    public List<GpsSatellite> getSatelliteList() {
        return satelliteList;
    }

    public void setSatelliteList(List<GpsSatellite> satelliteList) {
        // Unlike setData this does not call invalidate, so the new list is seen only at the next
        // redraw.
        this.satelliteList = satelliteList;
    }

    public float getDegree() {
        return mDegree;
    }

    public void setDegree(float mDegree) {
        this.mDegree = mDegree;
    }

    public boolean isHaveSatelliteType() {
        return isHaveSatelliteType;
    }

    public void setHaveSatelliteType(boolean haveSatelliteType) {
        isHaveSatelliteType = haveSatelliteType;
    }

    public List<Integer> getSatelliteTypeData() {
        return satelliteTypeData;
    }

    public void setSatelliteTypeData(List<Integer> satelliteTypeData) {
        this.satelliteTypeData = satelliteTypeData;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is forced to the width, so the view is square and onDraw can use one size for
        // both axes.
        setMeasuredDimension(width, width);
    }

    /**
     * 初始化view
     */
    protected void initView() {
        backgroundBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.satellite_background_icon);
        mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//图标画笔
        mTextPaint = new Paint();

        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.parseColor("#FFFFFF"));
        mTextPaint.setTextSize(30);

        // 卫星默认显示值
        satelliteBitmap=getBitmap(R.drawable.satellite_default);
    }

    // 绘制卫星资源
    private Bitmap satelliteBitmap;
    /**
     * Set after the first rescale of backgroundBitmap, so onDraw scales it again only when the
     * view width no longer matches.
     */
    private boolean isBackgroundBitmapChangeSize;
    private Bitmap getBitmap(int id){
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);
        int newWidth = satelliteSize;
        return PublicUtil.changeBitmapSize(bmp,newWidth,newWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = Math.min(getMeasuredWidth(), getMeasuredHeight());

        int mCenterX = width / 2;
        int mCenterY = width / 2;

        int mRadius = Math.min(mCenterX, mCenterY);
        canvas.save();

        // Rotating by the negative heading turns background and icons together, so the plot turns
        // against the heading.
        canvas.rotate(-this.mDegree, mCenterX, mCenterY);

        //changeBitmapSize
        if (!isBackgroundBitmapChangeSize || backgroundBitmap.getWidth() != width){
            // The scaled bitmap replaces the field, so the width check above compares against the
            // already scaled image.
            backgroundBitmap = PublicUtil.changeBitmapSize(backgroundBitmap,width,width);
            isBackgroundBitmapChangeSize = true;
        }
        canvas.drawBitmap(backgroundBitmap, 0, 0, mIconPaint);

        if (satelliteList==null) return;
        for (GpsSatellite satellite : satelliteList) {
            // Each satellite is placed from its elevation and azimuth alone; every satellite uses
            // the same icon.
            radarLocation(canvas,mCenterX,mCenterY,mRadius,satellite.getElevation(),satellite.getAzimuth());
        }
        canvas.restore();
        canvas.save();
    }

    private void radarLocation(Canvas canvas,int mCenterX,int mCenterY,int mRadius,float ele,float azi){
        // 定位
        // 角度转范围
        ele = mRadius * (90 - ele);

        // 角度
        double v = azi * Math.PI / 180;

        // Azimuth feeds sin for x and cos for y, and y is subtracted below, so 0 degrees points up
        // and angles grow clockwise: azimuth 90, elevation 0 and radius 300 give offsetX 300 and
        // offsetY 0, the right edge.
        double v1 = ele * Math.sin(v);
        double v2 = ele * Math.cos(v);

        // The distance from the centre is mRadius * (90 - elevation) / 90, so 90 degrees sits at
        // the centre and 0 at mRadius. For example, radius 300 and elevation 30 give 200 px.
        int offsetX = (int) (v1 / 90);
        int offsetY = (int) (v2 / 90);

        int left = mCenterX + offsetX;
        // Screen y grows downward, so the upward component is subtracted from the centre.
        int top =  mCenterY - offsetY;

        // 位置
        canvas.drawBitmap(satelliteBitmap, left - satelliteBitmap.getWidth() / 2, top - satelliteBitmap.getHeight() / 2, mIconPaint);

    }

    // 仰角转范围
    private float elevationToRadius(float radio, float ele){
        float w = (radio/2) - satelliteSize/2f;
        // 仰视角的比例缩放
        return w*(1-(ele/90));
    }

    // 画
    private void drawSatelliteBitmap(Canvas canvas, float x, float y,Bitmap bitmap){
        canvas.drawBitmap(bitmap,x - bitmap.getWidth()/2f ,y-bitmap.getHeight()/2f,mIconPaint);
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
