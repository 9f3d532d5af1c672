package com.mirivik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The main menu's parent.
 */
public class SwipeTabsLayout extends FrameLayout {
    public SwipeTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While a gesture on the version circle runs, neither this layout nor its parents take the
     * touch from the menu.
     */
    public void setVersionGestureActive(boolean active) {
        requestDisallowInterceptTouchEvent(active);
    }
}
