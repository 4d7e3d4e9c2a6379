/*
 * Draws a gauge needle: a filled hub at the centre of a square area, plus a tapered four-sided
 * pointer rotated about that centre by a percentage. onMeasure works out the square bounds and
 * radius, and onDraw uses them, so drawing depends on a prior measure pass. setPercentage stores
 * the value and requests both a relayout and a redraw. The colour comes from the first attribute
 * of the PointerView styleable, defaulting to white.
 */
package com.torsavo.hybridinverter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torsavo.hybridinverter.R;

/**
 * <p/>
 * 指针
 */
public class PointerView extends View {
    /**
     * Square bounds centred in the view, recomputed in each onMeasure.
     */
    private RectF mArcRect     = new RectF();
    private float arcDiameter; //弧的直径
    private float mArcRadius       = 0;//弧的半径
    /**
     * 0 to 100 maps to 0 to 180 degrees of rotation. Values outside that range are not clamped.
     */
    private float mPercentage      = 0;//百分比

    private int mPointerColor;
    private RadialGradient mGradient;
    private Paint          mArcPaint       = new Paint();
    private Paint          mPointer        = new Paint();

    public PointerView(Context context) {
        this(context, null);
    }

    public PointerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PointerView, defStyleAttr, defStyleAttr);
        mPointerColor = typedArray.getColor(0, Color.WHITE);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //指针
        mArcPaint.setColor(mPointerColor);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.FILL);
        // The hub radius is one twentieth of the arc radius; a radius of 200 gives a hub of 10.
        canvas.drawCircle(mArcRect.centerX(), mArcRect.centerY(), mArcRadius / 20, mArcPaint);

        // The needle is hub-wide at the centre and one third of that at its far end, which lies at
        // 0.8 of the radius. A radius of 200 gives half-widths of 10 and about 3.3 and a length of
        // 160.
        float startX = mArcRadius / 20 / 3;
        float startY = mArcRadius / 20;
        float tipHeight = mArcRadius * 0.8f;

        Path translatePath = new Path();
        translatePath.moveTo(mArcRect.centerX() - tipHeight, mArcRect.centerY() + startX);
        translatePath.lineTo(mArcRect.centerX() - tipHeight, mArcRect.centerY() - startX);
        translatePath.lineTo(mArcRect.centerX(), mArcRect.centerY() - startY);
        translatePath.lineTo(mArcRect.centerX(), mArcRect.centerY() + startY);
        translatePath.close();
        mPointer = new Paint();
        mPointer.setColor(mPointerColor);
        mPointer.setStyle(Paint.Style.FILL);
        // Positive canvas angles turn clockwise, so the needle points left at 0%, up at 50% and
        // right at 100%. The hub is round, so rotating only now leaves it unaffected.
        canvas.rotate(mPercentage * 180 / 100, mArcRect.centerX(), mArcRect.centerY());
        canvas.drawPath(translatePath, mPointer);
    }

    protected void setPercentage(float percentage) {
        mPercentage = percentage;
        // requestLayout triggers a new measure pass, and invalidate redraws with the new angle.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The smaller of the mMeasuredHeight and mMeasuredWidth
        int min = Math.min(width, height);
        // Layout center
        float top;  // Y of circle bounds rect
        float left; // X of circle bounds rect
        // Size of circle being drawn
        // Calculating the radius of the available area
        arcDiameter = min - getPaddingLeft();
        mArcRadius = arcDiameter / 2;
        // Calculating the top, left corner of the bounds rect
        top = height / 2 - (arcDiameter / 2);
        left = width / 2 - (arcDiameter / 2);
        mArcRect.set(left, top, left + arcDiameter, top + arcDiameter);
        // The superclass still sets the measured size from the specs. The geometry above does not
        // change it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
