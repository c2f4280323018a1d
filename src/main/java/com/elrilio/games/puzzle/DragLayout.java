/*
 * Runs the drag of one puzzle piece between a horizontal scroll pane and the zoomable canvas. The
 * layout draws the piece itself, because the drag shadow is empty. setParameters and the package
 * fields piece, horizontalDelta, verticalDelta, pieces and piecesInScrollPane are assigned from
 * outside and read directly by dispatchDragEvent. Each location event clamps the drawn position
 * and scrolls the fake scroll views when the piece is pushed past an edge, with a step cap that
 * ramps between events. A drop above the bottom band converts the position into canvas
 * translations under the current pinch scale. Otherwise putBackToScrollPane reinserts the piece
 * into the pane near the drop x.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

public class DragLayout extends RelativeLayout{

    /**
     * True from ACTION_DRAG_STARTED until ACTION_DRAG_ENDED; dispatchDraw draws the piece only
     * while it is set.
     */
    boolean isDragging = false;
    RelativeLayout canvas;
    FakeHorizontalScrollView horizontalScrollView;
    FakeVerticalScrollView verticalScrollView;
    LinearLayout scrollPane;
    HorizontalScrollView scrollView;
    ArrayList<PuzzlePiece> pieces, piecesInScrollPane;
    /**
     * Time of the previous drag event; a gap above 500 ms resets the edge-scroll caps and
     * counters.
     */
    long lastDragEventTime;
    PuzzlePiece piece;
    /**
     * Offset between the touch point and the piece's top-left, subtracted from event coordinates
     * to get where the piece is drawn.
     */
    int horizontalDelta, verticalDelta;
    /**
     * Per-edge cap, in pixels, on how far one location event may scroll; it grows by one per event
     * until it reaches a multiple of 12.
     */
    int topScrolling = 0, leftScrolling = 0, rightScrolling = 0;
    /**
     * Events left during which the scroll cap applies; at zero the scroll follows the full
     * overshoot, limited only by the canvas bounds.
     */
    int topScrollCounter, leftScrollCounter, rightScrollCounter;
    /**
     * Translation dispatchDraw applies before drawing the piece, in this layout's coordinates,
     * including the rotation pivot offset.
     */
    int leftMargin, topMargin;
    /**
     * Scroll applied on the latest location event; ACTION_DROP subtracts it from the margins
     * because the scroll view has already moved by that amount.
     */
    private int horizontalScroll = 0, verticalScroll = 0;
    /**
     * Pivot offset chosen at drag start from the piece's rotation; every edge test compares the
     * margin minus this offset against the edge.
     */
    private float rotationLeft = 0, rotationTop = 0;

    public DragLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Must run before any drag event, since the drag code scrolls these views and adds pieces to
     * them.
     */
    void setParameters(LinearLayout scrollPane, RelativeLayout canvas, HorizontalScrollView scrollView, FakeHorizontalScrollView horizontalScrollView, FakeVerticalScrollView verticalScrollView){
        this.scrollPane = scrollPane;
        this.canvas = canvas;
        this.scrollView = scrollView;
        this.horizontalScrollView = horizontalScrollView;
        this.verticalScrollView = verticalScrollView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Draws the dragged piece on top of all children. Bottom clamping is done only in the
        // location handler.
        if (isDragging && piece != null) {
            canvas.save();
            // Re-clamp the left, right and top edges; clamping zeroes that axis's recorded scroll
            // so a later drop does not subtract a scroll that no longer matches the margin.
            if(leftMargin - rotationLeft < 0){
                leftMargin = Math.round(rotationLeft);
                horizontalScroll = 0;
            }
            if(leftMargin - rotationLeft > getWidth() - piece.width){
                leftMargin = getWidth() - piece.width + Math.round(rotationLeft);
                horizontalScroll = 0;
            }
            if(topMargin - rotationTop < 0){
                topMargin = Math.round(rotationTop);
                verticalScroll = 0;
            }
            canvas.translate(leftMargin, topMargin);
            // Rotation is about the translated origin, which is why the margins carry
            // rotationLeft/rotationTop.
            canvas.rotate(piece.getRotation());
            piece.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Handles every drag action here, then always invalidates so dispatchDraw repaints, and
     * returns the superclass result.
     */
    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        float x = event.getX();
        float y = event.getY();
        // A pause longer than 500 ms restarts each edge scroll at the minimum step with a full
        // counter.
        if(SystemClock.elapsedRealtime() - lastDragEventTime > 500){
            topScrolling = TouchListener.MIN_SCROLL;
            leftScrolling = TouchListener.MIN_SCROLL;
            rightScrolling = TouchListener.MIN_SCROLL;
            topScrollCounter = TouchListener.MAX_COUNTER;
            leftScrollCounter = TouchListener.MAX_COUNTER;
            rightScrollCounter = TouchListener.MAX_COUNTER;
        }
        lastDragEventTime = SystemClock.elapsedRealtime();
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Top-left of the piece is the touch point minus the grab offset, e.g. x 300 and
                // horizontalDelta 40 give leftMargin 260.
                leftMargin = Math.round(x - horizontalDelta);
                topMargin = Math.round(y - verticalDelta);
                isDragging = true;
                // Only exact 0/90/180/270 match; any other angle keeps the previous drag's pivot
                // offsets.
                switch ((int) piece.getRotation()) {
                    case 0: // no rotation
                        rotationLeft = 0;
                        rotationTop = 0;
                        break;
                    case 90: // 90 degree rotation
                        rotationLeft = piece.width;
                        rotationTop = 0;
                        break;
                    case 180: // 180 degree rotation
                        rotationLeft = piece.width;
                        rotationTop = piece.height;
                        break;
                    case 270: // 270 degree rotation
                        rotationLeft = 0;
                        rotationTop = piece.height;
                        break;
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Cleared each event so only this event's scroll is remembered for the drop.
                horizontalScroll = 0;
                verticalScroll = 0;
                leftMargin = Math.round(x - horizontalDelta);
                topMargin = Math.round(y - verticalDelta);
                int[] location = new int[2];
                // Canvas screen position with y reduced by Puzzle.TOP_GAP; a non-negative value on
                // an axis means there is nothing to scroll toward that side, so the code only
                // clamps.
                canvas.getLocationOnScreen(location);
                location[1] = location[1] - Puzzle.TOP_GAP;
                // Left edge: the overshoot is limited to the canvas start and, while the counter
                // lasts, to leftScrolling, then scrolled by that negative amount. Example:
                // rotationLeft 0, leftScrolling 5, leftMargin -20 gives leftMargin -5 and
                // scrollBy(-5, 0).
                if (leftMargin - rotationLeft < 0) {
                    if(location[0] >= 0){
                        leftMargin = Math.round(rotationLeft);
                    } else {
                        if(leftMargin - rotationLeft < location[0])
                            leftMargin = location[0] + Math.round(rotationLeft);
                        if (leftScrollCounter > 0) {
                            if (leftMargin - rotationLeft < -leftScrolling) {
                                leftMargin = -leftScrolling + Math.round(rotationLeft);
                            }
                        }
                        horizontalScroll = leftMargin - Math.round(rotationLeft);
                        horizontalScrollView.scrollBy(horizontalScroll, 0);
                        if (leftScrolling % 12 != 0)
                            leftScrolling++;
                        leftScrollCounter--;
                    }
                } else {
                    // Leaving the edge zone restores the slow start for the next approach.
                    leftScrolling = TouchListener.MIN_SCROLL;
                    leftScrollCounter = TouchListener.MAX_COUNTER;
                }
                if (leftMargin - rotationLeft > getWidth() - piece.width) {
                    // Right edge: if the scaled image (imageWidth times scale) already ends inside
                    // this layout, only clamp; otherwise cap at the image's right end and at
                    // rightScrolling, then scroll right.
                    if(getWidth() - location[0] >= Puzzle.imageWidth*PinchListener.scale){
                        leftMargin = getWidth() - piece.width + Math.round(rotationLeft);
                    } else {
                        if((leftMargin - rotationLeft + piece.width - location[0]) > Puzzle.imageWidth*PinchListener.scale)
                            leftMargin = Math.round(Puzzle.imageWidth*PinchListener.scale) + location[0] - piece.width + Math.round(rotationLeft);
                        if(rightScrollCounter > 0) {
                            if (leftMargin - rotationLeft - getWidth() + piece.width > rightScrolling) {
                                leftMargin = getWidth() - piece.width + rightScrolling + Math.round(rotationLeft);
                            }
                        }
                        // Positive overshoot past the right edge, e.g. width 1000, piece width
                        // 100, leftMargin 910, rotationLeft 0 gives 10.
                        horizontalScroll = leftMargin - getWidth() + piece.width - Math.round(rotationLeft);
                        horizontalScrollView.scrollBy(horizontalScroll, 0);
                        if(rightScrolling%12 != 0)
                            rightScrolling++;
                        rightScrollCounter--;
                    }
                } else {
                    rightScrolling = TouchListener.MIN_SCROLL;
                    rightScrollCounter = TouchListener.MAX_COUNTER;
                }
                // Top edge mirrors the left edge, using location[1], topScrolling and the vertical
                // fake scroll view.
                if (topMargin - rotationTop < 0) {
                    if(location[1] >= 0){
                        topMargin = Math.round(rotationTop);
                    } else {
                        if(topMargin - rotationTop < location[1])
                            topMargin = location[1] + Math.round(rotationTop);
                        if (topScrollCounter > 0) {
                            if (topMargin - rotationTop < -topScrolling) {
                                topMargin = -topScrolling + Math.round(rotationTop);
                            }
                        }
                        verticalScroll = topMargin - Math.round(rotationTop);
                        verticalScrollView.scrollBy(0, verticalScroll);
                        if(topScrolling%12 != 0)
                            topScrolling++;
                        topScrollCounter--;
                    }
                } else {
                    topScrolling = TouchListener.MIN_SCROLL;
                    topScrollCounter = TouchListener.MAX_COUNTER;
                }
                // The bottom is only clamped; there is no downward scrolling.
                if(topMargin - rotationTop > getHeight() - piece.height){
                    topMargin = getHeight() - piece.height + Math.round(rotationTop);
                }
                break;
            case DragEvent.ACTION_DROP:
                // The piece lands on the canvas when its top is no lower than screenHeight minus
                // half its height, e.g. screenHeight 1600 and height 200 allow a top up to 1500;
                // lower drops return it to the pane.
                if(Math.round(y - verticalDelta) - rotationTop <= Puzzle.screenHeight - piece.height/2f){
                    // addView is repeated until the piece actually has a parent.
                    while(piece.getParent() == null)
                        canvas.addView(piece);
                    piece.isOnCanvas = true;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) piece.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.width = piece.width;
                    layoutParams.height = piece.height;
                    leftMargin -= horizontalScroll;
                    topMargin -= verticalScroll;
                    // Maps the layout position into canvas space: add the fake scroll offsets,
                    // remove the canvas translation, undo the pinch scale about its focus, then
                    // shift by half the piece size times (1 - scale). At scale 1 this is scrollX +
                    // leftMargin - translationX.
                    piece.setTranslationX(PinchListener.focusX + (horizontalScrollView.getScrollX() + leftMargin - PinchListener.focusX - canvas.getTranslationX())/PinchListener.scale + piece.width/2.0f*(1 - PinchListener.scale));
                    piece.setTranslationY(PinchListener.focusY + (verticalScrollView.getScrollY() + topMargin - PinchListener.focusY - canvas.getTranslationY())/PinchListener.scale + piece.height/2.0f*(1 - PinchListener.scale));
                    // rotate piece as in scroll pane
                    if (Puzzle.canRotate) {
                        // Rotated pieces are shifted by their scaled size and edge offset
                        // differences; at 90 and 270 the layout box swaps width and height.
                        switch ((int) piece.getRotation()) {
                            case 0: // no rotation
                                break;
                            case 90: // 90 degree rotation
                                piece.setTranslationX(piece.getTranslationX() - (piece.width/PinchListener.scale + piece.offset[Puzzle.TOP] - piece.offset[Puzzle.LEFT]));
                                piece.setTranslationY(piece.getTranslationY() - (piece.offset[Puzzle.RIGHT] - piece.offset[Puzzle.TOP]));
                                layoutParams.width = piece.height;
                                layoutParams.height = piece.width;
                                break;
                            case 180: // 180 degree rotation
                                piece.setTranslationX(piece.getTranslationX() - (piece.width / PinchListener.scale + piece.offset[Puzzle.RIGHT] - piece.offset[Puzzle.LEFT]));
                                piece.setTranslationY(piece.getTranslationY() - (piece.height / PinchListener.scale + piece.offset[Puzzle.BOTTOM] - piece.offset[Puzzle.TOP]));
                                break;
                            case 270: // 270 degree rotation
                                piece.setTranslationX(piece.getTranslationX() - (piece.offset[Puzzle.BOTTOM] - piece.offset[Puzzle.LEFT]));
                                piece.setTranslationY(piece.getTranslationY() - (piece.height / PinchListener.scale + piece.offset[Puzzle.LEFT] - piece.offset[Puzzle.TOP]));
                                layoutParams.width = piece.height;
                                layoutParams.height = piece.width;
                                break;
                        }
                    }
                    // Hands the piece to its canvas listener, whose actionUp then runs on the new
                    // position.
                    piece.setOnTouchListener(piece.listener);
                    piece.listener.actionUp(piece);
                    // Below the listener's maxTopMargin, the piece and every attached piece move
                    // up by the same difference, and actionUp runs again.
                    if(piece.getTranslationY() > piece.listener.maxTopMargin){
                        float difference = piece.getTranslationY() - piece.listener.maxTopMargin;
                        piece.setTranslationY(piece.listener.maxTopMargin);
                        for (PuzzlePiece puzzlePiece : piece.listener.attachedPieces) {
                            puzzlePiece.setTranslationY(puzzlePiece.getTranslationY() - difference);
                        }
                        piece.listener.actionUp(piece);
                    }

                    // A copy, so adding the dropped piece leaves the listener's list untouched;
                    // sorting uses PuzzlePiece's natural order.
                    ArrayList<PuzzlePiece> attachedPieces = new ArrayList<>(piece.listener.attachedPieces);
                    attachedPieces.add(piece);
                    Collections.sort(attachedPieces);
                    if(piece.movable) {
                        for (PuzzlePiece puzzlePiece : attachedPieces) {
                            puzzlePiece.bringToFront();
                        }
                        piece.listener.checkPiecePosition(piece);
                    }
                    // Immovable groups go to the bottom of the stack: the reversed list, each
                    // added at index 0, leaves [a,b,c] as the first children in sorted order.
                    if(!piece.movable){
                        Collections.reverse(attachedPieces);
                        for (PuzzlePiece puzzlePiece : attachedPieces) {
                            while(puzzlePiece.getParent() != null)
                                canvas.removeView(puzzlePiece);
                            while(puzzlePiece.getParent() == null)
                                canvas.addView(puzzlePiece, 0);
                        }
                    }
                    // return pieces that are neither on the canvas nor in the scroll pane to the scroll pane
                    if(piece.listener.attachedPieces.size() < pieces.size() - 1) {
                        // A mismatch means some piece is in neither the pane list nor the canvas;
                        // each such piece is appended to the pane.
                        if (pieces.size() != piecesInScrollPane.size() +  canvas.getChildCount()) {
                            for (PuzzlePiece puzzlePiece : pieces) {
                                if (!piecesInScrollPane.contains(puzzlePiece) && canvas.indexOfChild(puzzlePiece) == -1) {
                                    puzzlePiece.isOnCanvas = false;
                                    piecesInScrollPane.add(puzzlePiece);
                                    scrollPane.addView(puzzlePiece);
                                }
                            }
                        }
                    } else { // animate completed puzzle
                        // All other pieces are attached to this one. Puzzle.completed also keeps
                        // ACTION_DRAG_ENDED from returning the piece to the pane.
                        Puzzle.completed = true;
                        piece.listener.animate(piece);
                        piece.listener.explode(piece, true);
                        piece.listener.scaleUp();
                        piece.listener.showImage(piece.getContext());
                    }
                } else {
                    // Clamp x so the piece's left stays inside this layout, then pass its left
                    // edge minus the pivot offset.
                    if(x - horizontalDelta - rotationLeft < 0){
                        x = horizontalDelta + rotationLeft;
                    } else if(x - horizontalDelta - rotationLeft > getWidth() - piece.width){
                        x = getWidth() - piece.width + horizontalDelta + rotationLeft;
                    }
                    putBackToScrollPane(x - rotationLeft);
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // No handled drop: while still dragging and not completed, the piece returns to
                // the pane at the end x.
                if (!event.getResult() && isDragging && !Puzzle.completed) {
                    putBackToScrollPane(x);
                }
                isDragging = false;
                break;
            default:
                break;
        }

        // repaint canvas
        invalidate();
        return super.dispatchDragEvent(event);
    }

    /**
     * Inserts piece at a pane index chosen from screen x, rebuilds every pane entry with
     * rotation-dependent margins, adjusts padding, scrolls to show the piece and restores its pane
     * touch listener.
     */
    void putBackToScrollPane(float x){
        // find insertion index
        int index  = piecesInScrollPane.size();
        // Screen x turned into a pane content coordinate.
        int position = scrollView.getScrollX() + Math.round(x);
        int left = scrollPane.getPaddingLeft(), sum = 0;
        // left walks entry centres, so the piece goes before the first entry whose centre lies
        // past position. Example: padding 20, entries 100 wide: centres 70, 170, 270; position 150
        // gives index 1.
        for(PuzzlePiece puzzlePiece : piecesInScrollPane){
            if(left > position){
                index = piecesInScrollPane.indexOf(puzzlePiece) - 1;
                break;
            }
            left += (puzzlePiece.width + PuzzlePiece.basicLength/5)/2 + sum;
            sum = (puzzlePiece.width + PuzzlePiece.basicLength/5)/2;
        }
        if(index < 0) index = 0;
        // No break: if the last centre is still past position, insert before the last entry.
        if(index == piecesInScrollPane.size() && left > position) index--;
        if(index < 0) index = 0;
        piecesInScrollPane.add(index, piece);
        // organize scroll pane
        while(scrollPane.getChildCount() > 0){
            scrollPane.removeAllViews();
        }
        sum = 0;
        for(PuzzlePiece puzzlePiece : piecesInScrollPane){
            // Each entry is the piece width plus a basicLength/5 gap.
            scrollPane.addView(puzzlePiece, puzzlePiece.width + PuzzlePiece.basicLength/5, puzzlePiece.height);
            int entryMargin = puzzlePiece.offset[Puzzle.TOP];
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) puzzlePiece.getLayoutParams();
            // sum carries the previous entry's rotation compensation into this entry's left
            // margin.
            layoutParams.leftMargin -= sum;
            switch ((int) puzzlePiece.getRotation()) {
                case 90: // 90 degree rotation
                    entryMargin = puzzlePiece.offset[Puzzle.RIGHT];
                    layoutParams.leftMargin -= puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.offset[Puzzle.LEFT];
                    sum = -(puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.offset[Puzzle.LEFT]);
                    layoutParams.width = layoutParams.width + puzzlePiece.height - puzzlePiece.width;
                    sum += puzzlePiece.height - puzzlePiece.width;
                    layoutParams.height = layoutParams.height + puzzlePiece.width - puzzlePiece.height;
                    break;
                case 180: // 180 degree rotation
                    entryMargin = puzzlePiece.offset[Puzzle.BOTTOM];
                    layoutParams.leftMargin -= puzzlePiece.offset[Puzzle.RIGHT] - puzzlePiece.offset[Puzzle.LEFT];
                    sum = -(puzzlePiece.offset[Puzzle.RIGHT] - puzzlePiece.offset[Puzzle.LEFT]);
                    break;
                case 270: // 270 degree rotation
                    entryMargin = puzzlePiece.offset[Puzzle.LEFT];
                    layoutParams.leftMargin -= puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.offset[Puzzle.LEFT];
                    sum = -(puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.offset[Puzzle.LEFT]);
                    layoutParams.width = layoutParams.width + puzzlePiece.height - puzzlePiece.width;
                    sum += puzzlePiece.height - puzzlePiece.width;
                    layoutParams.height = layoutParams.height + puzzlePiece.width - puzzlePiece.height;
                    break;
                default: // no rotation
                    sum = 0;
                    break;
            }
            // Top margin follows the edge offset facing up: longOffset gives 0, 0 gives
            // longOffset, anything else gives longOffset minus shortOffset.
            layoutParams.topMargin = entryMargin == PuzzlePiece.longOffset ? 0 : (entryMargin == 0 ?
                    PuzzlePiece.longOffset :  PuzzlePiece.longOffset -  PuzzlePiece.shortOffset);
            puzzlePiece.setLayoutParams(layoutParams);
            puzzlePiece.horizontalCompensation = sum;
        }
        // After the loop sum is the last entry's compensation: a positive value becomes negative
        // right padding, a negative one widens the last entry.
        if(sum > 0) {
            scrollPane.setPadding(PuzzlePiece.basicLength/5,  PuzzlePiece.basicLength/15, -sum,  PuzzlePiece.basicLength/15);
        } else {
            scrollPane.setPadding(PuzzlePiece.basicLength/5,  PuzzlePiece.basicLength/15,  0,  PuzzlePiece.basicLength/15);
            if(sum < 0){
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) piecesInScrollPane.get(piecesInScrollPane.size() - 1).getLayoutParams();
                layoutParams.width -= sum;
            }
        }
        // scroll to the returned piece
        if(index < piecesInScrollPane.size() - 1){
            if(index == 0)
                scrollView.scrollTo(0, 0);
            else {
                PuzzlePiece previousPiece = piecesInScrollPane.get(index - 1);
                scrollView.scrollTo(Math.round(previousPiece.getLeft() + previousPiece.width - x + horizontalDelta + PuzzlePiece.basicLength / 5f), 0);
            }
        }
        else {
            // Posted so the scroll runs after the pane lays out its new children.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }
        // The piece is handled by its pane listener again.
        piece.setOnTouchListener(piece.scrollListener);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Accepting every drag keeps this layout receiving the drag events.
        return true;
    }

    /**
     * Keeps the default shadow metrics but draws nothing, so only dispatchDraw's rendering of the
     * piece is visible.
     */
    static class EmptyDragShadowBuilder extends View.DragShadowBuilder{
        EmptyDragShadowBuilder(View view) {
            super(view);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
            super.onProvideShadowMetrics(shadowSize, touchPoint);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {}
    }

}
