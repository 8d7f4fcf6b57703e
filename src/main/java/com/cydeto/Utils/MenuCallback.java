/*
 * Callback that a menu host implements so other components can change the selected item, the app
 * bar offset listener, the toolbar color and a view's visibility. It extends Serializable, so it
 * can be stored as a Serializable extra.
 */
package com.cydeto.Utils;

import android.support.design.widget.AppBarLayout;

import java.io.Serializable;

public interface MenuCallback extends Serializable {

    void changeSelected(int position);
    void changeAppBarListener(AppBarLayout.OnOffsetChangedListener listener);
    void changeToolbarColor(int position, String state);
    void setVisibilityView(boolean isVisible);
}
