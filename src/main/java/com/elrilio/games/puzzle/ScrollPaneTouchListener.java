/*
 * Handles touches on puzzle pieces lying in the horizontal scroll pane. Sideways finger movement
 * scrolls the pane, while vertical movement slides the piece up within its slot. Once the piece's
 * top passes above minTopMargin, a drag-and-drop onto the DragLayout starts and the piece leaves
 * both the pane and the piecesInScrollPane list. When pieces can rotate, the margins and padding
 * around the removed piece are adjusted by the horizontal compensation values of its neighbours.
 */
package com.elrilio.games.puzzle;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ScrollPaneTouchListener implements View.OnTouchListener {

    private int minTopMargin;
    private float x;
    private float y;
    private float verticalDelta;
    private int startTop;
    private int bottomLimit;

    private LinearLayout scrollPane;
    private PuzzleScrollView scrollView;
    private DragLayout layout;
    private ArrayList<PuzzlePiece> piecesInScrollPane;
    private MovableFloatingActionButton floatingButton;
    /**
     * Static flag shared by all instances; while it is set, touches are passed on unhandled.
     */
    static boolean tutorial =false;

    ScrollPaneTouchListener(ArrayList<PuzzlePiece> piecesInScrollPane, DragLayout layout, LinearLayout scrollPane, PuzzleScrollView scrollView, int minTopMargin, MovableFloatingActionButton floatingButton) {
        this.layout = layout;
        this.scrollPane = scrollPane;
        this.scrollView = scrollView;
        this.minTopMargin = minTopMargin;
        this.piecesInScrollPane = piecesInScrollPane;
        this.floatingButton = floatingButton;
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        // Returning false leaves the event unconsumed, so no piece moves while a hint image is
        // shown or the tutorial runs.
        if (floatingButton.hintImage != null || tutorial)
            return false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN :
                this.x = event.getRawX();
                this.y = event.getRawY();
                this.startTop = v.getTop();
                this.bottomLimit = v.getBottom();
                // Finger offset from the piece's top, kept so the piece follows the finger without
                // jumping.
                this.verticalDelta = y - v.getTop();
                // A piece turned 90 or 270 degrees whose width exceeds its height gets a lower
                // limit: width 120, height 80 and bottom 200 give a limit of 160.
                if((v.getRotation() == 90 || v.getRotation() == 270) && ((PuzzlePiece)v).width > ((PuzzlePiece)v).height) {
                    this.bottomLimit -= (((PuzzlePiece) v).width - ((PuzzlePiece) v).height);
                }
                break;

            case MotionEvent.ACTION_MOVE : {
                PuzzlePiece view = (PuzzlePiece) v;
                this.y = event.getRawY();
                int newTop = Math.round(this.y - this.verticalDelta);
                // Horizontal motion scrolls the pane the opposite way: moving the finger 10 pixels
                // left scrolls 10 pixels right.
                scrollView.scrollBy((int) (this.x - event.getRawX()), 0);
                this.x = event.getRawX();

                // Moves that would push the piece's bottom below the limit are ignored.
                if(newTop + view.height <= bottomLimit) {
                    if(newTop < this.minTopMargin) {
                        layout.piece = view;
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        // Finger offset inside the piece on screen, stored on the layout for
                        // placing the piece during the drag.
                        layout.horizontalDelta = Math.round(event.getRawX() - location[0]);
                        layout.verticalDelta = Math.round(y - location[1]);

                        if (v.startDrag(null, new DragLayout.EmptyDragShadowBuilder(v), v, 0)) {
                            // Removal is repeated until the view has no parent.
                            while (v.getParent() != null)
                                scrollPane.removeView(v);

                            if(Puzzle.canRotate) {
                                // The loop stops before the last piece, which the check below
                                // handles; the next piece's margin takes on the removed piece's
                                // compensation minus that of the piece before it.
                                for (int i = 0; i < piecesInScrollPane.size() - 1; i++) {
                                    if (piecesInScrollPane.get(i) == view) {
                                        ((LinearLayout.LayoutParams) piecesInScrollPane.get(i + 1).getLayoutParams()).leftMargin += view.horizontalCompensation;
                                        if(i > 0 ) {
                                            ((LinearLayout.LayoutParams) piecesInScrollPane.get(i + 1).getLayoutParams()).leftMargin -= piecesInScrollPane.get(i - 1).horizontalCompensation;
                                        }
                                        break;
                                    }
                                }

                                // When the last piece is removed, the pane padding and the width
                                // of the new last piece are adjusted to its compensation.
                                if (piecesInScrollPane.get(piecesInScrollPane.size() - 1) == view) {

                                    if (view.horizontalCompensation > 0) {
                                        scrollPane.setPadding(PuzzlePiece.basicLength/5, PuzzlePiece.basicLength/15, 0, PuzzlePiece.basicLength/15);
                                    }
                                    if(piecesInScrollPane.size() > 1) {
                                        PuzzlePiece lastView = piecesInScrollPane.get(piecesInScrollPane.size()-2);
                                        if(lastView.horizontalCompensation <0) {
                                            ((LinearLayout.LayoutParams) lastView.getLayoutParams()).width -= lastView.horizontalCompensation;
                                        } else {
                                            scrollPane.setPadding(PuzzlePiece.basicLength / 5, PuzzlePiece.basicLength / 15, -lastView.horizontalCompensation, PuzzlePiece.basicLength / 15);
                                        }
                                    }
                                }
                            }
                            // Only pieces whose drag actually started leave the list.
                            piecesInScrollPane.remove(view);
                        }
                    } else
                        v.setTop(newTop);
                }
                break;
            }

            case MotionEvent.ACTION_UP :
                // Lifting the finger without starting a drag puts the piece back at its starting
                // top.
                v.setTop(this.startTop);
        }

        // Consuming every event keeps the move and up events coming to this listener.
        return true;
    }
}
