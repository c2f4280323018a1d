package com.elrilio.games.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Scrolled by code only: takes no touch, so ScrollableCanvas and the pieces get every one.
 */
public class FakeHorizontalScrollView extends HorizontalScrollView {

	public FakeHorizontalScrollView(Context context) {
		super(context);
	}

	public FakeHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}
