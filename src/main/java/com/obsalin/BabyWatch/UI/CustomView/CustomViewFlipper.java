/*
 * A ViewFlipper that plays separately configured animations for forward and backward moves, and
 * draws a row of page dots over its children. The constructor reads four animation resource ids
 * and two dot margins from XML attributes. showNext, showPrevious and startFlipping install the
 * matching animation pair before calling the base class. The overridden setters ignore id 0, so an
 * unset attribute keeps whatever animation was already set. dispatchDraw paints one dot per child,
 * highlighting the displayed child.
 */
package com.obsalin.BabyWatch.UI.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ViewFlipper;

import com.obsalin.BabyWatch.R;

/**
 * 可进行动画切换并且提供自定义切换动画的 ViewFlipper
 */

public class CustomViewFlipper extends ViewFlipper {
    private int previousInAnimResourceId;
    private int previousOutAnimResourceId;
    private int nextInAnimResourceId;
    private int nextOutAnimResourceId;

    /**
     * Both default margins are 0 dp, so they come to 0 px after conversion.
     */
    private static final int DEFAULT_TAB_BOTTOM_MARGIN = 0;
    private int tabBottomMargin;
    private static final int DEFAULT_TAB_ITEM_MARGIN = 0;
    private int tabItemMargin;
    private int radius;

    private Paint paintCurrent;
    private Paint paintNormal;

    /**
     * Kept so the show methods can load animations by resource id.
     */
    private Context context;

    public CustomViewFlipper(Context context) {
        this(context, null);
    }

    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // A missing animation gives resource id 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomViewFlipper);
        previousInAnimResourceId = typedArray.getResourceId(R.styleable.CustomViewFlipper_animPreviousIn, 0);
        previousOutAnimResourceId = typedArray.getResourceId(R.styleable.CustomViewFlipper_animPreviousOut, 0);
        nextInAnimResourceId = typedArray.getResourceId(R.styleable.CustomViewFlipper_animNextIn, 0);
        nextOutAnimResourceId = typedArray.getResourceId(R.styleable.CustomViewFlipper_animNextOut, 0);
        // The margins are read in pixels. The dp defaults are converted with the display metrics.
        tabItemMargin = typedArray.getDimensionPixelSize(R.styleable.CustomViewFlipper_dotMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TAB_ITEM_MARGIN, getResources().getDisplayMetrics()));
        tabBottomMargin = typedArray.getDimensionPixelSize(R.styleable.CustomViewFlipper_dotsBottomMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TAB_BOTTOM_MARGIN, getResources().getDisplayMetrics()));
        typedArray.recycle();

        initTab();
    }

    private void initTab() {
        paintCurrent = new Paint();
        paintCurrent.setColor(getResources().getColor(R.color.blue_6699ff));
        paintCurrent.setAntiAlias(true);

        paintNormal = new Paint();
        paintNormal.setColor(getResources().getColor(R.color.white_ffffff));
        paintNormal.setAntiAlias(true);

        // The dot radius is a fixed 10 px and is not read from attributes.
        radius = 10;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dots are drawn after the children, so they appear on top of the pages.
        super.dispatchDraw(canvas);

        // This centers the row: the spacing is 2r + m, so the first dot sits (n - 1)(r + m/2) left
        // of center, using integer arithmetic. For example, width 400, r 10, m 20 and n 3 give 200
        // - 20 * 2 = 160, so the dots are at 160, 200 and 240.
        float dotCenterX = getWidth() / 2 - (radius + tabItemMargin / 2) * (getChildCount() - 1);
        // Dot centers sit tabBottomMargin px above the bottom edge, and on the edge itself with
        // the default 0.
        float dotCenterY = getHeight() - tabBottomMargin;

        canvas.save();
        for (int i = 0; i < getChildCount(); i++) {
            if (i == getDisplayedChild()) {
                canvas.drawCircle(dotCenterX, dotCenterY, radius, paintCurrent);
            } else {
                canvas.drawCircle(dotCenterX, dotCenterY, radius, paintNormal);
            }

            dotCenterX += getRadius() * 2 + getTabItemMargin();
        }

        canvas.restore();
    }

    @Override
    public void showPrevious() {
        // The previous pair is set before the base call so this transition uses it.
        setInAnimation(context, previousInAnimResourceId);
        setOutAnimation(context, previousOutAnimResourceId);
        super.showPrevious();
    }

    @Override
    public void showNext() {
        setInAnimation(context, nextInAnimResourceId);
        setOutAnimation(context, nextOutAnimResourceId);
        super.showNext();
    }

    @Override
    public void setInAnimation(Context context, int resourceID) {
        // Id 0 comes from an unset attribute. Skipping it leaves the current animation in place,
        // and this also applies to outside callers.
        if (resourceID > 0) {
            super.setInAnimation(context, resourceID);
        }
    }

    @Override
    public void setOutAnimation(Context context, int resourceID) {
        if (resourceID > 0) {
            super.setOutAnimation(context, resourceID);
        }
    }

    @Override
	public void startFlipping() {
        // Flipping moves forward, so the next pair is installed before it starts.
        setInAnimation(context, nextInAnimResourceId);
        setOutAnimation(context, nextOutAnimResourceId);
        super.startFlipping();
	}

    public Paint getPaintCurrent() {
        return paintCurrent;
    }

    public Paint getPaintNormal() {
        return paintNormal;
    }

    public int getRadius() {
        return radius;
    }

    public int getTabItemMargin() {
        return tabItemMargin;
    }
}
