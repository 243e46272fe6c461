/*
 * Draws the adapter's items centred on currentItem and greys out the neighbours. Drags are turned
 * into whole-row steps. Every change goes through the two-argument setCurrentItem, which wraps or
 * clamps, then notifies listeners and redraws. Row height is the view height split by
 * visibleItems.
 */
package com.obsalin.BabyWatch.UI.CustomView.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obsalin.BabyWatch.UI.CustomView.WheelView.Adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items: the current item in the middle, highlighted, with its
 * neighbours above and below. Dragging turns it by whole items.
 */
public class WheelView extends View {

    private static final int ITEM_HEIGHT_DP = 40;

    private NumericWheelAdapter viewAdapter;
    private int currentItem = 0;
    /**
     * Drawing covers rows -count/2..count/2, so an even count such as 4 draws five rows (-2..2).
     */
    private int visibleItems = 5;
    private boolean isCyclic = false;
    /**
     * Called in the order added, each with the old and new index.
     */
    private List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private Paint paint;
    /**
     * The Y from which the next step is counted; the unconsumed rest of a drag is carried here.
     */
    private float lastTouchY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    // The change is immediate, animated or not. A cyclic wheel wraps, any other clamps.
    public void setCurrentItem(int index, boolean animated) {
        int count = viewAdapter.getItemsCount();
        if (isCyclic) {
            // The double modulo keeps negatives in range: count 12, index -1 gives (-1 + 12) % 12
            // = 11.
            index = (index % count + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        // Listeners hear nothing when the index lands where it already was, for example when
        // clamping at an end.
        if (index != currentItem) {
            int oldValue = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, oldValue, currentItem);
            }
            invalidate();
        }
    }

    private int getItemHeight() {
        return getHeight() / visibleItems;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each row is 40dp truncated to whole pixels before multiplying: density 2.75 gives 110 px
        // per row, 550 px for five rows. resolveSize lets the parent's spec cap or fix it.
        int height = (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density) * visibleItems;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        int count = viewAdapter.getItemsCount();
        paint.setTextSize(itemHeight / 2f);
        for (int i = -visibleItems / 2; i <= visibleItems / 2; i++) {
            int index = currentItem + i;
            if (isCyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(i == 0 ? 0xFF333333 : 0xFFAAAAAA);
            // This baseline centres the text on its row.
            float y = getHeight() / 2f + i * itemHeight - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(viewAdapter.getItemText(index), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                // Stops a scrolling parent from taking over the drag once it starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up by one row height shows the next item.
                int steps = (int) ((lastTouchY - event.getY()) / getItemHeight());
                if (steps != 0) {
                    setCurrentItem(currentItem + steps);
                    // Only the distance of whole steps is consumed: with 40 px rows, a 95 px drag
                    // up moves two items and keeps 15 px toward the next.
                    lastTouchY -= steps * getItemHeight();
                }
                break;
        }
        // Returning true for every action, ACTION_DOWN included, keeps the later MOVE events
        // coming to this view.
        return true;
    }
}
