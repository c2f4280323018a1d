/*
 * A horizontal scroll view whose onInterceptTouchEvent always returns false, so it never takes
 * touch streams away from its child views.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class PuzzleScrollView extends HorizontalScrollView {

	public PuzzleScrollView(Context context) {
		super(context);
	}
	
	public PuzzleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}
	
}
