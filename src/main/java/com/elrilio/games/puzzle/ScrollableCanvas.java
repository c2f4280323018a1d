/*
 * Pans a scaled image canvas held in nested horizontal and vertical scroll views with one finger,
 * and passes every event to a scale detector. Each move scrolls by the finger's movement since the
 * last event, clamped so the scaled image's edges stop at the screen edges. A second finger going
 * down is intercepted and flags scaling, which stops panning until a finger-up event.
 * scaleGestureDetector, canvas and both scroll views must be set before any touch arrives.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ScrollableCanvas extends RelativeLayout {

    ScaleGestureDetector scaleGestureDetector;
    boolean isScaling;
    /**
     * Set when a second finger goes down; both flags are cleared on ACTION_UP.
     */
    boolean isIntercepting;
    private int startingX;
    private int startingY;

    ImageContainer canvas;
    HorizontalScrollView horizontalScrollView;
    ScrollView verticalScrollView;
    PinchListener pinchListener;

    public ScrollableCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN :
                isIntercepting = true;
                return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN :
                startingX = Math.round(event.getX());
                startingY = Math.round(event.getY());
                break;
            case MotionEvent.ACTION_MOVE : {
                if (!isScaling && !isIntercepting) {
                    int x = Math.round(event.getX());
                    int y = Math.round(event.getY());

                    int scrollAmount;
                    int[] position = new int[2];
                    canvas.getLocationInWindow(position);
                    if (x < startingX) {
                        // Dragging left scrolls the full distance if the right edge stays on
                        // screen, otherwise only the remaining overhang: with the canvas at 0, a
                        // scaled width of 1200, a 1000 screen and the finger moving from 500 to
                        // 250, the edge would reach 950, so it scrolls 200.
                        if (position[0] + Puzzle.imageWidth * PinchListener.scale - startingX + x >= Puzzle.screenWidth) {
                            horizontalScrollView.scrollBy(startingX - x, 0);
                        } else {
                            scrollAmount = position[0] + Math.round(Puzzle.imageWidth * PinchListener.scale) - Puzzle.screenWidth;
                            horizontalScrollView.scrollBy(scrollAmount, 0);
                        }
                    } else if (x > startingX) {
                        // Dragging right gives a negative distance; with the canvas at -100 and a
                        // move of 150, it scrolls only -100, bringing the left edge to 0.
                        if (startingX - x >= position[0]) {
                            horizontalScrollView.scrollBy(startingX - x, 0);
                        } else {
                            scrollAmount = position[0];
                            horizontalScrollView.scrollBy(scrollAmount, 0);
                        }
                    }
                    // The vertical axis is clamped the same way against the scaled image height
                    // and the screen height.
                    if (y < startingY) {
                        if (position[1] + Puzzle.imageHeight * PinchListener.scale - startingY + y >= Puzzle.screenHeight) {
                            verticalScrollView.scrollBy(0, startingY - y);
                        } else {
                            scrollAmount = position[1] + Math.round(Puzzle.imageHeight * PinchListener.scale) - Puzzle.screenHeight;
                            verticalScrollView.scrollBy(0, scrollAmount);
                        }
                    } else if (y > startingY) {
                        if (startingY - y >= position[1]) {
                            verticalScrollView.scrollBy(0, startingY - y);
                        } else {
                            scrollAmount = position[1];
                            verticalScrollView.scrollBy(0, scrollAmount);
                        }
                    }

                    // The start point moves to the current one so each move scrolls only by its
                    // own step.
                    startingX = x;
                    startingY = y;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN :
                isScaling = true;
                break;
            case MotionEvent.ACTION_UP :
                isScaling = false;
                isIntercepting = false;
                break;
        }
        return true;
    }
}
