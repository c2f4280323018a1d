/*
 * A RelativeLayout that, once Puzzle.imageWidth is positive, replaces its measured size with
 * Puzzle.imageWidth by Puzzle.imageHeight, whatever the parent allowed; floatingButton is a held
 * reference.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ImageContainer extends RelativeLayout {

    MovableFloatingActionButton floatingButton;

    public ImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(Puzzle.imageWidth > 0)
            setMeasuredDimension(Puzzle.imageWidth, Puzzle.imageHeight);
    }
}
