package com.cydeto.Icons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * The app's absolute layout: each child sits at the x/y of its MyAbsoluteLayout.LayoutParams
 * (the platform's AbsoluteLayout params, inherited under this name), offset by the padding.
 */
@SuppressWarnings("deprecation")
public class MyAbsoluteLayout extends AbsoluteLayout {

    public MyAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
