// Stand-in for com.rokoder.android.lib.support.v4.widget.GridViewCompat (not served). The
// library back-ported GridView's choice mode (setChoiceMode, setItemChecked,
// getCheckedItemCount, getCheckedItemPositions) to old Android; on this SDK GridView has them.
package com.rokoder.android.lib.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewCompat extends GridView {

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
