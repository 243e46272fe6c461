/*
 * Maps wheel indexes to consecutive integers, both ends included.
 */
package com.obsalin.BabyWatch.UI.CustomView.WheelView.Adapters;

import android.content.Context;

/**
 * The numbers minValue..maxValue as wheel items.
 */
public class NumericWheelAdapter {

    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        // Both ends count: 1..12 gives 12 items.
        return maxValue - minValue + 1;
    }

    public String getItemText(int index) {
        // Index 0 gives minValue; for 1..12, index 11 gives "12".
        return String.valueOf(minValue + index);
    }
}
