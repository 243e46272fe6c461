/*
 * Receives the wheel with its old and new item index after each change.
 */
package com.obsalin.BabyWatch.UI.CustomView.WheelView;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
