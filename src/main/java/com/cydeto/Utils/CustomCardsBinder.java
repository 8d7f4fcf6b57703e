/*
 * Contract for cards: build the view, report visibility, attach click handlers.
 */
package com.cydeto.Utils;

import android.view.View;

public interface CustomCardsBinder {
	public View bind();
	
	public boolean isVisible();
	
	public void bindClickEvents();
}
