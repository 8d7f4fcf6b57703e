package com.cydeto.Icons;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the icons pager as its only child. It does not clip its children, so the neighbouring
 * pages show beside a pager narrower than the screen.
 */
public class PagerContainer extends FrameLayout {

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public ViewPager getViewPager() {
        return (ViewPager) getChildAt(0);
    }
}
