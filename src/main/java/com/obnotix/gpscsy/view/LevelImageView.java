/*
 * Draws a bubble level: a fixed background circle and a bubble image whose position follows roll
 * and pitch angles. setAngle converts the angles into a point offset from centerPnt, pulls that
 * point back onto the rim when it lies outside the allowed radius, and redraws. onDraw sizes the
 * bitmaps on its first pass from the view size, then draws the background and the bubble. It swaps
 * in a centre icon when the bubble is within 3 px of centerPnt. centerPnt and the radii are set in
 * that first draw, so points set by setAngle before it use zero values.
 */
package com.obnotix.gpscsy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.util.PublicUtil;
import com.obnotix.gpscsy.util.ScreenUtils;

public class LevelImageView extends View {
    private Paint paint = new Paint();
    private Bitmap limitCircle;
    private Bitmap bubbleBall;
    private Bitmap centerIcon;
    /**
     * 仪器中心坐标
     */
    private PointF centerPnt = new PointF();
    /**
     * Top-left corner at which the bubble bitmap is drawn; it stays null until setAngle is called,
     * and drawBubble draws nothing while it is null.
     */
    private PointF bubblePoint;
    /**
     * 范围的半径
     */
    private float mLimitRadius = 0;
    /**
     * 气泡的半径
     */
    private float mBubbleRadius;
    /**
     * 倾斜角
     */
    private double pitchAngle = -90;
    /**
     * 横滚角
     */
    private double rollAngle = -90;

    /**
     * Inset in pixels, from 40 dp, between the view edge and the background image.
     */
    private final int space = ScreenUtils.dp2px(getContext(),40);

    public LevelImageView(Context context) {
        this(context, (AttributeSet) null);
    }

    public LevelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        limitCircle = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_background_icon);
        bubbleBall = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_bubble_icon);
        centerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_center_icon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measure(widthMeasureSpec);

        setMeasuredDimension(width, width);

    }

    //测量视图(如果没有指定确切的值，默认大小为250)
    protected int measure(int measureSpec) {
        int result = 250;
        int specMode = MeasureSpec.getMode(measureSpec);
        if (specMode == MeasureSpec.UNSPECIFIED) {//未指定尺寸，这种情况不多，一般都是父控件是AdapterView，通过measure方法传入的模式
            result = 250;
        } else {
            result = MeasureSpec.getSize(measureSpec);//父控件不限制
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mLimitRadius is zero only until this block has run once, so the bitmaps are resized a
        // single time.
        if (mLimitRadius == 0) {
            int min = Math.min(getMeasuredWidth(), getMeasuredHeight());

            // All three images are resized to the same square: the view side less the inset on
            // both sides, e.g. a 600 px side with a 120 px inset gives 360 px.
            myChangeBitmapSize(min-space*2,min-space*2);
            mLimitRadius = min / 2;
            mBubbleRadius = bubbleBall.getWidth() / 2;
            // The bubble is drawn from its top-left corner, so its resting point is the centre
            // minus the bubble radius. If the resized bubble is as wide as the background, this
            // works out to space, which puts a level bubble right over the background drawn at
            // (space, space).
            centerPnt.set(mLimitRadius - mBubbleRadius, mLimitRadius - mBubbleRadius);
        }

        // 绘制背景
        canvas.drawBitmap(limitCircle, space, space, paint);

        // 绘制小球气泡
        drawBubble(canvas);

    }

    private void myChangeBitmapSize(int w, int h) {
        limitCircle = PublicUtil.changeBitmapSize(limitCircle, w, h);
        bubbleBall = PublicUtil.changeBitmapSize(bubbleBall, w, h);
        centerIcon = PublicUtil.changeBitmapSize(centerIcon, w, h);
    }

    /**
     * 是否在仪器中心,偏移量小于3个像素，则认为在仪器中心
     *
     * @param point 坐标
     * @return true 在中心
     */
    private boolean isCenter(PointF point) {
        if (point == null) return false;
        // Each axis is checked separately, so the zone is a 3 px square around the centre rather
        // than a circle.
        return Math.abs(point.x - centerPnt.x) < 3 && Math.abs(point.y - centerPnt.y) < 3;
    }

    /**
     * 绘制气泡
     */
    private void drawBubble(Canvas canvas) {
        if (bubblePoint != null) {
            canvas.save();

            float x = bubblePoint.x;
            float y = bubblePoint.y;

            // Translating lets the bitmap be drawn at (0, 0); the restore below undoes the move
            // for later draws.
            canvas.translate(x, y);
            if (isCenter(bubblePoint)) {
                canvas.drawBitmap(centerIcon, 0, 0, paint);
            } else {
                canvas.drawBitmap(bubbleBall, 0, 0, paint);
            }
            canvas.restore();
        }

    }

    /**
     * 坐标转换;角度被缩放之后的坐标，相对于仪器中心的坐标。
     */
    private PointF convertCoordinate(double rollAngle, double pitchAngle, double limitSize) {
        // 横向角度
        double rollOffset = -rollAngle;
        // 纵向角度
        double pitchOffset = -pitchAngle;

        // 获取转换总角度，将范围换成90度仪器中心坐标原点
        double rollTranslateAngle = Math.toRadians(90);
        double pitchTranslateAngle = Math.toRadians(90);

        // 转换倾斜角是横滚角
        double rollLimitSize = limitSize / rollTranslateAngle;
        double pitchLimitSize = limitSize / pitchTranslateAngle;

        // Dividing by a quarter turn in radians makes pi/2 of tilt move the point the full
        // limitSize, e.g. limitSize 200 and roll 0.5 give 0.5 * 200 / 1.5708 ≈ 63.7 px right of
        // centre. The two negations cancel, so positive roll moves right and positive pitch moves
        // down.
        double x = centerPnt.x - rollOffset * rollLimitSize;
        double y = centerPnt.y - pitchOffset * pitchLimitSize;
        return new PointF((float) x, (float) y);
    }

    /**
     * 传入俯仰角和径向角。将pitchAngle和roolAngle按照 (0~1)*(垂直半径),缩放滚动位置坐标
     */
    public void setAngle(double rollAngle, double pitchAngle) {
        this.pitchAngle = pitchAngle;
        this.rollAngle = rollAngle;
        //  mLimitRadius 当前view的布局大小  ， mBubbleRadius 气泡球的半径大小.
        float size = mLimitRadius - mBubbleRadius;  //气泡可移动的范围半径
        // Conversion scales by mLimitRadius, while the clamp below uses size, the radius less the
        // bubble radius.
        this.bubblePoint = convertCoordinate(rollAngle, pitchAngle, mLimitRadius);

        // onCirclePoint edits bubblePoint in place, so its return value, the same object, is not
        // needed here.
        if (outLimit(this.bubblePoint, size)) {
            //在圆的外面
            onCirclePoint(bubblePoint, size);
        }
        invalidate();
    }

    /**
     * 传参之后的点是否超出了范围
     */
    private boolean outLimit(PointF point, float limitSize) {
        float v = (point.x - centerPnt.x) * (point.x - centerPnt.x) + (centerPnt.y - point.y) * (centerPnt.y - point.y);
        // Squared distances are compared to avoid a square root; a point exactly on the rim counts
        // as inside.
        return v - limitSize * limitSize > 0;
    }

    /**
     * 将气泡沿原方向移到范围圆的边上
     */
    private PointF onCirclePoint(PointF point, double limitSize) {
        float y1 = 0;
        float x1 = 0;

        // atan2 keeps the direction of the raw point, so the bubble moves along its line from
        // centerPnt: a point 300 px right and 400 px down with limit 100 lands 60 right and 80
        // down.
        double d = Math.atan2(point.y - centerPnt.y, point.x - centerPnt.x);

        double angle;
        if (d < 0) {
            // Adding 2 pi only maps the angle into 0..2 pi; cos and sin give the same values
            // either way.
            angle = d + Math.PI * 2;
        } else {
            angle = d;
        }
        x1 = (float) (centerPnt.x + Math.cos(angle) * limitSize);
        y1 = (float) (centerPnt.y + Math.sin(angle) * limitSize);
        point.set(x1, y1);
        return point;

    }

}
