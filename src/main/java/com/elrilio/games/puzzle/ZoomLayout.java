/*
 * A RelativeLayout that lets the user drag and pinch-zoom its child ImageView, `picture`, and
 * report which part of the source image is visible. onTouchEvent tracks a drag mode and clamps
 * translation to the max*Translation bounds. It also hands every event to a ScaleGestureDetector,
 * whose callbacks keep the scale between 1 and 3 and rebuild those bounds through
 * adjustImagePosition. The picture, image sizes and location fields are read but never assigned
 * here, so they must be set before touches arrive. getCroppingArea turns the current translation
 * and scale into a rectangle in full-image pixels.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ZoomLayout extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener {
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    ScaleGestureDetector scaleDetector;
    private float startingSpan;
    private float startingX;
    private float startingY;
    float scale = 1.0f;
    private float startingScale = 1.0f;
    private float deltaX;
    private float deltaY;
    ImageView picture;
    private int mode = NONE;
    int imageHeight;
    int imageWidth;
    int maxTopTranslation;
    int maxBottomTranslation;
    int maxLeftTranslation;
    int maxRightTranslation;
    int minVLocation;
    int maxVLocation;
    int imageTopLocation;
    int imageLeftLocation;
    int layoutWidth;
    boolean canOnlyMoveLeft;
    boolean hasSpaceAtSides;
    int maxHLocation;
    int minHLocation;
    boolean isVeryLong;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is its own listener, so the scale callbacks run inside the onTouchEvent call
        // that feeds the detector.
        scaleDetector = new ScaleGestureDetector(context, this);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                break;
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                // Subtracting the current delta lets a new drag continue from the present offset:
                // with deltaX 40 and a touch at 100, startingX is 60, so a move to 110 gives
                // deltaX 50.
                startingX = ev.getX() - deltaX;
                startingY = ev.getY() - deltaY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) { //translate the image
                    deltaX = ev.getX() - startingX;
                    // maxLeftTranslation is the upper bound and maxRightTranslation the lower one;
                    // both stay 0 until adjustImagePosition first assigns them, so before any
                    // pinch the drag is pinned at 0 unless other code sets them.
                    if (deltaX > maxLeftTranslation) deltaX = maxLeftTranslation;
                    if (deltaX < maxRightTranslation) deltaX = maxRightTranslation;
                    picture.setTranslationX(deltaX);

                    deltaY = ev.getY() - startingY;
                    if (deltaY > maxTopTranslation) deltaY = maxTopTranslation;
                    if (deltaY < maxBottomTranslation) deltaY = maxBottomTranslation;
                    picture.setTranslationY(deltaY);
                }
                break;
            // Any other action, such as a pointer lifting, ends the mode, so the finger left after
            // a pinch does not drag until a fresh ACTION_DOWN.
            default:
                mode = NONE;
        }
        // Every event reaches the detector after the switch, and returning true keeps the whole
        // gesture stream coming to this view.
        scaleDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        startingSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The span ratio multiplies the zoom held when the pinch began: startingScale 1.5 with the
        // span going from 200 to 300 gives 2.25.
        scale = detector.getCurrentSpan() * startingScale / startingSpan;
        if (scale < 1) scale = 1f;
        else if (scale > 3) scale = 3f;
        picture.setScaleX(scale);
        picture.setScaleY(scale);
        adjustImagePosition();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Saved so the next pinch starts from the current zoom instead of 1.
        startingScale = scale;
        adjustImagePosition();
    }

    private void adjustImagePosition() { //rearrange translations to keep consistency with image borders after scaling
        float halfImageSize = imageHeight / 2f;
        float layoutCenter = ((float) getHeight()) / 2;
        float imageCenter = layoutCenter - minVLocation;
        // Each side may move by the amount half the scaled image exceeds the distance from the
        // layout centre to minVLocation: imageHeight 400, scale 2, height 500 and minVLocation 50
        // give 400 − 200 = 200, so the range is ±200.
        maxBottomTranslation = - (maxTopTranslation = Math.round(halfImageSize * scale - imageCenter));
        // Zooming out shrinks the range, so an offset now outside it is pulled back to the nearer
        // bound.
        if (maxTopTranslation < deltaY) picture.setTranslationY(deltaY = maxTopTranslation);
        else if (maxBottomTranslation > deltaY) picture.setTranslationY(deltaY = maxBottomTranslation);

        halfImageSize = imageWidth / 2f;
        layoutCenter = ((float) getWidth()) / 2;
        imageCenter = layoutCenter - minHLocation;
        // Horizontal bounds are symmetric unless canOnlyMoveLeft holds, in which case they are
        // worked out separately and shifted by minHLocation when hasSpaceAtSides is set.
        if (!canOnlyMoveLeft) {
            maxRightTranslation = - (maxLeftTranslation = Math.round(halfImageSize * scale - imageCenter));
        } else {
            maxLeftTranslation = Math.round(imageCenter * (scale - 1));
            maxRightTranslation = Math.round(imageCenter - (imageWidth - imageCenter) * scale);
            if (hasSpaceAtSides) {
                maxLeftTranslation = Math.round((imageCenter + minHLocation) * scale - imageCenter);
                maxRightTranslation = Math.round(imageCenter - (imageWidth - imageCenter - minHLocation) * scale);
            }
        }
        if (maxLeftTranslation < deltaX) picture.setTranslationX(deltaX = maxLeftTranslation);
        else if (maxRightTranslation > deltaX) picture.setTranslationX(deltaX = maxRightTranslation);
    }

    /**
     * Returns {left, top, width, height}. The visible window is size / scale, and its start is the
     * size / 2 × (1 − 1/scale) inset from zooming about the centre, minus translation / scale. For
     * example, layoutWidth 800, scale 2 and no translation give left 200 and width 400 before
     * multiplying by oldImageToFullImageScale.
     */
    int[] getCroppingArea(float oldImageToFullImageScale, boolean cropToRect) {
        int[] croppingArea = new int[4];
        if (!cropToRect) {
            // Taken as landscape when the image fills the picture's height and isVeryLong is
            // false; otherwise the vertical span maxVLocation − minVLocation sets the height.
            if (imageHeight == picture.getHeight() && !isVeryLong) { //landscape
                croppingArea[0] = Math.round((imageLeftLocation - picture.getTranslationX() / scale + (layoutWidth / 2f) * (1 - 1 / scale)) * oldImageToFullImageScale);
                croppingArea[1] = Math.round((- picture.getTranslationY() / scale + (imageHeight / 2f) * (1 - 1 / scale)) * oldImageToFullImageScale);
                croppingArea[2] = Math.round(layoutWidth / scale * oldImageToFullImageScale);
                croppingArea[3] = Math.round(imageHeight / scale * oldImageToFullImageScale);
            } else { //portrait
                croppingArea[0] = Math.round((- picture.getTranslationX() / scale + (imageWidth / 2f) * (1 - 1 / scale)) * oldImageToFullImageScale);
                croppingArea[1] = Math.round((imageTopLocation - picture.getTranslationY() / scale + ((maxVLocation - minVLocation) / 2f) * (1 - 1 / scale)) * oldImageToFullImageScale);
                croppingArea[2] = Math.round(imageWidth / scale * oldImageToFullImageScale);
                croppingArea[3] = Math.round((maxVLocation - minVLocation) / scale * oldImageToFullImageScale);
            }
        } else {
            if (imageHeight == picture.getHeight() && !isVeryLong) { //landscape
                croppingArea[0] = Math.round( ( imageLeftLocation - picture.getTranslationX() / scale + (layoutWidth / 2f) * (1 - 1 / scale) ) * oldImageToFullImageScale);
                croppingArea[1] = Math.round( ( - picture.getTranslationY() / scale + (imageHeight / 2f) * (1 - 1 / scale) ) * oldImageToFullImageScale );
                croppingArea[2] = Math.round(layoutWidth / scale * oldImageToFullImageScale);
                croppingArea[3] = Math.round(imageHeight / scale * oldImageToFullImageScale);
                // With side margins, the width comes from the span maxHLocation − minHLocation
                // instead of layoutWidth.
                if (hasSpaceAtSides) {
                    croppingArea[0] = Math.round( ( imageLeftLocation - picture.getTranslationX() / scale + ((maxHLocation - minHLocation) / 2f) * (1 - 1 / scale) ) * oldImageToFullImageScale);
                    croppingArea[2] = Math.round((maxHLocation - minHLocation) / scale * oldImageToFullImageScale);
                }
            } else { //portrait
                croppingArea[0] = Math.round( ( - picture.getTranslationX() / scale + (imageWidth / 2f) * (1 - 1 / scale) ) * oldImageToFullImageScale );
                croppingArea[1] = Math.round( ( imageTopLocation - picture.getTranslationY() / scale + ((maxVLocation - minVLocation) / 2f) * (1 - 1 / scale) ) * oldImageToFullImageScale );
                croppingArea[2] = Math.round(imageWidth / scale * oldImageToFullImageScale);
                croppingArea[3] = Math.round((maxVLocation - minVLocation) / scale * oldImageToFullImageScale);
            }
        }

        return croppingArea;
    }

}
