package com.elrilio.games.puzzle;

import android.view.ScaleGestureDetector;

import java.util.ArrayList;

//This class sets the scale of the puzzle image to make it zoom in and out
public class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    //Current scale of the canvas
    static float scale = 1f;
    /**
     * These fields must be set before any gesture arrives; they are used without null checks.
     * scale and the focus point are static, so every instance shares them.
     */
    FakeVerticalScrollView verticalScrollView;
    FakeHorizontalScrollView horizontalScrollView;
    ImageContainer canvas;
    ArrayList<PuzzlePiece> pieces;
    /**
     * scale is kept within MIN_SCALE..1. A MIN_SCALE of 1 turns zooming off entirely.
     */
    static float MIN_SCALE;
    /*
    * focusX and focusY are the focus point of the pinch gesture on the canvas, with the scroll offset of the
    * scroll views added.*/
    static float focusX, focusY;
    private float startingSpan;
    private float startingScale = 1f;

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Scale is proportional to the span ratio since the gesture began. Example: startingScale
        // 0.8 and a span going from 200 to 100 gives 0.4, before clamping.
        startingSpan = detector.getCurrentSpan();
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        focusX += horizontalScrollView.getScrollX();
        focusY += verticalScrollView.getScrollY();
        //The lines below change the pivot-point, so that the image container doesn't move after scaling
        canvas.setTranslationX(canvas.getTranslationX() + (canvas.getPivotX() - focusX) * (1 - scale));
        canvas.setTranslationY(canvas.getTranslationY() + (canvas.getPivotY() - focusY) * (1 - scale));
        canvas.setPivotX(focusX);
        canvas.setPivotY(focusY);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        //We don't allow scale when the min scale is one, as then the picture is already as small as it can get
        if (MIN_SCALE == 1)
            return false;
        //NewSpan is the distance between the fingers
        float newSpan = detector.getCurrentSpan();
        float oldScale = scale;
        scale = startingScale * newSpan / startingSpan;
        //Zoom out is true if the user is zooming out, not in
        boolean zoomOut = scale < oldScale;
        //We can't allow to zoom in too much
        if (scale > 1f)
            scale = 1f;
        if (scale < MIN_SCALE)
            scale = MIN_SCALE;
        //This is what causes the whole point of this class to zoom out or in!
        canvas.setScaleX(scale);
        canvas.setScaleY(scale);

        int[] coordinates = new int[2];
        canvas.getLocationOnScreen(coordinates);
        // Makes y relative to the top of the puzzle area rather than the screen.
        coordinates[1] -= Puzzle.TOP_GAP;
        /*
        The following code prevents the user from zooming out and ending up with an invisible canvas (because it is out of view)
        If you zoom out you have to fill the screen, but it you zoom in you must be able to move the canvas even outside the given width.
        */
        if (zoomOut)
        {
            //If coordinates[0] > 0, the canvas is too far away to the right.
            if (coordinates[0] > 0)
                canvas.setTranslationX(canvas.getTranslationX() - coordinates[0]);
            //If imageWidth + coordinates[0] < DeviceSize, the canvas is too far away to the left.
            else if (Puzzle.imageWidth * scale + coordinates[0] < Puzzle.screenWidth)
                canvas.setTranslationX(canvas.getTranslationX() + Puzzle.screenWidth - coordinates[0] - Puzzle.imageWidth * scale);
            if (coordinates[1] > 0)
                canvas.setTranslationY(canvas.getTranslationY() - coordinates[1]);
                //If imageHeight + coordinates[1] < DeviceSize, the canvas is too far up
            else if (coordinates[1] + Puzzle.imageHeight * scale < Puzzle.screenHeight)
                canvas.setTranslationY(canvas.getTranslationY() + Puzzle.screenHeight - coordinates[1] - Puzzle.imageHeight * scale);
        }
        else
        {
            /*
            If the scroll view doesn't show the extreme end of the canvas, we have to scroll back the exact distance of the canvas out of view.
            If we don't,  when we un-scale the image we would leave white space where the image isn't wide enough to fill the whole screen.
             */
            if (coordinates[0] < -horizontalScrollView.getScrollX())
            {
                canvas.setTranslationX(canvas.getTranslationX() - coordinates[0] - horizontalScrollView.getScrollX());
                horizontalScrollView.scrollBy(-coordinates[0] - horizontalScrollView.getScrollX(), 0);
            }
            else if (horizontalScrollView.getScrollX() + coordinates[0] + Puzzle.imageWidth * scale > Puzzle.imageWidth)
            {
                canvas.setTranslationX(canvas.getTranslationX() + Puzzle.imageWidth
                        - coordinates[0] - Puzzle.imageWidth * scale - horizontalScrollView.getScrollX());
                // scrollBy takes ints, so the scaled size is rounded here. The translation above
                // keeps the float.
                horizontalScrollView.scrollBy(Puzzle.imageWidth - coordinates[0] - Math.round(Puzzle.imageWidth * scale)
                        - horizontalScrollView.getScrollX(), 0);
            }
            if (coordinates[1] < - verticalScrollView.getScrollY())
            {
                canvas.setTranslationY(canvas.getTranslationY() - coordinates[1] - verticalScrollView.getScrollY());
                verticalScrollView.scrollBy(0, -coordinates[1] - verticalScrollView.getScrollY());
            }
            else if (coordinates[1] + verticalScrollView.getScrollY() + Puzzle.imageHeight * scale > Puzzle.imageHeight)
            {
                canvas.setTranslationY(canvas.getTranslationY() + Puzzle.imageHeight
                        - coordinates[1] - Puzzle.imageHeight * scale - verticalScrollView.getScrollY());
                verticalScrollView.scrollBy(0, Puzzle.imageHeight - coordinates[1] - Math.round(Puzzle.imageHeight * scale)
                        - verticalScrollView.getScrollY());
            }
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        // The next gesture starts from the clamped scale, not from the raw span ratio.
        startingScale = scale;
        /*
        The lines below make sure the pieces that are on the board move when the canvas is scaled
         */
        for (PuzzlePiece piece : pieces)
        {
            // Only pieces lying on the canvas that can no longer be moved are reset to their
            // stored x and y.
            if (piece.isOnCanvas && !piece.movable)
            {
                piece.setTranslationX(piece.x);
                piece.setTranslationY(piece.y);
            }
        }
    }
}
