package com.elrilio.games.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scrolled by code only: takes no touch, so ScrollableCanvas and the pieces get every one.
 */
public class FakeVerticalScrollView extends ScrollView {

	public FakeVerticalScrollView(Context context) {
		super(context);
	}

	public FakeVerticalScrollView(Context context, AttributeSet attrs) {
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
