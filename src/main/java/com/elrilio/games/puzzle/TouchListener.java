/*
 * Lets the player drag, rotate, join and lock puzzle pieces. Each piece has its own TouchListener,
 * and its attachedPieces set holds the other pieces joined to it, so every gesture acts on the
 * whole group. On ACTION_DOWN, onTouch runs actionDown on each group member to record its finger
 * offset and which of its cells lie off screen. On ACTION_MOVE it runs actionMove first for the
 * touched piece, which scrolls the canvas near screen edges and publishes its new translation in
 * static fields, then for each member, which follows at the gap recorded on ACTION_DOWN. On
 * ACTION_UP, actionUp snaps the piece and every member onto matching grid neighbours, merges
 * groups through attachListeners and fixes finished groups through checkPiecePosition, while a
 * lone piece dragged to the bottom goes into the scroll pane and a group holding every piece
 * triggers the completion effects.
 */
package com.elrilio.games.puzzle;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.transition.Explode;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import static com.elrilio.games.puzzle.PuzzlePiece.basicLength;

/**
 * Each piece gets its own instance, reached as piece.listener. The instance fields (group set,
 * finger offsets, margins, out-of-bounds flags) describe that one piece. The static fields
 * describe the single drag in progress and are shared by every listener: they are rewritten on
 * each ACTION_DOWN and read by every group member during the moves that follow.
 */
public class TouchListener implements OnTouchListener {

    /**
     * Delays the long press. ACTION_DOWN posts longPressed with a 200 ms delay, and both ACTION_UP
     * and any ACTION_MOVE that changes the finger position remove it, so it only runs while the
     * finger stays still.
     */
    private final Handler handler = new Handler();
    /**
     * The other pieces joined to this one in the same group. attachListeners adds the two joining
     * groups to each other's sets so that every member lists the rest. clearAttachedPieces may
     * empty the set of a fixed piece, and attachListeners then skips that piece when it adds new
     * members.
     */
    HashSet<PuzzlePiece> attachedPieces = new HashSet<>();
    /**
     * Runnable for the long press. It also stores the finger position from ACTION_DOWN, which
     * ACTION_UP compares with to tell a tap (rotate) from a drag, and which ImageScroller.scroll
     * uses as its reference point when it pans.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final ImageScroller longPressed = new ImageScroller();
    /**
     * Scroll views that move the whole canvas. actionMove scrolls them when a dragged group
     * reaches a screen edge, and ImageScroller pans them after a long press.
     */
    private final FakeHorizontalScrollView horizontalScrollView;
    private final FakeVerticalScrollView verticalScrollView;
    /**
     * Grid size of the puzzle. Neighbour lookups use index - cols and index + cols for the pieces
     * above and below, and index - 1 and index + 1 for left and right, so pieces must be stored
     * row by row.
     */
    private final int rows;
    private final int cols;
    private final MovableFloatingActionButton floatingButton;
    private final PuzzleScrollView scrollView;
    private final ScrollableCanvas scrollCanvas;
    /**
     * Largest distance, per axis and in canvas pixels, at which actionUp joins a piece to a grid
     * neighbour; both the horizontal and the vertical distance must be within it.
     */
    double tolerance;
    /**
     * All pieces of the puzzle in grid order. The game counts as finished when one piece's
     * attachedPieces holds pieces.size() - 1 entries.
     */
    ArrayList<PuzzlePiece> pieces;
    /**
     * Pieces currently shown in the scroll pane, kept in the same order as scrollPane's children
     * because the drop index and the per-slot compensation are both computed from this list.
     */
    ArrayList<PuzzlePiece> piecesInScrollPane;
    private RelativeLayout canvas;
    private LinearLayout scrollPane;
    private DragLayout layout;
    /**
     * Per-piece flags. actionDown sets each one when this piece's on-screen box crosses that
     * screen edge, and actionMove clears it once the piece is fully back inside and the canvas did
     * not scroll the other way in the same move.
     */
    private boolean isOutOfBoundsLeft;
    private boolean isOutOfBoundsTop;
    private boolean isOutOfBoundsRight;
    private boolean isOutOfBoundsBottom;
    /**
     * The grid line (a column, or a row when the group is turned 90 or 270 degrees) of the group
     * cell nearest the screen among the cells lying past each edge. The values -1, rows or cols,
     * chosen per rotation in onTouch, mean that no cell lies past that edge.
     */
    private static int outOfBoundsLeftMaxCol;
    private static int outOfBoundsRightMaxCol;
    private static int outOfBoundsTopMaxRow;
    private static int outOfBoundsBottomMaxRow;
    /**
     * Row and column extent of the dragged group, collected by actionDown and used only to size
     * XIncrementSlower and YIncrementSlower.
     */
    private static int minCol;
    private static int maxCol;
    private static int minRow;
    private static int maxRow;
    /**
     * How far the tab of the cell just inside each boundary sticks out, already multiplied by the
     * zoom scale. It is shortOffset by default and longOffset when that cell has a long tab on the
     * side facing the edge.
     */
    private static float outOfBoundsLeftMaxOffset;
    private static float outOfBoundsRightMaxOffset;
    private static float outOfBoundsTopMaxOffset;
    private static float outOfBoundsBottomMaxOffset;
    /**
     * Time of the previous ACTION_MOVE. A gap of more than 500 ms before the next move resets the
     * edge-scroll acceleration.
     */
    private long eventTime;
    /**
     * Initial number of pixels scrolled per move while a piece is dragged past a screen edge.
     */
    static int MIN_SCROLL = 5;
    /**
     * Set when the canvas scrolled left during the current move.
     */
    private static boolean hasScrolledLeft;
    /**
     * Set when the canvas scrolled right during the current move.
     */
    private static boolean hasScrolledRight;
    /**
     * Set when the canvas scrolled up during the current move.
     */
    private static boolean hasScrolledTop;
    /**
     * Set when the canvas scrolled down during the current move.
     */
    private static boolean hasScrolledBottom;
    /**
     * Number of moves during which edge scrolling is limited to the current scroll step.
     */
    static final int MAX_COUNTER = 40;
    /**
     * Moves left in which each edge's scroll stays capped. Each starts at MAX_COUNTER and drops by
     * one per move that scrolls that edge; at zero the whole overshoot is scrolled at once.
     */
    private static int leftScrollCounter;
    private static int rightScrollCounter;
    private static int topScrollCounter;
    private static int bottomScrollCounter;
    /**
     * Current cap in pixels on one scroll step per edge. It starts at MIN_SCROLL and grows by one
     * per scrolling move until it hits a multiple of XIncrementSlower or YIncrementSlower.
     */
    private static int leftScrolling;
    private static int rightScrolling;
    private static int topScrolling;
    private static int bottomScrolling;
    /**
     * The value at which leftScrolling and the other caps stop growing. onTouch sets it per drag
     * from the group's size in cells, so wider or taller groups stop at a lower cap.
     */
    private static int XIncrementSlower;
    private static int YIncrementSlower;
    /**
     * Distance from this piece's corner to the finger, set on ACTION_DOWN. actionMove subtracts it
     * from the finger position to place the piece. Capped edge scrolling shifts it so that the
     * piece lags behind the finger by the part of the overshoot that was not scrolled.
     */
    private float horizontalDelta;
    private float verticalDelta;
    /**
     * Shared animator for the white flash after a join. The first listener constructed builds it,
     * and clear sets it back to null.
     */
    static ValueAnimator animator;
    /**
     * True after the long-press runnable has run, and set at once on ACTION_DOWN for a fixed
     * piece. While it is set, moves pan the canvas instead of moving the piece.
     */
    private boolean isLongPressed;
    /**
     * Canvas translation of the dragged piece, written by its own actionMove. Each member's
     * actionMove then adds its XGap and YGap to this value.
     */
    private static float translationX;
    private static float translationY;
    /**
     * Offset of each member from the dragged piece, filled in attachedPieces iteration order.
     * ACTION_MOVE walks the same set with a running index, so the set must not change between
     * ACTION_DOWN and the moves that follow.
     */
    private static float[] XGap;
    private static float[] YGap;
    /**
     * Finger position from the previous event, used to tell the direction of the next move. Edge
     * scrolling shifts it by the scrolled amount.
     */
    private float lastX;
    private float lastY;
    /**
     * Sounds for a join (click) and a lock (alert). They play only when MainMenu.soundEnabled is
     * set and are released and nulled by clear.
     */
    static MediaPlayer click;
    static MediaPlayer alert;
    /**
     * Range of this piece's translation that keeps its whole group inside the image. rotatePiece
     * resets the range to the values for a single piece, and attachListeners and rotate narrow it
     * for groups. actionMove, attachListeners and fixPosition clamp positions to it.
     */
    int minLeftMargin;
    int maxLeftMargin;
    int minTopMargin;
    int maxTopMargin;
    /**
     * The group that the shared animator is currently tinting. actionUp replaces it before each
     * start, and the end listener or clear sets it to null.
     */
    static HashSet<PuzzlePiece> piecesToAnimate;
    /**
     * Makes the home button act only once: later clicks return at once.
     */
    private boolean backClicked;
    /**
     * Set when this gesture took the piece off the canvas or re-added it to the canvas, so that a
     * following ACTION_CANCEL is not handled as a release; each ACTION_DOWN resets it.
     */
    private boolean removeAndReadded;

    /**
     * Keeps references to the shared lists and views passed in by the caller; clear later nulls
     * the list references of every listener. Only the static flash animator is created here, and
     * only when it does not exist yet.
     */
    TouchListener(ArrayList<PuzzlePiece> originalPieces, ArrayList<PuzzlePiece> originalPiecesInScrollPane, int originalRows, int originalCols,
                  RelativeLayout originalCanvas, LinearLayout originalScrollPane, PuzzleScrollView originalScrollView, FakeHorizontalScrollView originalHorizontalScrollView,
                  FakeVerticalScrollView originalVerticalScrollView, DragLayout originalLayout, ScrollableCanvas originalScrollCanvas, MovableFloatingActionButton originalFloatingButton) {
        pieces = originalPieces;
        piecesInScrollPane = originalPiecesInScrollPane;
        rows = originalRows;
        cols = originalCols;
        scrollPane = originalScrollPane;
        canvas = originalCanvas;
        scrollView = originalScrollView;
        layout = originalLayout;
        scrollCanvas = originalScrollCanvas;
        horizontalScrollView = originalHorizontalScrollView;
        verticalScrollView = originalVerticalScrollView;
        floatingButton = originalFloatingButton;

        // The animator is static, so only the first listener builds it; later listeners reuse it
        // until clear sets it to null.
        if (animator == null) {
            // Counts from 0 to 150, and each step is used as the alpha of a white colour filter.
            // No duration is set, so the animator's default applies.
            animator = ValueAnimator.ofInt(0, 150);
            animator.addUpdateListener(new AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Any exception in the loop is swallowed, for example when piecesToAnimate has
                    // already been set to null by the end listener or by clear; that frame is then
                    // skipped.
                    try {
                        for (PuzzlePiece selectedPiece : piecesToAnimate) {
                            selectedPiece.setColorFilter(Color.argb((int) animator.getAnimatedValue(), 255, 255, 255));
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
            // Removes the tint from every piece of the group when the flash finishes.
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        for (PuzzlePiece selectedPiece : piecesToAnimate) {
                            selectedPiece.setColorFilter(null);
                        }
                    } catch (Exception ignored) {

                    }
                    // Set to null so the ended flash does not keep the group; actionUp assigns a
                    // new clone before each start.
                    piecesToAnimate = null;
                }
            });
            // With REVERSE mode and one repeat, the tint rises to 150 and then falls back to 0
            // once.
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(1);
        }
    }

    /**
     * Handles every touch on the piece this listener belongs to. The touched view must be a
     * PuzzlePiece. The result is true in most cases; false is returned when the hint image is
     * shown, when ACTION_DOWN lands on a fixed piece, and when a fixed piece receives a move.
     */
    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {

        // While the hint image is shown, pieces leave touches unconsumed.
        if (floatingButton.hintImage != null) {
            return false;
        }

        // A rotation that is not a multiple of 90 means a rotation animation is still running, so
        // the touch is consumed and ignored to keep a drag from starting mid-turn. 360 is accepted
        // because rotations add 90 each time and are only reset to 0 later by actionDown or
        // actionUp.
        if (Puzzle.canRotate) {
            switch ((int) view.getRotation()) {
                case 0:
                case 90:
                case 180:
                case 270:
                case 360:
                    break;
                default:
                    return true;
            }
        }

        // Screen coordinates are used because the canvas itself scrolls and zooms while a piece is
        // dragged.
        final float x = motionEvent.getRawX();
        final float y = motionEvent.getRawY();

        final PuzzlePiece puzzlePiece = (PuzzlePiece) view;

        // The mask removes the pointer index bits, so a second finger's events still map onto
        // DOWN, UP, MOVE and CANCEL.
        switch (motionEvent.getAction() & android.view.MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // Stores the touched piece and the start point for the long-press runnable and for
                // the tap test in ACTION_UP.
                longPressed.piece = puzzlePiece;
                longPressed.x = x;
                longPressed.y = y;

                // A fixed piece cannot be dragged, so isLongPressed is set at once without the 200
                // ms wait and the event is left unconsumed.
                if (!puzzlePiece.movable) {
                    isLongPressed = true;
                    return false;
                }

                // The whole group is handled in sorted order so that actionDown sets each member's
                // own offsets and flags and brings the members to the front in that order.
                final ArrayList<PuzzlePiece> group = new ArrayList<>(attachedPieces);
                group.add(puzzlePiece);
                Collections.sort(group);

                // The touched piece's angle decides which grid axis faces each screen edge for the
                // whole group.
                final int rotation = (int) puzzlePiece.getRotation();

                // Starts each boundary at its "nothing past this edge" value. At rotation 0 the
                // left edge starts at -1 and the right edge at cols, because actionDown keeps the
                // largest column past the left edge and the smallest past the right. At 90 the
                // left edge shows grid rows counted from the high end, so it starts at rows.
                switch (rotation) {
                    case 90:
                        outOfBoundsLeftMaxCol = rows;
                        outOfBoundsRightMaxCol = -1;
                        outOfBoundsTopMaxRow = -1;
                        outOfBoundsBottomMaxRow = cols;
                        break;
                    case 180:
                        outOfBoundsLeftMaxCol = cols;
                        outOfBoundsRightMaxCol = -1;
                        outOfBoundsTopMaxRow = rows;
                        outOfBoundsBottomMaxRow = -1;
                        break;
                    case 270:
                        outOfBoundsLeftMaxCol = -1;
                        outOfBoundsRightMaxCol = rows;
                        outOfBoundsTopMaxRow = cols;
                        outOfBoundsBottomMaxRow = -1;
                        break;
                    default:
                        outOfBoundsLeftMaxCol = -1;
                        outOfBoundsRightMaxCol = cols;
                        outOfBoundsTopMaxRow = -1;
                        outOfBoundsBottomMaxRow = rows;
                        break;
                }

                // The extent starts inverted so that the first member's actionDown sets both ends.
                minCol = cols;
                maxCol = -1;
                minRow = rows;
                maxRow = -1;

                // Calling each member's own listener stores the finger offset and the
                // out-of-bounds flags on that member, while the static boundaries and the extent
                // collect over the whole group.
                for (PuzzlePiece piece : group) {
                    piece.listener.actionDown(piece, x, y);
                }

                // The screen width of the group in cells is span + 1 when the span is below 6, and
                // 9 otherwise. A group in columns 2 to 4 gives 3, and one across columns 0 to 7
                // gives 9.
                int width;
                if (Math.abs(maxCol - minCol) < 6) {
                    width = Math.abs(maxCol - minCol) + 1;
                } else {
                    width = 9;
                }

                // When the group is turned 90 or 270 degrees, rows lie across the screen, so the
                // row span decides the width.
                if (rotation == 90 || rotation == 270) {
                    if (Math.abs(maxRow - minRow) < 6) {
                        width = Math.abs(maxRow - minRow) + 1;
                    } else {
                        width = 9;
                    }
                }

                // A lone piece uses 12, so its scroll step grows from MIN_SCROLL 5 up to 12. A
                // group uses 12 minus its width: width 3 gives 9 (steps 5, 6, 7, 8, 9), and width
                // 9 gives 3, where 5 grows only to 6 because 6 is the next multiple of 3.
                if (attachedPieces.isEmpty()) {
                    XIncrementSlower = 12;
                } else {
                    XIncrementSlower = 12 - width;
                }

                // The height in cells uses the same rule as the width, with the row span (or the
                // column span when turned 90 or 270 degrees).
                int height;
                if (Math.abs(maxRow - minRow) < 6) {
                    height = Math.abs(maxRow - minRow) + 1;
                } else {
                    height = 9;
                }

                if (rotation == 90 || rotation == 270) {
                    if (Math.abs(maxCol - minCol) < 6) {
                        height = Math.abs(maxCol - minCol) + 1;
                    } else {
                        height = 9;
                    }
                }

                // Applies the same cap rule as XIncrementSlower to vertical edge scrolling.
                if (!attachedPieces.isEmpty()) {
                    YIncrementSlower = 12 - height;
                } else {
                    YIncrementSlower = 12;
                }

                // Start with the short tab on every side. The loop below widens a side to
                // longOffset when the cell just inside that boundary has a long tab facing it.
                outOfBoundsLeftMaxOffset = PuzzlePiece.shortOffset * PinchListener.scale;
                outOfBoundsRightMaxOffset = PuzzlePiece.shortOffset * PinchListener.scale;
                outOfBoundsTopMaxOffset = PuzzlePiece.shortOffset * PinchListener.scale;
                outOfBoundsBottomMaxOffset = PuzzlePiece.shortOffset * PinchListener.scale;

                // "Just inside" is one grid step from the boundary on the side toward the screen,
                // and the direction of that step depends on rotation. With no boundary at rotation
                // 0 the left test matches column 0, the leftmost column of the picture.
                for (PuzzlePiece piece : group) {
                    if (((rotation == 0 && piece.col == outOfBoundsLeftMaxCol + 1) ||
                            (rotation == 90 && piece.row == outOfBoundsLeftMaxCol - 1) ||
                            (rotation == 180 && piece.col == outOfBoundsLeftMaxCol - 1) ||
                            (rotation == 270 && piece.row == outOfBoundsLeftMaxCol + 1)) && piece.offset[Puzzle.LEFT] == PuzzlePiece.longOffset) {
                        outOfBoundsLeftMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                    }
                    if (((rotation == 0 && piece.col == outOfBoundsRightMaxCol - 1) ||
                            (rotation == 90 && piece.row == outOfBoundsRightMaxCol + 1) ||
                            (rotation == 180 && piece.col == outOfBoundsRightMaxCol + 1) ||
                            (rotation == 270 && piece.row == outOfBoundsRightMaxCol - 1)) && piece.offset[Puzzle.RIGHT] == PuzzlePiece.longOffset) {
                        outOfBoundsRightMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                    }
                    if (((rotation == 0 && piece.row == outOfBoundsTopMaxRow + 1) ||
                            (rotation == 90 && piece.col == outOfBoundsTopMaxRow + 1) ||
                            (rotation == 180 && piece.row == outOfBoundsTopMaxRow - 1) ||
                            (rotation == 270 && piece.col == outOfBoundsTopMaxRow - 1)) && piece.offset[Puzzle.TOP] == PuzzlePiece.longOffset) {
                        outOfBoundsTopMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                    }
                    if (((rotation == 0 && piece.row == outOfBoundsBottomMaxRow - 1) ||
                            (rotation == 90 && piece.col == outOfBoundsBottomMaxRow - 1) ||
                            (rotation == 180 && piece.row == outOfBoundsBottomMaxRow + 1) ||
                            (rotation == 270 && piece.col == outOfBoundsBottomMaxRow + 1)) && piece.offset[Puzzle.BOTTOM] == PuzzlePiece.longOffset) {
                        outOfBoundsBottomMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                    }
                }

                // Starts the direction tracking at the point pressed, so the first move compares
                // against it.
                lastX = x;
                lastY = y;
                int counter = 0;
                // Offsets are taken in attachedPieces iteration order; the running pieceIndex in
                // ACTION_MOVE reads them back in the same order.
                XGap = new float[attachedPieces.size()];
                YGap = new float[attachedPieces.size()];
                for (PuzzlePiece piece : attachedPieces) {
                    XGap[counter] = piece.getTranslationX() - puzzlePiece.getTranslationX();
                    YGap[counter] = piece.getTranslationY() - puzzlePiece.getTranslationY();
                    counter++;
                }
                // After 200 ms of holding still, the runnable fades the group to half opacity and
                // switches moves to panning the canvas.
                handler.postDelayed(longPressed, 200);

                // A new gesture has not yet taken the piece off the canvas or re-added it.
                removeAndReadded = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (removeAndReadded) {
                    break;
                }
                // a cancel that did not move the piece to the scroll pane is handled like a release
            case MotionEvent.ACTION_UP:
                // A release or cancel before 200 ms stops the long press from starting.
                handler.removeCallbacks(longPressed);

                // Ends a long press (or a touch on a fixed piece): opacity is restored and the pan
                // mode is turned off.
                if (isLongPressed) {
                    longPressed.disableScrolling();
                    // When at least two pieces are not on the canvas, the group is sent beneath
                    // the other canvas children and the release stops here without any snapping;
                    // otherwise the normal release handling below continues.
                    if (pieces.size() - canvas.getChildCount() > 1) {
                        final ArrayList<PuzzlePiece> sortedSet = new ArrayList<>(attachedPieces);
                        Collections.sort(sortedSet);
                        Collections.reverse(sortedSet);

                        // Each while loop repeats until the parent actually changes, so every view
                        // ends up re-added at index 0, the bottom of the drawing order. Members
                        // are added after the touched piece in reverse sort order, so they end at
                        // the very bottom in ascending order with the touched piece just above
                        // them.
                        while (puzzlePiece.getParent() != null) {
                            canvas.removeView(puzzlePiece);
                        }
                        while (puzzlePiece.getParent() == null) {
                            canvas.addView(puzzlePiece, 0);
                        }

                        for (PuzzlePiece piece : sortedSet) {
                            while (piece.getParent() != null) {
                                canvas.removeView(piece);
                            }
                            while (piece.getParent() == null) {
                                canvas.addView(piece, 0);
                            }
                        }
                        // Consumes the release, so no snapping, rotation or completion check
                        // happens for this gesture.
                        return true;
                    }
                }

                // A tap with one finger and no movement since ACTION_DOWN turns the group by 90
                // degrees when rotation is enabled.
                if (Puzzle.canRotate && x - longPressed.x == 0 && y - longPressed.y == 0 && motionEvent.getPointerCount() == 1) {
                    rotate(puzzlePiece);
                }

                // actionUp can add new members to attachedPieces, so the copy limits the extra
                // snap passes to the pieces that were in the group before this release.
                final HashSet<PuzzlePiece> lockedSet = new HashSet<>(attachedPieces);

                // The touched piece snaps first, then each former member tries its own neighbours,
                // so a group can join several other groups in one release.
                actionUp(puzzlePiece);
                for (PuzzlePiece piece : lockedSet) {

                    piece.listener.actionUp(piece);
                }

                // If the piece ended below the lowest allowed position, it is lifted to
                // maxTopMargin, the members are shifted by the same amount, and actionUp runs
                // again so the new position can still meet a neighbour.
                if (puzzlePiece.getTranslationY() > maxTopMargin) {
                    float delta = puzzlePiece.getTranslationY() - maxTopMargin;
                    puzzlePiece.setTranslationY(maxTopMargin);
                    for (PuzzlePiece piece : attachedPieces) {
                        piece.setTranslationY(piece.getTranslationY() - delta);
                    }
                    actionUp(puzzlePiece);
                }

                // Bringing pieces to the front in sorted order leaves the last piece in that order
                // on top of the group.
                final ArrayList<PuzzlePiece> sortedPieces = new ArrayList<>(attachedPieces);
                sortedPieces.add(puzzlePiece);
                Collections.sort(sortedPieces);

                if (puzzlePiece.movable) {
                    for (PuzzlePiece puzzlePiece1 : sortedPieces) {
                        puzzlePiece1.bringToFront();
                    }

                    // Home positions hold only for the unrotated picture, so locking is tried only
                    // at rotation 0.
                    if (puzzlePiece.getRotation() == 0) {
                        checkPiecePosition(puzzlePiece);
                    }
                } else {
                    // A fixed group is pushed beneath everything else; removeAndReadded is set so
                    // that an ACTION_CANCEL caused by the removal is skipped.
                    Collections.reverse(sortedPieces);
                    removeAndReadded = true;
                    for (PuzzlePiece piece : sortedPieces) {
                        while (piece.getParent() != null) {
                            canvas.removeView(piece);
                        }
                        while (piece.getParent() == null) {
                            canvas.addView(piece, 0);
                        }
                    }
                }

                // Empties the sets of fixed pieces whose other sides all face an edge or other
                // fixed pieces, for this piece and for each former member.
                if (!puzzlePiece.movable) {
                    clearAttachedPieces(puzzlePiece);
                    for (final PuzzlePiece piece : lockedSet) {
                        piece.listener.clearAttachedPieces(piece);
                    }
                }

                // The puzzle is finished only when one piece's set holds every other piece;
                // otherwise the pieces are checked for any that sit in neither the canvas nor the
                // scroll pane.
                if (attachedPieces.size() < pieces.size() - 1) {
                    // Counts differ only when some piece is in neither container; such a piece is
                    // appended to the scroll pane so none is lost.
                    if (pieces.size() != piecesInScrollPane.size() + canvas.getChildCount()) {
                        for (PuzzlePiece selectedPiece : pieces) {
                            if (!piecesInScrollPane.contains(selectedPiece) && canvas.indexOfChild(selectedPiece) == -1) {
                                selectedPiece.isOnCanvas = false;
                                piecesInScrollPane.add(selectedPiece);
                                // Each slot is the piece's width plus a gap of basicLength / 5.
                                scrollPane.addView(selectedPiece, selectedPiece.width + basicLength / 5, selectedPiece.height);
                                // A piece turned while in the pane needs its margins corrected;
                                // this follows the same arithmetic as the rebuild in actionMove,
                                // but only for the appended piece, and carries over the
                                // compensation of the piece before it.
                                if (Puzzle.canRotate && piecesInScrollPane.size() > 1) {
                                    int offset = selectedPiece.offset[Puzzle.TOP];
                                    final LayoutParams params = (LayoutParams) selectedPiece.getLayoutParams();
                                    // Takes back the compensation that the previous piece added,
                                    // so each slot starts where the previous slot really ends.
                                    params.leftMargin -= piecesInScrollPane.get(piecesInScrollPane.size() - 2).horizontalCompensation;
                                    int horizontalCompensation = 0;
                                    switch ((int) selectedPiece.getRotation()) {
                                        case 90:
                                            offset = selectedPiece.offset[Puzzle.RIGHT];
                                            params.leftMargin -= selectedPiece.offset[Puzzle.TOP] - selectedPiece.offset[Puzzle.LEFT];
                                            horizontalCompensation = -(selectedPiece.offset[Puzzle.TOP] - selectedPiece.offset[Puzzle.LEFT]);
                                            params.width += selectedPiece.height - selectedPiece.width;
                                            horizontalCompensation += selectedPiece.height - selectedPiece.width;
                                            params.height += selectedPiece.width - selectedPiece.height;
                                            break;
                                        case 180:
                                            offset = selectedPiece.offset[Puzzle.BOTTOM];
                                            params.leftMargin -= selectedPiece.offset[Puzzle.RIGHT] - selectedPiece.offset[Puzzle.LEFT];
                                            horizontalCompensation = -(selectedPiece.offset[Puzzle.RIGHT] - selectedPiece.offset[Puzzle.LEFT]);
                                            break;
                                        case 270:
                                            offset = selectedPiece.offset[Puzzle.LEFT];
                                            params.leftMargin -= selectedPiece.offset[Puzzle.BOTTOM] - selectedPiece.offset[Puzzle.LEFT];
                                            horizontalCompensation = -(selectedPiece.offset[Puzzle.BOTTOM] - selectedPiece.offset[Puzzle.LEFT]);
                                            params.width += selectedPiece.height - selectedPiece.width;
                                            horizontalCompensation += selectedPiece.height - selectedPiece.width;
                                            params.height += selectedPiece.width - selectedPiece.height;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Aligns the cells vertically by the tab facing up: a long tab
                                    // gives margin 0, a zero offset gives longOffset, and a short
                                    // tab gives longOffset - shortOffset, so cell tops line up
                                    // across the pane.
                                    params.topMargin = offset == PuzzlePiece.longOffset ? 0 : offset == 0 ? PuzzlePiece.longOffset : PuzzlePiece.longOffset - PuzzlePiece.shortOffset;
                                    selectedPiece.horizontalCompensation = horizontalCompensation;
                                    // A positive final compensation becomes negative right
                                    // padding; a negative one widens the last slot instead, so the
                                    // pane's scroll range ends at the last piece.
                                    if (horizontalCompensation > 0) {
                                        scrollPane.setPadding(basicLength / 5, basicLength / 15, -horizontalCompensation, basicLength / 15);
                                    } else {
                                        scrollPane.setPadding(basicLength / 5, basicLength / 15, 0, basicLength / 15);
                                        if (horizontalCompensation < 0) {
                                            piecesInScrollPane.get(piecesInScrollPane.size() - 1).getLayoutParams().width -= horizontalCompensation;
                                        }
                                    }
                                    selectedPiece.setLayoutParams(params);
                                }
                            }
                        }
                    }
                } else {
                    // Completion: flash and sound, clear the board, zoom back out and fade in the
                    // finished picture.
                    Puzzle.completed = true;

                    animate(puzzlePiece);
                    explode(puzzlePiece, false);
                    scaleUp();
                    showImage(puzzlePiece.getContext());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Any change from the ACTION_DOWN point cancels the pending long press; a finger
                // held perfectly still keeps it alive.
                if (x - longPressed.x != 0 || y - longPressed.y != 0) {
                    handler.removeCallbacks(longPressed);
                }

                // After a long press, moves pan the canvas; the piece itself does not move.
                if (isLongPressed) {
                    longPressed.scroll(x, y);
                    return true;
                }

                // Leaves the event unconsumed for a fixed piece, so it cannot be dragged.
                if (!puzzlePiece.movable) {
                    return false;
                }

                // A pause of more than 500 ms between moves restarts the acceleration on all four
                // edges.
                if (motionEvent.getEventTime() - eventTime > 500) {
                    leftScrollCounter = MAX_COUNTER;
                    leftScrolling = MIN_SCROLL;
                    rightScrollCounter = MAX_COUNTER;
                    rightScrolling = MIN_SCROLL;
                    topScrollCounter = MAX_COUNTER;
                    topScrolling = MIN_SCROLL;
                    bottomScrollCounter = MAX_COUNTER;
                    bottomScrolling = MIN_SCROLL;
                }

                // Remembers this event's time for the pause check on the next move.
                eventTime = motionEvent.getEventTime();

                boolean movingRight = false;
                boolean movingDown = false;

                // movingRight is set when x grows and movingDown when y grows. A move away from an
                // edge also restarts that edge's acceleration.
                if (x > lastX) {
                    // Moving away from the left edge restarts its counter and cap, so a new push
                    // toward that edge begins slowly again.
                    leftScrollCounter = MAX_COUNTER;
                    leftScrolling = MIN_SCROLL;
                    movingRight = true;
                }
                if (x < lastX) {
                    rightScrollCounter = MAX_COUNTER;
                    rightScrolling = MIN_SCROLL;
                }
                if (y > lastY) {
                    topScrollCounter = MAX_COUNTER;
                    topScrolling = MIN_SCROLL;
                    movingDown = true;
                }
                if (y < lastY) {
                    bottomScrollCounter = MAX_COUNTER;
                    bottomScrolling = MIN_SCROLL;
                }
                lastX = x;
                lastY = y;

                // Taken before actionMove scrolls, so the dragged piece and every member convert
                // screen positions with the same scroll values.
                final int scrollViewX = horizontalScrollView.getScrollX();
                final int scrollViewY = verticalScrollView.getScrollY();

                // Cleared every move; the edge scroll code sets them, and the release checks read
                // them, within this same move.
                hasScrolledLeft = false;
                hasScrolledRight = false;
                hasScrolledTop = false;
                hasScrolledBottom = false;

                // The canvas position on screen, shifted by TOP_GAP into the same frame that
                // actionDown used.
                final int[] location = new int[2];
                canvas.getLocationOnScreen(location);
                location[1] -= Puzzle.TOP_GAP;

                // The dragged piece must run first: it scrolls the canvas and stores translationX
                // and translationY, which the members then use.
                actionMove(puzzlePiece, x, y, location, scrollViewX, scrollViewY, movingRight, movingDown, -1, true);

                int pieceIndex = 0;
                // Members get the index of their XGap and YGap entries from this counter, which
                // relies on the set having the order it had on ACTION_DOWN.
                for (final PuzzlePiece piece : attachedPieces) {
                    piece.listener.actionMove(piece, x, y, location, scrollViewX, scrollViewY, movingRight, movingDown, pieceIndex++, false);
                }
        }
        return true;
    }

    /**
     * Prepares one group member for a drag. It finds the screen position of the piece's corner,
     * stores the finger offset from it, sets the four out-of-bounds flags, pushes the static
     * boundaries out to this piece's cell where the piece crosses an edge, widens the group extent
     * and raises the piece to the front.
     */
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private void actionDown(PuzzlePiece puzzlePiece, float x, float y) {
        int[] position = new int[2];

        // The position is shifted by TOP_GAP into the same frame as the canvas location used in
        // actionMove.
        puzzlePiece.getLocationOnScreen(position);
        position[1] -= Puzzle.TOP_GAP;
        // A full turn is stored back as 0, so the switches below and the later rotation
        // comparisons only see 0, 90, 180 or 270.
        if (puzzlePiece.getRotation() == 360f) {
            puzzlePiece.setRotation(0);
        }
        // For a turned piece the reported corner is shifted by its size and by the difference of
        // its side offsets, times the zoom scale. The per-rotation amounts differ, so all
        // rotations measure from the same kind of point that actionMove positions.
        switch ((int) puzzlePiece.getRotation()) {
            case 90:
                position[0] -= (puzzlePiece.width + puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.offset[Puzzle.LEFT]) * PinchListener.scale;
                position[1] -= (puzzlePiece.offset[Puzzle.RIGHT] - puzzlePiece.offset[Puzzle.TOP]) * PinchListener.scale;
                break;
            case 180:
                position[0] -= (puzzlePiece.width + puzzlePiece.offset[Puzzle.RIGHT] - puzzlePiece.offset[Puzzle.LEFT]) * PinchListener.scale;
                position[1] -= (puzzlePiece.height + puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.offset[Puzzle.TOP]) * PinchListener.scale;
                break;
            case 270:
                position[0] -= (puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.offset[Puzzle.LEFT]) * PinchListener.scale;
                position[1] -= (puzzlePiece.height + puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.offset[Puzzle.TOP]) * PinchListener.scale;
                break;
            default:
                break;
        }

        // actionMove places the corner at the finger position minus these offsets, which keeps the
        // grabbed point under the finger.
        horizontalDelta = x - position[0];
        verticalDelta = y - position[1];

        // A side counts as out of bounds when the box reaches past 0 on the left or top, or past
        // screenWidth or screenHeight using width and height times the scale.
        switch ((int) puzzlePiece.getRotation()) {

            // At 90 degrees rows run across the screen from high to low: the boundary past the
            // left keeps the smallest row, past the top the largest column, past the right the
            // largest row, and past the bottom the smallest column.
            case 90:
                if (position[0] < 0) {
                    isOutOfBoundsLeft = true;

                    if (puzzlePiece.row < outOfBoundsLeftMaxCol) {
                        outOfBoundsLeftMaxCol = puzzlePiece.row;
                    }
                } else {
                    isOutOfBoundsLeft = false;
                }

                if (position[1] < 0) {
                    isOutOfBoundsTop = true;

                    if (puzzlePiece.col > outOfBoundsTopMaxRow) {
                        outOfBoundsTopMaxRow = puzzlePiece.col;
                    }
                } else {
                    isOutOfBoundsTop = false;
                }

                if (position[0] + puzzlePiece.width * PinchListener.scale > Puzzle.screenWidth) {
                    isOutOfBoundsRight = true;

                    if (puzzlePiece.row > outOfBoundsRightMaxCol) {
                        outOfBoundsRightMaxCol = puzzlePiece.row;
                    }
                } else {
                    isOutOfBoundsRight = false;
                }

                if (position[1] + puzzlePiece.height * PinchListener.scale > Puzzle.screenHeight) {
                    isOutOfBoundsBottom = true;

                    if (puzzlePiece.col < outOfBoundsBottomMaxRow) {
                        outOfBoundsBottomMaxRow = puzzlePiece.col;
                    }
                } else {
                    isOutOfBoundsBottom = false;
                }
                break;
            // At 180 degrees both axes are reversed: the boundary past the left keeps the smallest
            // column, past the top the smallest row, past the right the largest column, and past
            // the bottom the largest row.
            case 180:
                if (position[0] < 0) {
                    isOutOfBoundsLeft = true;

                    if (puzzlePiece.col < outOfBoundsLeftMaxCol) {
                        outOfBoundsLeftMaxCol = puzzlePiece.col;
                    }
                } else {
                    isOutOfBoundsLeft = false;
                }

                if (position[1] < 0) {
                    isOutOfBoundsTop = true;

                    if (puzzlePiece.row < outOfBoundsTopMaxRow) {
                        outOfBoundsTopMaxRow = puzzlePiece.row;
                    }
                } else {
                    isOutOfBoundsTop = false;
                }

                if (position[0] + puzzlePiece.width * PinchListener.scale > Puzzle.screenWidth) {
                    isOutOfBoundsRight = true;

                    if (puzzlePiece.col > outOfBoundsRightMaxCol) {
                        outOfBoundsRightMaxCol = puzzlePiece.col;
                    }
                } else {
                    isOutOfBoundsRight = false;
                }

                if (position[1] + puzzlePiece.height * PinchListener.scale > Puzzle.screenHeight) {
                    isOutOfBoundsBottom = true;

                    if (puzzlePiece.row > outOfBoundsBottomMaxRow) {
                        outOfBoundsBottomMaxRow = puzzlePiece.row;
                    }
                } else {
                    isOutOfBoundsBottom = false;
                }
                break;
            // At 270 degrees: the boundary past the left keeps the largest row, past the top the
            // smallest column, past the right the smallest row, and past the bottom the largest
            // column.
            case 270:
                if (position[0] < 0) {
                    isOutOfBoundsLeft = true;

                    if (puzzlePiece.row > outOfBoundsLeftMaxCol) {
                        outOfBoundsLeftMaxCol = puzzlePiece.row;
                    }
                } else {
                    isOutOfBoundsLeft = false;
                }

                if (position[1] < 0) {
                    isOutOfBoundsTop = true;

                    if (puzzlePiece.col < outOfBoundsTopMaxRow) {
                        outOfBoundsTopMaxRow = puzzlePiece.col;
                    }
                } else {
                    isOutOfBoundsTop = false;
                }

                if (position[0] + puzzlePiece.width * PinchListener.scale > Puzzle.screenWidth) {
                    isOutOfBoundsRight = true;

                    if (puzzlePiece.row < outOfBoundsRightMaxCol) {
                        outOfBoundsRightMaxCol = puzzlePiece.row;
                    }
                } else {
                    isOutOfBoundsRight = false;
                }

                if (position[1] + puzzlePiece.height * PinchListener.scale > Puzzle.screenHeight) {
                    isOutOfBoundsBottom = true;

                    if (puzzlePiece.col > outOfBoundsBottomMaxRow) {
                        outOfBoundsBottomMaxRow = puzzlePiece.col;
                    }
                } else {
                    isOutOfBoundsBottom = false;
                }
                break;
            // At rotation 0: the boundary past the left keeps the largest column, past the top the
            // largest row, past the right the smallest column, and past the bottom the smallest
            // row. For example, a group in columns 3 to 6 with columns 3 and 4 past the left edge
            // ends with outOfBoundsLeftMaxCol 4.
            default:
                if (position[0] < 0) {
                    isOutOfBoundsLeft = true;

                    if (puzzlePiece.col > outOfBoundsLeftMaxCol) {
                        outOfBoundsLeftMaxCol = puzzlePiece.col;
                    }
                } else {
                    isOutOfBoundsLeft = false;
                }

                if (position[1] < 0) {
                    isOutOfBoundsTop = true;

                    if (puzzlePiece.row > outOfBoundsTopMaxRow) {
                        outOfBoundsTopMaxRow = puzzlePiece.row;
                    }
                } else {
                    isOutOfBoundsTop = false;
                }

                if (position[0] + puzzlePiece.width * PinchListener.scale > Puzzle.screenWidth) {
                    isOutOfBoundsRight = true;

                    if (puzzlePiece.col < outOfBoundsRightMaxCol) {
                        outOfBoundsRightMaxCol = puzzlePiece.col;
                    }
                } else {
                    isOutOfBoundsRight = false;
                }

                if (position[1] + puzzlePiece.height * PinchListener.scale > Puzzle.screenHeight) {
                    isOutOfBoundsBottom = true;

                    if (puzzlePiece.row < outOfBoundsBottomMaxRow) {
                        outOfBoundsBottomMaxRow = puzzlePiece.row;
                    }
                } else {
                    isOutOfBoundsBottom = false;
                }
        }

        // Widens the static extent of the group to include this piece's cell.
        if (puzzlePiece.row < minRow) {
            minRow = puzzlePiece.row;
        }

        if (puzzlePiece.row > maxRow) {
            maxRow = puzzlePiece.row;
        }

        if (puzzlePiece.col < minCol) {
            minCol = puzzlePiece.col;
        }

        if (puzzlePiece.col > maxCol) {
            maxCol = puzzlePiece.col;
        }
        // Raised here in the caller's sort order, so the last member handled is drawn on top.
        puzzlePiece.bringToFront();
    }

    /**
     * Moves one group member for one ACTION_MOVE. It clamps the corner's screen position into the
     * group's allowed range, moves a lone piece into the scroll pane when it reaches the bottom,
     * scrolls the canvas near edges (only for the dragged piece), clears out-of-bounds flags for
     * sides that are back inside, and finally sets the translation. gapIndex is -1 for the dragged
     * piece and the XGap index for members.
     */
    @SuppressWarnings("OverlyComplexMethod")
    private void actionMove(PuzzlePiece puzzlePiece, float x, float y, int[] location, int scrollViewX, int scrollViewY, boolean movingRight, boolean movingDown, int gapIndex, boolean draggedPiece) {
        final int rotation = (int) puzzlePiece.getRotation();
        // The target screen position of the piece's corner; the adjustments below only change
        // these copies and the deltas.
        float smoothMoveX = x - horizontalDelta;
        float smoothMoveY = y - verticalDelta;

        // Keeps the group's left edge inside the image. With scale 2, location[0] 0 and
        // minLeftMargin 40, the corner cannot go left of x 80.
        if (smoothMoveX < minLeftMargin * PinchListener.scale + location[0]) {
            smoothMoveX = minLeftMargin * PinchListener.scale + location[0];
        }

        if (smoothMoveX - location[0] > maxLeftMargin * PinchListener.scale) {
            smoothMoveX = maxLeftMargin * PinchListener.scale + location[0];
        }

        if (smoothMoveY < minTopMargin * PinchListener.scale + location[1]) {
            smoothMoveY = minTopMargin * PinchListener.scale + location[1];
        }

        // The lower bound is skipped for a lone piece, so it can be dragged down into the scroll
        // pane.
        if (!attachedPieces.isEmpty() && smoothMoveY - location[1] > maxTopMargin * PinchListener.scale) {
            smoothMoveY = maxTopMargin * PinchListener.scale + location[1];
        }

        // A lone piece whose top passes the screen height minus half its scaled height leaves the
        // canvas. With screenHeight 2000, height 100 and scale 2, that is a top past y 1900.
        if (attachedPieces.isEmpty() && smoothMoveY > Puzzle.screenHeight - puzzlePiece.height * PinchListener.scale / 2) {
            // Translation is reset because the scroll pane places the piece with layout margins.
            puzzlePiece.setTranslationX(0);
            puzzlePiece.setTranslationY(0);
            removeAndReadded = true;

            // Taking the view off the canvas ends the drag here; removeAndReadded makes a
            // following cancel do nothing.
            canvas.removeView(puzzlePiece);
            puzzlePiece.isOnCanvas = false;
            // The default index puts the piece at the end of the pane.
            int index = piecesInScrollPane.size();
            int horizontalCompensation = 0;
            // The finger position is clamped so that the piece's corner stays on screen: a corner
            // left of 0 is treated as corner 0, and a corner past screenWidth minus the width is
            // treated as sitting at that limit.
            float rawX = x - horizontalDelta < 0 ? horizontalDelta : x - horizontalDelta > Puzzle.screenWidth - puzzlePiece.width ? Puzzle.screenWidth - puzzlePiece.width + horizontalDelta : x;
            // A turned piece has another side on its left, so the drop point is shifted by the
            // difference between that side's offset and offset[LEFT].
            if (Puzzle.canRotate) {
                int offset = puzzlePiece.offset[Puzzle.LEFT];
                switch (rotation) {
                    case 90:
                        offset = puzzlePiece.offset[Puzzle.TOP];
                        break;
                    case 180:
                        offset = puzzlePiece.offset[Puzzle.RIGHT];
                        break;
                    case 270:
                        offset = puzzlePiece.offset[Puzzle.BOTTOM];
                        break;
                    default:
                        break;
                }
                rawX += offset - puzzlePiece.offset[Puzzle.LEFT];
            }

            // Converts the drop point into the pane's content coordinates by adding its scroll
            // position.
            int dropX = scrollView.getScrollX() + Math.round(rawX);
            // pointer steps to the centre of each slot in turn (half of the previous slot plus
            // half of the current one), and the first centre past dropX decides the index. With
            // padding 20 and slots 100 wide, the centres are 70, 170 and 270, so a drop at 120
            // inserts at index 1 and a drop at 200 at index 2.
            int pointer = scrollPane.getPaddingLeft();
            int lastHalf = 0;
            for (PuzzlePiece puzzlePiece1 : piecesInScrollPane) {
                if (pointer > dropX) {
                    index = piecesInScrollPane.indexOf(puzzlePiece1) - 1;
                    break;
                }
                pointer += (puzzlePiece1.width + basicLength / 5) / 2 + lastHalf;
                lastHalf = (puzzlePiece1.width + basicLength / 5) / 2;
            }
            // A drop left of the padding gives index -1 in the loop, which becomes 0 here.
            if (index < 0) {
                index = 0;
            }
            // If no centre was past the drop point while looping but the last centre is, the piece
            // goes in just before the last slot.
            if (index == piecesInScrollPane.size() && pointer > dropX) {
                index--;
            }

            // Inserting at the computed index keeps the list in the order the pane is rebuilt
            // from.
            piecesInScrollPane.add(index, puzzlePiece);
            // The pane is rebuilt in order because each slot's margin depends on the previous
            // piece's compensation, carried in horizontalCompensation.
            scrollPane.removeAllViews();
            // Each slot is the piece's width plus a gap of basicLength / 5, at the piece's height.
            for (PuzzlePiece puzzlePiece1 : piecesInScrollPane) {
                scrollPane.addView(puzzlePiece1, puzzlePiece1.width + basicLength / 5, puzzlePiece1.height);
                int offset = puzzlePiece1.offset[Puzzle.TOP];
                final LayoutParams params = (LayoutParams) puzzlePiece1.getLayoutParams();
                // Takes back the extra width that the previous turned piece added, so this slot
                // starts at its real position.
                params.leftMargin -= horizontalCompensation;
                // At 90 and 270 degrees the width and height trade places, so the slot is widened
                // by height - width and the same amount is carried into the next slot. The side
                // offset differences shift the left margin so that the cell, not the tab, lines
                // up.
                switch ((int) puzzlePiece1.getRotation()) {
                    case 90:
                        offset = puzzlePiece1.offset[Puzzle.RIGHT];
                        params.leftMargin -= puzzlePiece1.offset[Puzzle.TOP] - puzzlePiece1.offset[Puzzle.LEFT];
                        horizontalCompensation = -(puzzlePiece1.offset[Puzzle.TOP] - puzzlePiece1.offset[Puzzle.LEFT]);
                        params.width += puzzlePiece1.height - puzzlePiece1.width;
                        horizontalCompensation += puzzlePiece1.height - puzzlePiece1.width;
                        params.height += puzzlePiece1.width - puzzlePiece1.height;
                        break;
                    case 180:
                        offset = puzzlePiece1.offset[Puzzle.BOTTOM];
                        params.leftMargin -= puzzlePiece1.offset[Puzzle.RIGHT] - puzzlePiece1.offset[Puzzle.LEFT];
                        horizontalCompensation = -(puzzlePiece1.offset[Puzzle.RIGHT] - puzzlePiece1.offset[Puzzle.LEFT]);
                        break;
                    case 270:
                        offset = puzzlePiece1.offset[Puzzle.LEFT];
                        params.leftMargin -= puzzlePiece1.offset[Puzzle.BOTTOM] - puzzlePiece1.offset[Puzzle.LEFT];
                        horizontalCompensation = -(puzzlePiece1.offset[Puzzle.BOTTOM] - puzzlePiece1.offset[Puzzle.LEFT]);
                        params.width += puzzlePiece1.height - puzzlePiece1.width;
                        horizontalCompensation += puzzlePiece1.height - puzzlePiece1.width;
                        params.height += puzzlePiece1.width - puzzlePiece1.height;
                        break;
                    default:
                        // An unrotated piece carries no compensation to the next slot.
                        horizontalCompensation = 0;
                        break;
                }
                // Aligns cells vertically by the upward tab: a long tab gives margin 0, a zero
                // offset gives longOffset, and a short tab gives longOffset - shortOffset.
                params.topMargin = offset == PuzzlePiece.longOffset ? 0 : offset == 0 ? PuzzlePiece.longOffset : PuzzlePiece.longOffset - PuzzlePiece.shortOffset;
                puzzlePiece1.setLayoutParams(params);
                puzzlePiece1.horizontalCompensation = horizontalCompensation;
            }

            // A positive last compensation becomes negative right padding; a negative one widens
            // the last slot, so the scroll range ends at the last piece.
            if (horizontalCompensation > 0) {
                scrollPane.setPadding(basicLength / 5, basicLength / 15, -horizontalCompensation, basicLength / 15);
            } else {
                scrollPane.setPadding(basicLength / 5, basicLength / 15, 0, basicLength / 15);
                if (horizontalCompensation < 0) {
                    piecesInScrollPane.get(piecesInScrollPane.size() - 1).getLayoutParams().width -= horizontalCompensation;
                }
            }

            // When inserted in the middle, the pane scrolls so that the new slot starts under the
            // place where the piece was dropped. Index 0 simply scrolls to the start.
            if (index < piecesInScrollPane.size() - 1) {
                if (index == 0) {
                    scrollView.scrollTo(0, 0);
                } else {
                    PuzzlePiece selectedPiece = piecesInScrollPane.get(index - 1);
                    // The scroll position is the end of the previous slot (its left, width and
                    // gap) minus the on-screen x of the dropped corner, which is rawX -
                    // horizontalDelta.
                    scrollView.scrollTo(Math.round(selectedPiece.getLeft() + selectedPiece.width - rawX + horizontalDelta + basicLength / 5f), 0);
                }
            } else {
                // When appended at the end, the scroll is posted so that fullScroll runs after the
                // new layout.
                scrollView.post(new Runnable() {

                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
            // The piece now takes touches through its scroll-pane listener; returning skips the
            // translation update for a view that left the canvas.
            puzzlePiece.setOnTouchListener(puzzlePiece.scrollListener);
            return;
        }

        // Only the touched piece scrolls the canvas; members just follow the stored translation.
        if (draggedPiece) {
            // One grid cell and the piece's left tab, both in screen pixels at the current zoom.
            float scaledCellWidth = PuzzlePiece.basicLength * PinchListener.scale;
            float scaledLeftOffset = puzzlePiece.offset[Puzzle.LEFT] * PinchListener.scale;

            // Left edge, checked unless x is growing. There are three cases. With no member off
            // screen on the left, scroll when the image's left side would come into view. With a
            // member off screen but not this piece, scroll when the boundary piece, cellDistance cells
            // away, would pass the edge. With this piece itself off screen, measure from the cell
            // next to the boundary. A negative delta is the overshoot in pixels.
            if (!movingRight) {
                // Example without a boundary: with minLeftMargin 200, scale 1 and smoothMoveX 180,
                // delta is -20, so the group's left edge is 20 pixels past the screen's left side
                // and the canvas scrolls.
                float delta = smoothMoveX - minLeftMargin * PinchListener.scale;
                // hasBound is true when some group cell lay past the left edge at ACTION_DOWN,
                // judged against the rotation's "nothing" value (-1, rows or cols).
                boolean hasBound = rotation == 90 ? outOfBoundsLeftMaxCol < rows : rotation == 180 ? outOfBoundsLeftMaxCol < cols : outOfBoundsLeftMaxCol > -1;
                boolean shouldScroll;
                if (!hasBound && delta < 0) {
                    shouldScroll = true;
                } else {
                    // With a boundary, delta is the screen x of the outer edge, tab included, of
                    // the cell just inside the boundary. With a piece in column 5 and boundary
                    // column 2, cellDistance is 2, so delta is this piece's cell edge minus two
                    // cells minus the boundary tab.
                    int cellDistance = rotation == 90 ? outOfBoundsLeftMaxCol - puzzlePiece.row - 1 : rotation == 180 ? outOfBoundsLeftMaxCol - puzzlePiece.col - 1 : rotation == 270 ? puzzlePiece.row - outOfBoundsLeftMaxCol - 1 : puzzlePiece.col - outOfBoundsLeftMaxCol - 1;
                    delta = smoothMoveX - scaledCellWidth * cellDistance + scaledLeftOffset - outOfBoundsLeftMaxOffset;
                    if (hasBound && !isOutOfBoundsLeft && delta < 0) {
                        shouldScroll = true;
                    } else {
                        // When this piece itself lies past the edge, the same point is reached by
                        // stepping from the other side, boundary - col + 1 cells to the right.
                        cellDistance = rotation == 90 ? puzzlePiece.row - outOfBoundsLeftMaxCol + 1 : rotation == 180 ? puzzlePiece.col - outOfBoundsLeftMaxCol + 1 : rotation == 270 ? outOfBoundsLeftMaxCol - puzzlePiece.row + 1 : outOfBoundsLeftMaxCol - puzzlePiece.col + 1;
                        delta = smoothMoveX + scaledLeftOffset + scaledCellWidth * cellDistance - outOfBoundsLeftMaxOffset;
                        shouldScroll = isOutOfBoundsLeft && delta < 0;
                    }
                }
                if (shouldScroll) {
                    int leftScroll = Math.round(delta);
                    if (leftScrollCounter > 0) {
                        // While the counter is positive, one step scrolls at most leftScrolling
                        // pixels. The rest of the overshoot is taken off the piece, and every
                        // group member's horizontalDelta shifts by the same amount. Example: delta
                        // -20 with leftScrolling 5 scrolls 5 pixels, moves the piece 15 pixels
                        // right and lowers each horizontalDelta by 15.
                        if (-delta > leftScrolling) {
                            smoothMoveX += -delta - leftScrolling;
                            horizontalDelta -= -delta - leftScrolling;
                            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                                puzzlePiece1.listener.horizontalDelta -= -delta - leftScrolling;
                            }
                            leftScroll = -leftScrolling;
                        }
                    }
                    // lastX is moved by the scrolled amount, so the next move's direction is
                    // judged from a baseline that follows the canvas.
                    horizontalScrollView.scrollBy(leftScroll, 0);
                    lastX -= leftScroll;
                    // The cap grows by one each scrolling move until it hits a multiple of
                    // XIncrementSlower, then stays there.
                    if (leftScrolling % XIncrementSlower != 0) {
                        leftScrolling++;
                    }
                    leftScrollCounter--;
                    hasScrolledLeft = true;
                }
            }

            // Right edge, checked only while x grows, with the same three cases as the left edge
            // mirrored.
            if (movingRight) {
                // delta is how far the group's right edge, imageWidth - maxLeftMargin beyond this
                // piece's corner, lies past screenWidth; a positive value means it is past the
                // edge.
                float delta = smoothMoveX + (Puzzle.imageWidth - maxLeftMargin) * PinchListener.scale - Puzzle.screenWidth;
                boolean hasBound = rotation == 0 ? outOfBoundsRightMaxCol < cols : rotation == 270 ? outOfBoundsRightMaxCol < rows : outOfBoundsRightMaxCol > -1;
                boolean shouldScroll;
                if (!hasBound && delta > 0) {
                    shouldScroll = true;
                } else {
                    // With a boundary, delta measures the outer right edge, tab included, of the
                    // cell just inside the boundary against screenWidth; the second formula
                    // reaches the same point when this piece itself lies past the edge.
                    int cellDistance = rotation == 90 ? puzzlePiece.row - outOfBoundsRightMaxCol : rotation == 180 ? puzzlePiece.col - outOfBoundsRightMaxCol : rotation == 270 ? outOfBoundsRightMaxCol - puzzlePiece.row : outOfBoundsRightMaxCol - puzzlePiece.col;
                    delta = smoothMoveX + cellDistance * scaledCellWidth + scaledLeftOffset + outOfBoundsRightMaxOffset - Puzzle.screenWidth;
                    if (hasBound && !isOutOfBoundsRight && delta > 0) {
                        shouldScroll = true;
                    } else {
                        cellDistance = rotation == 90 ? outOfBoundsRightMaxCol - puzzlePiece.row : rotation == 180 ? outOfBoundsRightMaxCol - puzzlePiece.col : rotation == 270 ? puzzlePiece.row - outOfBoundsRightMaxCol : puzzlePiece.col - outOfBoundsRightMaxCol;
                        delta = smoothMoveX + scaledLeftOffset - cellDistance * scaledCellWidth + outOfBoundsRightMaxOffset - Puzzle.screenWidth;
                        shouldScroll = isOutOfBoundsRight && delta > 0;
                    }
                }
                // Same capping as on the left, with signs flipped: the piece is pulled left by the
                // part of the overshoot that was not scrolled, and each horizontalDelta grows by
                // that part.
                if (shouldScroll) {
                    int rightScroll = Math.round(delta);
                    if (rightScrollCounter > 0) {
                        if (delta > rightScrolling) {
                            smoothMoveX -= delta - rightScrolling;
                            horizontalDelta += delta - rightScrolling;
                            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                                puzzlePiece1.listener.horizontalDelta += delta - rightScrolling;
                            }
                            rightScroll = rightScrolling;
                        }
                    }
                    horizontalScrollView.scrollBy(rightScroll, 0);
                    lastX -= rightScroll;
                    if (rightScrolling % XIncrementSlower != 0) {
                        rightScrolling++;
                    }
                    rightScrollCounter--;
                    hasScrolledRight = true;
                }
            }

            // Vertical counterparts of the cell size and the leading tab, for the top and bottom
            // edges below.
            float scaledCellHeight = PuzzlePiece.basicLength * PinchListener.scale;
            float scaledTopOffset = puzzlePiece.offset[Puzzle.TOP] * PinchListener.scale;

            // Top edge, checked unless y grows; it follows the left-edge logic with rows,
            // minTopMargin and the TOP offsets.
            if (!movingDown) {
                float delta = smoothMoveY - minTopMargin * PinchListener.scale;
                boolean hasBound = rotation == 270 ? outOfBoundsTopMaxRow < cols : rotation == 180 ? outOfBoundsTopMaxRow < rows : outOfBoundsTopMaxRow > -1;
                boolean shouldScroll;
                if (!hasBound && delta < 0) {
                    shouldScroll = true;
                } else {
                    int cellDistance = rotation == 90 ? puzzlePiece.col - outOfBoundsTopMaxRow - 1 : rotation == 180 ? outOfBoundsTopMaxRow - puzzlePiece.row - 1 : rotation == 270 ? outOfBoundsTopMaxRow - puzzlePiece.col - 1 : puzzlePiece.row - outOfBoundsTopMaxRow - 1;
                    delta = smoothMoveY - scaledCellHeight * cellDistance + scaledTopOffset - outOfBoundsTopMaxOffset;
                    if (hasBound && !isOutOfBoundsTop && delta < 0) {
                        shouldScroll = true;
                    } else {
                        cellDistance = rotation == 90 ? outOfBoundsTopMaxRow - puzzlePiece.col + 1 : rotation == 180 ? puzzlePiece.row - outOfBoundsTopMaxRow + 1 : rotation == 270 ? puzzlePiece.col - outOfBoundsTopMaxRow + 1 : outOfBoundsTopMaxRow - puzzlePiece.row + 1;
                        delta = smoothMoveY + scaledTopOffset + scaledCellHeight * cellDistance - outOfBoundsTopMaxOffset;
                        shouldScroll = isOutOfBoundsTop && delta < 0;
                    }
                }
                if (shouldScroll) {
                    int topScroll = Math.round(delta);
                    if (topScrollCounter > 0) {
                        if (-delta > topScrolling) {
                            smoothMoveY += -delta - topScrolling;
                            verticalDelta -= -delta - topScrolling;
                            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                                puzzlePiece1.listener.verticalDelta -= -delta - topScrolling;
                            }
                            topScroll = -topScrolling;
                        }
                    }
                    verticalScrollView.scrollBy(0, topScroll);
                    lastY -= topScroll;
                    if (topScrolling % YIncrementSlower != 0) {
                        topScrolling++;
                    }
                    topScrollCounter--;
                    hasScrolledTop = true;
                }

            }

            // Bottom edge, checked only while y grows and only for a group, since a lone piece at
            // the bottom goes into the scroll pane instead.
            if (movingDown && !attachedPieces.isEmpty()) {
                // delta is how far the group's bottom edge, imageHeight - maxTopMargin below this
                // piece's corner, lies past screenHeight.
                float delta = smoothMoveY + (Puzzle.imageHeight - maxTopMargin) * PinchListener.scale - Puzzle.screenHeight;
                boolean hasBound = rotation == 90 ? outOfBoundsBottomMaxRow < cols : rotation == 0 ? outOfBoundsBottomMaxRow < rows : outOfBoundsBottomMaxRow > -1;
                boolean shouldScroll;
                if (!hasBound && delta > 0) {
                    shouldScroll = true;
                } else {
                    int cellDistance = rotation == 90 ? outOfBoundsBottomMaxRow - puzzlePiece.col : rotation == 180 ? puzzlePiece.row - outOfBoundsBottomMaxRow : rotation == 270 ? puzzlePiece.col - outOfBoundsBottomMaxRow : outOfBoundsBottomMaxRow - puzzlePiece.row;
                    delta = smoothMoveY + cellDistance * scaledCellHeight + scaledTopOffset + outOfBoundsBottomMaxOffset - Puzzle.screenHeight;
                    if (hasBound && !isOutOfBoundsBottom && delta > 0) {
                        shouldScroll = true;
                    } else {
                        cellDistance = rotation == 90 ? puzzlePiece.col - outOfBoundsBottomMaxRow : rotation == 180 ? outOfBoundsBottomMaxRow - puzzlePiece.row : rotation == 270 ? outOfBoundsBottomMaxRow - puzzlePiece.col : puzzlePiece.row - outOfBoundsBottomMaxRow;
                        delta = smoothMoveY + scaledTopOffset - cellDistance * scaledCellHeight + outOfBoundsBottomMaxOffset - Puzzle.screenHeight;
                        shouldScroll = isOutOfBoundsBottom && delta > 0;
                    }
                }
                if (shouldScroll) {
                    int bottomScroll = Math.round(delta);
                    if (bottomScrollCounter > 0) {
                        if (delta > bottomScrolling) {
                            smoothMoveY -= delta - bottomScrolling;
                            verticalDelta += delta - bottomScrolling;
                            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                                puzzlePiece1.listener.verticalDelta += delta - bottomScrolling;
                            }
                            bottomScroll = bottomScrolling;
                        }
                    }
                    verticalScrollView.scrollBy(0, bottomScroll);
                    lastY -= bottomScroll;
                    if (bottomScrolling % YIncrementSlower != 0) {
                        bottomScrolling++;
                    }
                    bottomScrollCounter--;
                    hasScrolledBottom = true;
                }
            }
        }

        // Clears out-of-bounds state for sides the piece has come back inside. Right is checked
        // only when not moving right and left only when moving right, and a side is not cleared in
        // a move where the canvas scrolled the opposite way.
        if (!movingRight) {
            // The piece counts as back inside once its scaled right side is at or left of
            // screenWidth.
            if (isOutOfBoundsRight && puzzlePiece.width * PinchListener.scale + smoothMoveX <= Puzzle.screenWidth && !hasScrolledLeft) {
                isOutOfBoundsRight = false;
                // The boundary is rebuilt from the members still flagged, starting again from the
                // "nothing" value for this rotation. At rotation 0 that is cols, and the smallest
                // flagged column is kept.
                if (rotation == 0) {
                    outOfBoundsRightMaxCol = cols;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsRight && puzzlePiece1.col < outOfBoundsRightMaxCol) {
                            outOfBoundsRightMaxCol = puzzlePiece1.col;
                        }
                    }
                    // The boundary tab comes from this piece's right side when it is the cell just
                    // inside, otherwise shortOffset; any member just inside with a long right tab
                    // raises it to longOffset.
                    outOfBoundsRightMaxOffset = (puzzlePiece.col == outOfBoundsRightMaxCol - 1 ? puzzlePiece.offset[Puzzle.RIGHT] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.col == outOfBoundsRightMaxCol - 1 && puzzlePiece1.offset[Puzzle.RIGHT] == PuzzlePiece.longOffset) {
                            outOfBoundsRightMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 90) {
                    outOfBoundsRightMaxCol = -1;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsRight && puzzlePiece1.row > outOfBoundsRightMaxCol) {
                            outOfBoundsRightMaxCol = puzzlePiece1.row;
                        }
                    }
                    outOfBoundsRightMaxOffset = (puzzlePiece.row == outOfBoundsRightMaxCol + 1 ? puzzlePiece.offset[Puzzle.RIGHT] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.row == outOfBoundsRightMaxCol + 1 && puzzlePiece1.offset[Puzzle.RIGHT] == PuzzlePiece.longOffset) {
                            outOfBoundsRightMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 180) {
                    outOfBoundsRightMaxCol = -1;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsRight && puzzlePiece1.col > outOfBoundsRightMaxCol) {
                            outOfBoundsRightMaxCol = puzzlePiece1.col;
                        }
                    }
                    outOfBoundsRightMaxOffset = (puzzlePiece.col == outOfBoundsRightMaxCol + 1 ? puzzlePiece.offset[Puzzle.RIGHT] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.col == outOfBoundsRightMaxCol + 1 && puzzlePiece1.offset[Puzzle.RIGHT] == PuzzlePiece.longOffset) {
                            outOfBoundsRightMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 270) {
                    outOfBoundsRightMaxCol = rows;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsRight && puzzlePiece1.row < outOfBoundsRightMaxCol) {
                            outOfBoundsRightMaxCol = puzzlePiece1.row;
                        }
                    }
                    outOfBoundsRightMaxOffset = (puzzlePiece.row == outOfBoundsRightMaxCol - 1 ? puzzlePiece.offset[Puzzle.RIGHT] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.row == outOfBoundsRightMaxCol - 1 && puzzlePiece1.offset[Puzzle.RIGHT] == PuzzlePiece.longOffset) {
                            outOfBoundsRightMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                }
            }
        } else {
            // The left side counts as back inside once the corner is at x 0 or more.
            if (isOutOfBoundsLeft && smoothMoveX >= 0 && !hasScrolledRight) {
                isOutOfBoundsLeft = false;
                if (rotation == 0) {
                    outOfBoundsLeftMaxCol = -1;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsLeft && puzzlePiece1.col > outOfBoundsLeftMaxCol) {
                            outOfBoundsLeftMaxCol = puzzlePiece1.col;
                        }
                    }
                    outOfBoundsLeftMaxOffset = (puzzlePiece.col == outOfBoundsLeftMaxCol + 1 ? puzzlePiece.offset[Puzzle.LEFT] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.col == outOfBoundsLeftMaxCol + 1 && puzzlePiece1.offset[Puzzle.LEFT] == PuzzlePiece.longOffset) {
                            outOfBoundsLeftMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 90) {
                    outOfBoundsLeftMaxCol = rows;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsLeft && puzzlePiece1.row < outOfBoundsLeftMaxCol) {
                            outOfBoundsLeftMaxCol = puzzlePiece1.row;
                        }
                    }
                    outOfBoundsLeftMaxOffset = (puzzlePiece.row == outOfBoundsLeftMaxCol - 1 ? puzzlePiece.offset[Puzzle.LEFT] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.row == outOfBoundsLeftMaxCol - 1 && puzzlePiece1.offset[Puzzle.LEFT] == PuzzlePiece.longOffset) {
                            outOfBoundsLeftMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 180) {
                    outOfBoundsLeftMaxCol = cols;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsLeft && puzzlePiece1.col < outOfBoundsLeftMaxCol) {
                            outOfBoundsLeftMaxCol = puzzlePiece1.col;
                        }
                    }
                    outOfBoundsLeftMaxOffset = (puzzlePiece.col == outOfBoundsLeftMaxCol - 1 ? puzzlePiece.offset[Puzzle.LEFT] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.col == outOfBoundsLeftMaxCol - 1 && puzzlePiece1.offset[Puzzle.LEFT] == PuzzlePiece.longOffset) {
                            outOfBoundsLeftMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 270) {
                    outOfBoundsLeftMaxCol = -1;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsLeft && puzzlePiece1.row > outOfBoundsLeftMaxCol) {
                            outOfBoundsLeftMaxCol = puzzlePiece1.row;
                        }
                    }
                    outOfBoundsLeftMaxOffset = (puzzlePiece.row == outOfBoundsLeftMaxCol + 1 ? puzzlePiece.offset[Puzzle.LEFT] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.row == outOfBoundsLeftMaxCol + 1 && puzzlePiece1.offset[Puzzle.LEFT] == PuzzlePiece.longOffset) {
                            outOfBoundsLeftMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                }
            }
        }

        // Vertical counterpart of the block above: bottom is checked when not moving down, and top
        // when moving down.
        if (!movingDown) {
            // The piece counts as back inside at the bottom once its scaled lower side is at or
            // above screenHeight.
            if (isOutOfBoundsBottom && puzzlePiece.height * PinchListener.scale + smoothMoveY <= Puzzle.screenHeight && !hasScrolledTop) {
                isOutOfBoundsBottom = false;
                if (rotation == 0) {
                    outOfBoundsBottomMaxRow = rows;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsBottom && puzzlePiece1.row < outOfBoundsBottomMaxRow) {
                            outOfBoundsBottomMaxRow = puzzlePiece1.row;
                        }
                    }
                    outOfBoundsBottomMaxOffset = (puzzlePiece.row == outOfBoundsBottomMaxRow - 1 ? puzzlePiece.offset[Puzzle.BOTTOM] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.row == outOfBoundsBottomMaxRow - 1 && puzzlePiece1.offset[Puzzle.BOTTOM] == PuzzlePiece.longOffset) {
                            outOfBoundsBottomMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 90) {
                    outOfBoundsBottomMaxRow = cols;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsBottom && puzzlePiece1.col < outOfBoundsBottomMaxRow) {
                            outOfBoundsBottomMaxRow = puzzlePiece1.col;
                        }
                    }
                    outOfBoundsBottomMaxOffset = (puzzlePiece.col == outOfBoundsBottomMaxRow - 1 ? puzzlePiece.offset[Puzzle.BOTTOM] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.col == outOfBoundsBottomMaxRow - 1 && puzzlePiece1.offset[Puzzle.BOTTOM] == PuzzlePiece.longOffset) {
                            outOfBoundsBottomMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 180) {
                    outOfBoundsBottomMaxRow = -1;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsBottom && puzzlePiece1.row > outOfBoundsBottomMaxRow) {
                            outOfBoundsBottomMaxRow = puzzlePiece1.row;
                        }
                    }
                    outOfBoundsBottomMaxOffset = (puzzlePiece.row == outOfBoundsBottomMaxRow + 1 ? puzzlePiece.offset[Puzzle.BOTTOM] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.row == outOfBoundsBottomMaxRow + 1 && puzzlePiece1.offset[Puzzle.BOTTOM] == PuzzlePiece.longOffset) {
                            outOfBoundsBottomMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 270) {
                    outOfBoundsBottomMaxRow = -1;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsBottom && puzzlePiece1.col > outOfBoundsBottomMaxRow) {
                            outOfBoundsBottomMaxRow = puzzlePiece1.col;
                        }
                    }
                    outOfBoundsBottomMaxOffset = (puzzlePiece.col == outOfBoundsBottomMaxRow + 1 ? puzzlePiece.offset[Puzzle.BOTTOM] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.col == outOfBoundsBottomMaxRow + 1 && puzzlePiece1.offset[Puzzle.BOTTOM] == PuzzlePiece.longOffset) {
                            outOfBoundsBottomMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                }
            }
        } else {
            // The top side counts as back inside once the corner is at y 0 or more.
            if (isOutOfBoundsTop && smoothMoveY >= 0 && !hasScrolledBottom) {
                isOutOfBoundsTop = false;
                if (rotation == 0) {
                    outOfBoundsTopMaxRow = -1;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsTop && puzzlePiece1.row > outOfBoundsTopMaxRow) {
                            outOfBoundsTopMaxRow = puzzlePiece1.row;
                        }
                    }
                    outOfBoundsTopMaxOffset = (puzzlePiece.row == outOfBoundsTopMaxRow + 1 ? puzzlePiece.offset[Puzzle.TOP] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.row == outOfBoundsTopMaxRow + 1 && puzzlePiece1.offset[Puzzle.TOP] == PuzzlePiece.longOffset) {
                            outOfBoundsTopMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 90) {
                    outOfBoundsTopMaxRow = -1;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsTop && puzzlePiece1.col > outOfBoundsTopMaxRow) {
                            outOfBoundsTopMaxRow = puzzlePiece1.col;
                        }
                    }
                    outOfBoundsTopMaxOffset = (puzzlePiece.col == outOfBoundsTopMaxRow + 1 ? puzzlePiece.offset[Puzzle.TOP] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.col == outOfBoundsTopMaxRow + 1 && puzzlePiece1.offset[Puzzle.TOP] == PuzzlePiece.longOffset) {
                            outOfBoundsTopMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 180) {
                    outOfBoundsTopMaxRow = rows;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsTop && puzzlePiece1.row < outOfBoundsTopMaxRow) {
                            outOfBoundsTopMaxRow = puzzlePiece1.row;
                        }
                    }
                    outOfBoundsTopMaxOffset = (puzzlePiece.row == outOfBoundsTopMaxRow - 1 ? puzzlePiece.offset[Puzzle.TOP] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.row == outOfBoundsTopMaxRow - 1 && puzzlePiece1.offset[Puzzle.TOP] == PuzzlePiece.longOffset) {
                            outOfBoundsTopMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                } else if (rotation == 270) {
                    outOfBoundsTopMaxRow = cols;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.listener.isOutOfBoundsTop && puzzlePiece1.col < outOfBoundsTopMaxRow) {
                            outOfBoundsTopMaxRow = puzzlePiece1.col;
                        }
                    }
                    outOfBoundsTopMaxOffset = (puzzlePiece.col == outOfBoundsTopMaxRow - 1 ? puzzlePiece.offset[Puzzle.TOP] : PuzzlePiece.shortOffset) * PinchListener.scale;
                    for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                        if (puzzlePiece1.col == outOfBoundsTopMaxRow - 1 && puzzlePiece1.offset[Puzzle.TOP] == PuzzlePiece.longOffset) {
                            outOfBoundsTopMaxOffset = PuzzlePiece.longOffset * PinchListener.scale;
                            break;
                        }
                    }
                }
            }
        }

        // Converts the screen position into a canvas translation by removing the scroll position
        // and the canvas translation and undoing the zoom around the focus point. With focusX 500,
        // scale 2, no scroll and no translation, smoothMoveX 700 gives 500 + 200 / 2 = 600.
        if (draggedPiece) {
            float translatedX = PinchListener.focusX + (scrollViewX + smoothMoveX - PinchListener.focusX - canvas.getTranslationX()) / PinchListener.scale;
            float translatedY = PinchListener.focusY + (scrollViewY + smoothMoveY - PinchListener.focusY - canvas.getTranslationY()) / PinchListener.scale;
            puzzlePiece.setTranslationX(translatedX);
            puzzlePiece.setTranslationY(translatedY);
            // Published for the members, whose actionMove runs right after this one in the same
            // event.
            translationX = translatedX;
            translationY = translatedY;
        } else {
            // Members keep the gap recorded on ACTION_DOWN, so the group moves as one piece.
            puzzlePiece.setTranslationX(XGap[gapIndex] + translationX);
            puzzlePiece.setTranslationY(YGap[gapIndex] + translationY);
        }
    }

    /**
     * Joins this piece to any grid neighbour (above, right, below, left) that lies on the canvas
     * at the same angle with matching edges within tolerance. The movable side is shifted onto the
     * other, outlines of the shared sides are removed, the groups are merged by attachListeners,
     * and the new group is checked for locking and flashed. Must be called on the listener that
     * belongs to puzzlePiece.
     */
    void actionUp(PuzzlePiece puzzlePiece) {
        // Remembers which neighbour decides the lock check and the flash.
        PuzzlePiece joinedNeighbour = null;
        // A full turn counts as 0, matching a neighbour that has been reset to 0.
        int rotation = (int) puzzlePiece.getRotation();
        if (rotation == 360) {
            rotation = 0;
        }

        // Neighbour above in the grid, found at index - cols.
        if (puzzlePiece.row > 0) {
            PuzzlePiece selectedPiece = pieces.get(puzzlePiece.index - cols);
            // Resets a neighbour at 360 to 0, so the equality test against this piece's angle can
            // match.
            if (selectedPiece.getRotation() == 360f) {
                selectedPiece.setRotation(0);
            }
            // Only neighbours on the canvas at the same angle can join; a piece in the scroll pane
            // or turned differently is ignored.
            if (selectedPiece.isOnCanvas && selectedPiece.getRotation() == rotation) {
                // A neighbour already in this group needs no join; the position tests are also
                // skipped for it.
                boolean alreadyCollected = attachedPieces.contains(selectedPiece);
                // At rotation 0 this compares this piece's top-left cell corner with the
                // neighbour's bottom-left cell corner, with tabs removed through the offsets and
                // rotationLeft and rotationTop. newX and newY are where this piece must move for
                // the two to meet exactly.
                float currentX = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.rotationLeft;
                float currentY = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.rotationTop;
                float neededX = selectedPiece.getTranslationX() + selectedPiece.offset[Puzzle.LEFT] - selectedPiece.rotationLeft;
                float neededY = selectedPiece.getTranslationY() + selectedPiece.height - selectedPiece.offset[Puzzle.BOTTOM] - selectedPiece.rotationTop;
                float newX = neededX - puzzlePiece.offset[Puzzle.LEFT] + puzzlePiece.rotationLeft;
                float newY = neededY - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.rotationTop;
                // When turned, the grid neighbour shows on another screen side, so the compared
                // corners change and whole-cell steps of basicLength fill the difference between
                // the corners.
                if (Puzzle.canRotate && !alreadyCollected) {
                    switch (rotation) {
                        case 90:
                            currentX = puzzlePiece.getTranslationX() + puzzlePiece.width - puzzlePiece.offset[Puzzle.RIGHT] - puzzlePiece.rotationLeft;
                            neededY = selectedPiece.getTranslationY() + selectedPiece.offset[Puzzle.TOP] - selectedPiece.rotationTop;
                            newX = neededX - puzzlePiece.width + puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.rotationLeft;
                            newY -= basicLength;
                            break;
                        case 180:
                            currentY = puzzlePiece.getTranslationY() + puzzlePiece.height - puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.rotationTop;
                            neededY = selectedPiece.getTranslationY() + selectedPiece.offset[Puzzle.TOP] - selectedPiece.rotationTop;
                            newY = neededY - puzzlePiece.height + puzzlePiece.offset[Puzzle.BOTTOM] + puzzlePiece.rotationTop;
                            break;
                        case 270:
                            neededX = selectedPiece.getTranslationX() + selectedPiece.width - selectedPiece.offset[Puzzle.RIGHT] - selectedPiece.rotationLeft;
                            neededY = selectedPiece.getTranslationY() + selectedPiece.offset[Puzzle.TOP] - selectedPiece.rotationTop;
                            newX += basicLength;
                            newY -= basicLength;
                            break;
                        default:
                            break;
                    }
                }
                // Both axes must be within tolerance, in canvas pixels.
                if (!alreadyCollected && Math.abs(currentX - neededX) <= tolerance && Math.abs(currentY - neededY) <= tolerance) {
                    // A movable piece moves onto the neighbour and its members move with it by the
                    // same delta.
                    if (puzzlePiece.movable) {
                        float tX = puzzlePiece.getTranslationX();
                        float tY = puzzlePiece.getTranslationY();
                        puzzlePiece.setTranslationX(newX);
                        puzzlePiece.setTranslationY(newY);
                        float deltaX = puzzlePiece.getTranslationX() - tX;
                        float deltaY = puzzlePiece.getTranslationY() - tY;
                        for (PuzzlePiece piece : attachedPieces) {
                            piece.setTranslationX(piece.getTranslationX() + deltaX);
                            piece.setTranslationY(piece.getTranslationY() + deltaY);
                        }
                    } else {
                        // A fixed piece stays put and the neighbour's whole group moves onto it
                        // instead, using the unrotated edge formulas.
                        float tX = selectedPiece.getTranslationX();
                        float tY = selectedPiece.getTranslationY();
                        selectedPiece.setTranslationX(puzzlePiece.getTranslationX() - selectedPiece.offset[Puzzle.LEFT] + puzzlePiece.offset[Puzzle.LEFT]);
                        selectedPiece.setTranslationY(puzzlePiece.getTranslationY() - selectedPiece.height + selectedPiece.offset[Puzzle.BOTTOM] + puzzlePiece.offset[Puzzle.TOP]);
                        float deltaX = selectedPiece.getTranslationX() - tX;
                        float deltaY = selectedPiece.getTranslationY() - tY;
                        for (PuzzlePiece piece : selectedPiece.listener.attachedPieces) {
                            piece.setTranslationX(piece.getTranslationX() + deltaX);
                            piece.setTranslationY(piece.getTranslationY() + deltaY);
                        }
                    }
                    // Records the first neighbour joined; later neighbours replace it according to
                    // the rule further down.
                    joinedNeighbour = selectedPiece;
                    // The joined side is no longer outlined: a four-sided path becomes
                    // threeSidesNoBottomPath and any other becomes twoSidesPath. The checks below do the
                    // same for sides that now face the merged group.
                    selectedPiece.path = selectedPiece.path == selectedPiece.fourSidesPath ? selectedPiece.threeSidesNoBottomPath : selectedPiece.twoSidesPath;
                    selectedPiece.setBorderAndDraw();
                    // If this piece's right neighbour is already in the joined group, its left
                    // outline faces the group and is dropped too.
                    if (puzzlePiece.col < cols - 1) {
                        PuzzlePiece rightNeighbour = pieces.get(puzzlePiece.index + 1);
                        if (selectedPiece.listener.attachedPieces.contains(rightNeighbour)) {
                            rightNeighbour.path = rightNeighbour.path == rightNeighbour.fourSidesPath ? rightNeighbour.threeSidesNoLeftPath : rightNeighbour.twoSidesPath;
                            rightNeighbour.setBorderAndDraw();
                        }
                    }
                    // If the piece below is in the joined group, this piece loses its bottom
                    // outline as well.
                    if (puzzlePiece.row < rows - 1) {
                        PuzzlePiece lowerNeighbour = pieces.get(puzzlePiece.index + cols);
                        if (selectedPiece.listener.attachedPieces.contains(lowerNeighbour)) {
                            puzzlePiece.path = puzzlePiece.path == puzzlePiece.fourSidesPath ? puzzlePiece.threeSidesNoBottomPath : puzzlePiece.twoSidesPath;
                            puzzlePiece.setBorderAndDraw();
                        }
                    }
                    if (puzzlePiece.col > 0) {
                        PuzzlePiece leftNeighbour = pieces.get(puzzlePiece.index - 1);
                        if (selectedPiece.listener.attachedPieces.contains(leftNeighbour)) {
                            puzzlePiece.path = puzzlePiece.path == puzzlePiece.fourSidesPath ? puzzlePiece.threeSidesNoLeftPath : puzzlePiece.twoSidesPath;
                            puzzlePiece.setBorderAndDraw();
                        }
                    }
                    // Merges the two groups; this runs after the move so the margin arithmetic
                    // uses the snapped positions.
                    attachListeners(puzzlePiece, selectedPiece);
                }
            }
        }
        // Neighbour to the right, at index + 1, joined at this piece's right side and the
        // neighbour's left side.
        if (puzzlePiece.col < cols - 1) {
            PuzzlePiece selectedPiece = pieces.get(puzzlePiece.index + 1);
            if (selectedPiece.getRotation() == 360f) {
                selectedPiece.setRotation(0);
            }
            if (selectedPiece.isOnCanvas && selectedPiece.getRotation() == rotation) {
                boolean alreadyCollected = attachedPieces.contains(selectedPiece);
                // At rotation 0 this piece's cell right edge (width minus the right tab) is
                // compared with the neighbour's cell left edge, at the same cell top.
                float currentX = puzzlePiece.getTranslationX() + puzzlePiece.width - puzzlePiece.offset[Puzzle.RIGHT] - puzzlePiece.rotationLeft;
                float currentY = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.rotationTop;
                float neededX = selectedPiece.getTranslationX() + selectedPiece.offset[Puzzle.LEFT] - selectedPiece.rotationLeft;
                float neededY = selectedPiece.getTranslationY() + selectedPiece.offset[Puzzle.TOP] - selectedPiece.rotationTop;
                float newX = neededX - puzzlePiece.width + puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.rotationLeft;
                float newY = neededY - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.rotationTop;
                if (Puzzle.canRotate && !alreadyCollected) {
                    switch (rotation) {
                        case 90:
                            currentX = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.rotationLeft;
                            currentY = puzzlePiece.getTranslationY() + puzzlePiece.height - puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.rotationTop;
                            newX = neededX - puzzlePiece.offset[Puzzle.LEFT] + puzzlePiece.rotationLeft;
                            newY = neededY - puzzlePiece.height + puzzlePiece.offset[Puzzle.BOTTOM] + puzzlePiece.rotationTop;
                            break;
                        case 180:
                            currentX = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.rotationLeft;
                            neededX = selectedPiece.getTranslationX() + selectedPiece.width - selectedPiece.offset[Puzzle.RIGHT] - selectedPiece.rotationLeft;
                            newX = neededX - puzzlePiece.offset[Puzzle.LEFT] + puzzlePiece.rotationLeft;
                            break;
                        case 270:
                            currentX = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.rotationLeft;
                            neededY = selectedPiece.getTranslationY() + selectedPiece.height - selectedPiece.offset[Puzzle.BOTTOM] - selectedPiece.rotationTop;
                            newX = neededX - puzzlePiece.offset[Puzzle.LEFT] + puzzlePiece.rotationLeft;
                            newY += basicLength;
                            break;
                        default:
                            break;
                    }
                }
                // The join work mirrors the one above: move one side, drop the shared outlines,
                // merge.
                if (!alreadyCollected && Math.abs(currentX - neededX) <= tolerance && Math.abs(currentY - neededY) <= tolerance) {
                    if (puzzlePiece.movable) {
                        float tX = puzzlePiece.getTranslationX();
                        float tY = puzzlePiece.getTranslationY();
                        puzzlePiece.setTranslationX(newX);
                        puzzlePiece.setTranslationY(newY);
                        float deltaX = puzzlePiece.getTranslationX() - tX;
                        float deltaY = puzzlePiece.getTranslationY() - tY;
                        for (PuzzlePiece piece : attachedPieces) {
                            piece.setTranslationX(piece.getTranslationX() + deltaX);
                            piece.setTranslationY(piece.getTranslationY() + deltaY);
                        }
                    } else {
                        float tX = selectedPiece.getTranslationX();
                        float tY = selectedPiece.getTranslationY();
                        selectedPiece.setTranslationX(puzzlePiece.getTranslationX() + puzzlePiece.width - selectedPiece.offset[Puzzle.LEFT] - puzzlePiece.offset[Puzzle.RIGHT]);
                        selectedPiece.setTranslationY(puzzlePiece.getTranslationY() - selectedPiece.offset[Puzzle.TOP] + puzzlePiece.offset[Puzzle.TOP]);
                        float deltaX = selectedPiece.getTranslationX() - tX;
                        float deltaY = selectedPiece.getTranslationY() - tY;
                        for (PuzzlePiece piece : selectedPiece.listener.attachedPieces) {
                            piece.setTranslationX(piece.getTranslationX() + deltaX);
                            piece.setTranslationY(piece.getTranslationY() + deltaY);
                        }
                    }
                    selectedPiece.path = selectedPiece.path == selectedPiece.fourSidesPath ? selectedPiece.threeSidesNoLeftPath : selectedPiece.twoSidesPath;
                    selectedPiece.setBorderAndDraw();
                    if (puzzlePiece.row < rows - 1) {
                        PuzzlePiece lowerNeighbour = pieces.get(puzzlePiece.index + cols);
                        if (selectedPiece.listener.attachedPieces.contains(lowerNeighbour)) {
                            puzzlePiece.path = puzzlePiece.path == puzzlePiece.fourSidesPath ? puzzlePiece.threeSidesNoBottomPath : puzzlePiece.twoSidesPath;
                            puzzlePiece.setBorderAndDraw();
                        }
                    }
                    if (puzzlePiece.col > 0) {
                        PuzzlePiece leftNeighbour = pieces.get(puzzlePiece.index - 1);
                        if (selectedPiece.listener.attachedPieces.contains(leftNeighbour)) {
                            puzzlePiece.path = puzzlePiece.path == puzzlePiece.fourSidesPath ? puzzlePiece.threeSidesNoLeftPath : puzzlePiece.twoSidesPath;
                            puzzlePiece.setBorderAndDraw();
                        }
                    }
                    attachListeners(puzzlePiece, selectedPiece);

                    // A later neighbour replaces joinedNeighbour unless it is fixed and a neighbour was
                    // already found.
                    if (!(joinedNeighbour != null && !selectedPiece.movable)) {
                        joinedNeighbour = selectedPiece;
                    }
                }
            }
        }
        // Neighbour below, at index + cols, joined at this piece's bottom side and the neighbour's
        // top side.
        if (puzzlePiece.row < rows - 1) {
            PuzzlePiece selectedPiece = pieces.get(puzzlePiece.index + cols);
            if (selectedPiece.getRotation() == 360f) {
                selectedPiece.setRotation(0);
            }
            if (selectedPiece.isOnCanvas && selectedPiece.getRotation() == rotation) {
                boolean alreadyCollected = attachedPieces.contains(selectedPiece);
                // At rotation 0 this piece's cell bottom-left corner is compared with the
                // neighbour's cell top-left corner.
                float currentX = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.rotationLeft;
                float currentY = puzzlePiece.getTranslationY() + puzzlePiece.height - puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.rotationTop;
                float neededX = selectedPiece.getTranslationX() + selectedPiece.offset[Puzzle.LEFT] - selectedPiece.rotationLeft;
                float neededY = selectedPiece.getTranslationY() + selectedPiece.offset[Puzzle.TOP] - selectedPiece.rotationTop;
                float newX = neededX - puzzlePiece.offset[Puzzle.LEFT] + puzzlePiece.rotationLeft;
                float newY = neededY - puzzlePiece.height + puzzlePiece.offset[Puzzle.BOTTOM] + puzzlePiece.rotationTop;
                if (Puzzle.canRotate && !alreadyCollected) {
                    switch (rotation) {
                        case 90:
                            currentY = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.rotationTop;
                            neededX = selectedPiece.getTranslationX() + selectedPiece.width - selectedPiece.offset[Puzzle.RIGHT] - selectedPiece.rotationLeft;
                            newX += basicLength;
                            newY = neededY - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.rotationTop;
                            break;
                        case 180:
                            currentY = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.rotationTop;
                            neededY = selectedPiece.getTranslationY() + selectedPiece.height - selectedPiece.offset[Puzzle.BOTTOM] - selectedPiece.rotationTop;
                            newY = neededY - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.rotationTop;
                            break;
                        case 270:
                            currentX = puzzlePiece.getTranslationX() + puzzlePiece.width - puzzlePiece.offset[Puzzle.RIGHT] - puzzlePiece.rotationLeft;
                            currentY = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.rotationTop;
                            newX = neededX - puzzlePiece.width + puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.rotationLeft;
                            newY = neededY - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.rotationTop;
                            break;
                        default:
                            break;
                    }
                }
                if (!alreadyCollected && Math.abs(currentX - neededX) <= tolerance && Math.abs(currentY - neededY) <= tolerance) {
                    if (puzzlePiece.movable) {
                        float tX = puzzlePiece.getTranslationX();
                        float tY = puzzlePiece.getTranslationY();
                        puzzlePiece.setTranslationX(newX);
                        puzzlePiece.setTranslationY(newY);
                        float deltaX = puzzlePiece.getTranslationX() - tX;
                        float deltaY = puzzlePiece.getTranslationY() - tY;
                        for (PuzzlePiece piece : attachedPieces) {
                            piece.setTranslationX(piece.getTranslationX() + deltaX);
                            piece.setTranslationY(piece.getTranslationY() + deltaY);
                        }
                    } else {
                        float tX = selectedPiece.getTranslationX();
                        float tY = selectedPiece.getTranslationY();
                        selectedPiece.setTranslationX(puzzlePiece.getTranslationX() - selectedPiece.offset[Puzzle.LEFT] + puzzlePiece.offset[Puzzle.LEFT]);
                        selectedPiece.setTranslationY(puzzlePiece.getTranslationY() + puzzlePiece.height - selectedPiece.offset[Puzzle.TOP] - puzzlePiece.offset[Puzzle.BOTTOM]);
                        float deltaX = selectedPiece.getTranslationX() - tX;
                        float deltaY = selectedPiece.getTranslationY() - tY;
                        for (PuzzlePiece piece : selectedPiece.listener.attachedPieces) {
                            piece.setTranslationX(piece.getTranslationX() + deltaX);
                            piece.setTranslationY(piece.getTranslationY() + deltaY);
                        }
                    }
                    puzzlePiece.path = puzzlePiece.path == puzzlePiece.fourSidesPath ? puzzlePiece.threeSidesNoBottomPath : puzzlePiece.twoSidesPath;
                    puzzlePiece.setBorderAndDraw();
                    if (puzzlePiece.col > 0) {
                        PuzzlePiece leftNeighbour = pieces.get(puzzlePiece.index - 1);
                        if (selectedPiece.listener.attachedPieces.contains(leftNeighbour)) {
                            puzzlePiece.path = puzzlePiece.path == puzzlePiece.fourSidesPath ? puzzlePiece.threeSidesNoLeftPath : puzzlePiece.twoSidesPath;
                            puzzlePiece.setBorderAndDraw();
                        }
                    }
                    attachListeners(puzzlePiece, selectedPiece);

                    if (!(joinedNeighbour != null && !selectedPiece.movable)) {
                        joinedNeighbour = selectedPiece;
                    }
                }
            }
        }
        // Neighbour to the left, at index - 1, joined at this piece's left side and the
        // neighbour's right side.
        if (puzzlePiece.col > 0) {
            PuzzlePiece selectedPiece = pieces.get(puzzlePiece.index - 1);
            if (selectedPiece.getRotation() == 360f) {
                selectedPiece.setRotation(0);
            }
            if (selectedPiece.isOnCanvas && selectedPiece.getRotation() == rotation) {
                boolean alreadyCollected = attachedPieces.contains(selectedPiece);
                float currentX = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.rotationLeft;
                float currentY = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.TOP] - puzzlePiece.rotationTop;
                // At rotation 0 the neighbour's cell right edge is compared with this piece's cell
                // left edge.
                float neededX = selectedPiece.getTranslationX() + selectedPiece.width - selectedPiece.offset[Puzzle.RIGHT] - selectedPiece.rotationLeft;
                float neededY = selectedPiece.getTranslationY() + selectedPiece.offset[Puzzle.TOP] - selectedPiece.rotationTop;
                float newX = neededX - puzzlePiece.offset[Puzzle.LEFT] + puzzlePiece.rotationLeft;
                float newY = neededY - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.rotationTop;
                if (Puzzle.canRotate && !alreadyCollected) {
                    switch (rotation) {
                        case 90:
                            neededX = selectedPiece.getTranslationX() + selectedPiece.offset[Puzzle.LEFT] - selectedPiece.rotationLeft;
                            neededY = selectedPiece.getTranslationY() + selectedPiece.height - selectedPiece.offset[Puzzle.BOTTOM] - selectedPiece.rotationTop;
                            newX -= basicLength;
                            newY += basicLength;
                            break;
                        case 180:
                            currentX = puzzlePiece.getTranslationX() + puzzlePiece.width - puzzlePiece.offset[Puzzle.RIGHT] - puzzlePiece.rotationLeft;
                            neededX = selectedPiece.getTranslationX() + selectedPiece.offset[Puzzle.LEFT] - selectedPiece.rotationLeft;
                            newX = neededX - puzzlePiece.width + puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.rotationLeft;
                            break;
                        case 270:
                            currentY = puzzlePiece.getTranslationY() + puzzlePiece.height - puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.rotationTop;
                            neededX = selectedPiece.getTranslationX() + selectedPiece.offset[Puzzle.LEFT] - selectedPiece.rotationLeft;
                            newY = neededY - puzzlePiece.height + puzzlePiece.offset[Puzzle.BOTTOM] + puzzlePiece.rotationTop;
                            newX -= basicLength;
                            break;
                        default:
                            break;
                    }
                }
                if (!alreadyCollected && Math.abs(currentX - neededX) <= tolerance && Math.abs(currentY - neededY) <= tolerance) {
                    if (puzzlePiece.movable) {
                        float tX = puzzlePiece.getTranslationX();
                        float tY = puzzlePiece.getTranslationY();
                        puzzlePiece.setTranslationX(newX);
                        puzzlePiece.setTranslationY(newY);
                        float deltaX = puzzlePiece.getTranslationX() - tX;
                        float deltaY = puzzlePiece.getTranslationY() - tY;
                        for (PuzzlePiece piece : attachedPieces) {
                            piece.setTranslationX(piece.getTranslationX() + deltaX);
                            piece.setTranslationY(piece.getTranslationY() + deltaY);
                        }
                    } else {
                        float tX = selectedPiece.getTranslationX();
                        float tY = selectedPiece.getTranslationY();
                        selectedPiece.setTranslationX(puzzlePiece.getTranslationX() - selectedPiece.width + selectedPiece.offset[Puzzle.RIGHT] + puzzlePiece.offset[Puzzle.LEFT]);
                        selectedPiece.setTranslationY(puzzlePiece.getTranslationY() - selectedPiece.offset[Puzzle.TOP] + puzzlePiece.offset[Puzzle.TOP]);
                        float deltaX = selectedPiece.getTranslationX() - tX;
                        float deltaY = selectedPiece.getTranslationY() - tY;
                        for (PuzzlePiece piece : selectedPiece.listener.attachedPieces) {
                            piece.setTranslationX(piece.getTranslationX() + deltaX);
                            piece.setTranslationY(piece.getTranslationY() + deltaY);
                        }
                    }
                    puzzlePiece.path = puzzlePiece.path == puzzlePiece.fourSidesPath ? puzzlePiece.threeSidesNoLeftPath : puzzlePiece.twoSidesPath;
                    puzzlePiece.setBorderAndDraw();
                    attachListeners(puzzlePiece, selectedPiece);

                    if (!(joinedNeighbour != null && !selectedPiece.movable)) {
                        joinedNeighbour = selectedPiece;
                    }
                }
            }
        }
        // After any join, the group is locked if it now sits at home; otherwise, or after a lock,
        // feedback follows.
        if (joinedNeighbour != null) {
            boolean locked = false;
            // Locking is tried only for an unrotated join with a movable neighbour. A fixed piece
            // joining a movable group instead makes every member fixed.
            if (joinedNeighbour.movable && rotation == 0) {
                if (puzzlePiece.movable) {
                    locked = checkPiecePosition(puzzlePiece);
                } else {
                    // Makes the newly joined movable pieces fixed as well, since they are now part
                    // of a fixed group.
                    for (PuzzlePiece piece : attachedPieces) {
                        piece.movable = false;
                    }
                }
            }
            // No click or flash when the group was just locked (checkPiecePosition already ran the
            // alert and flash) or when the puzzle is complete (the completion effects take over).
            if (!locked && attachedPieces.size() < pieces.size() - 1) {
                if (MainMenu.soundEnabled) {
                    if (click != null) {
                        click.start();
                    }
                }
                //noinspection unchecked
                piecesToAnimate = (HashSet<PuzzlePiece>) attachedPieces.clone();
                // The flash covers every member of the new group plus this piece; the static set
                // is read by the shared animator's listeners.
                piecesToAnimate.add(puzzlePiece);
                if (animator != null) {
                    animator.start();
                }
            }
        }
    }

    /**
     * Merges the group of selectedPiece into this piece's group. It removes outlines that now face
     * the other group, combines the margin ranges so that every member keeps the merged group
     * inside the image, spreads fixed state, joins the attachedPieces sets both ways, and finally
     * clamps this piece and its members into the new range.
     */
    private void attachListeners(PuzzlePiece puzzlePiece, PuzzlePiece selectedPiece) {
        // Each loop handles one side: a member whose grid neighbour on that side is in the other
        // group loses the outline on that side, or the neighbour loses its own facing outline.
        for (PuzzlePiece piece : attachedPieces) {
            if (piece.row < rows - 1) {
                PuzzlePiece lowerNeighbour = pieces.get(piece.index + cols);
                if (selectedPiece.listener.attachedPieces.contains(lowerNeighbour)) {
                    piece.path = piece.path == piece.fourSidesPath ? piece.threeSidesNoBottomPath : piece.twoSidesPath;
                    piece.setBorderAndDraw();
                }
            }
        }
        for (PuzzlePiece piece : attachedPieces) {
            if (piece.row > 0) {
                PuzzlePiece upperNeighbour = pieces.get(piece.index - cols);
                if (selectedPiece.listener.attachedPieces.contains(upperNeighbour)) {
                    upperNeighbour.path = upperNeighbour.path == upperNeighbour.fourSidesPath ? upperNeighbour.threeSidesNoBottomPath : upperNeighbour.twoSidesPath;
                    upperNeighbour.setBorderAndDraw();
                }
            }
        }
        for (PuzzlePiece piece : attachedPieces) {
            if (piece.col > 0) {
                PuzzlePiece leftNeighbour = pieces.get(piece.index - 1);
                if (selectedPiece.listener.attachedPieces.contains(leftNeighbour)) {
                    piece.path = piece.path == piece.fourSidesPath ? piece.threeSidesNoLeftPath : piece.twoSidesPath;
                    piece.setBorderAndDraw();
                }
            }
        }
        for (PuzzlePiece piece : attachedPieces) {
            if (piece.col < cols - 1) {
                PuzzlePiece rightNeighbour = pieces.get(piece.index + 1);
                if (selectedPiece.listener.attachedPieces.contains(rightNeighbour)) {
                    rightNeighbour.path = rightNeighbour.path == rightNeighbour.fourSidesPath ? rightNeighbour.threeSidesNoLeftPath : rightNeighbour.twoSidesPath;
                    rightNeighbour.setBorderAndDraw();
                }
            }
        }

        // These find each group's extreme pieces: the smallest minLeftMargin minus rotationLeft is
        // the leftmost piece, and the largest maxLeftMargin plus width minus rotationLeft is the
        // rightmost; top and bottom work the same way.
        PuzzlePiece topAttached = puzzlePiece;
        PuzzlePiece leftAttached = puzzlePiece;
        PuzzlePiece rightAttached = puzzlePiece;
        PuzzlePiece bottomAttached = puzzlePiece;

        for (PuzzlePiece puzzlePiece1 : attachedPieces) {
            if (puzzlePiece1.listener.minLeftMargin - puzzlePiece1.rotationLeft < leftAttached.listener.minLeftMargin - leftAttached.rotationLeft) {
                leftAttached = puzzlePiece1;
            }
            if (puzzlePiece1.listener.maxLeftMargin - puzzlePiece1.rotationLeft + puzzlePiece1.width > rightAttached.listener.maxLeftMargin + rightAttached.width - rightAttached.rotationLeft) {
                rightAttached = puzzlePiece1;
            }
            if (puzzlePiece1.listener.minTopMargin - puzzlePiece1.rotationTop < topAttached.listener.minTopMargin - topAttached.rotationTop) {
                topAttached = puzzlePiece1;
            }
            if (puzzlePiece1.listener.maxTopMargin - puzzlePiece1.rotationTop + puzzlePiece1.height > bottomAttached.listener.maxTopMargin + bottomAttached.height - bottomAttached.rotationTop) {
                bottomAttached = puzzlePiece1;
            }
        }

        // The same extremes for the other group.
        PuzzlePiece topAttachedSelected = selectedPiece;
        PuzzlePiece leftAttachedSelected = selectedPiece;
        PuzzlePiece rightAttachedSelected = selectedPiece;
        PuzzlePiece bottomAttachedSelected = selectedPiece;

        for (PuzzlePiece puzzlePiece1 : selectedPiece.listener.attachedPieces) {
            if (puzzlePiece1.listener.minLeftMargin - puzzlePiece1.rotationLeft < leftAttachedSelected.listener.minLeftMargin - leftAttachedSelected.rotationLeft) {
                leftAttachedSelected = puzzlePiece1;
            }
            if (puzzlePiece1.listener.maxLeftMargin - puzzlePiece1.rotationLeft + puzzlePiece1.width > rightAttachedSelected.listener.maxLeftMargin + rightAttachedSelected.width - rightAttachedSelected.rotationLeft) {
                rightAttachedSelected = puzzlePiece1;
            }
            if (puzzlePiece1.listener.minTopMargin - puzzlePiece1.rotationTop < topAttachedSelected.listener.minTopMargin - topAttachedSelected.rotationTop) {
                topAttachedSelected = puzzlePiece1;
            }
            if (puzzlePiece1.listener.maxTopMargin - puzzlePiece1.rotationTop + puzzlePiece1.height > bottomAttachedSelected.listener.maxTopMargin + bottomAttachedSelected.height - bottomAttachedSelected.rotationTop) {
                bottomAttachedSelected = puzzlePiece1;
            }
        }

        // gap is the left edge of this group minus the left edge of the other group. Example:
        // edges at 300 and 200 give gap 100, so the other group reaches 100 further left and every
        // member of this group needs 100 more room on the left. A negative gap adds room to the
        // other group instead.
        float gap = leftAttached.getTranslationX() - leftAttached.rotationLeft - (leftAttachedSelected.getTranslationX() - leftAttachedSelected.rotationLeft);
        if (gap > 0) {
            minLeftMargin += gap;
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.listener.minLeftMargin += gap;
            }
        } else if (gap < 0) {
            selectedPiece.listener.minLeftMargin -= gap;
            for (PuzzlePiece puzzlePiece1 : selectedPiece.listener.attachedPieces) {
                puzzlePiece1.listener.minLeftMargin -= gap;
            }
        }

        // A positive gap means this group reaches further right, so every member of the other
        // group loses that much of its rightward range; a negative gap takes it from this group.
        gap = rightAttached.getTranslationX() + rightAttached.width - rightAttached.rotationLeft - (rightAttachedSelected.getTranslationX() + rightAttachedSelected.width - rightAttachedSelected.rotationLeft);
        if (gap > 0) {
            selectedPiece.listener.maxLeftMargin -= gap;
            for (PuzzlePiece puzzlePiece1 : selectedPiece.listener.attachedPieces) {
                puzzlePiece1.listener.maxLeftMargin -= gap;
            }
        } else if (gap < 0) {
            maxLeftMargin += gap;
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.listener.maxLeftMargin += gap;
            }
        }

        // Same rule as the left edge, using top edges and minTopMargin.
        gap = topAttached.getTranslationY() - topAttached.rotationTop - (topAttachedSelected.getTranslationY() - topAttachedSelected.rotationTop);
        if (gap > 0) {
            minTopMargin += gap;
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.listener.minTopMargin += gap;
            }
        } else if (gap < 0) {
            selectedPiece.listener.minTopMargin -= gap;
            for (PuzzlePiece puzzlePiece1 : selectedPiece.listener.attachedPieces) {
                puzzlePiece1.listener.minTopMargin -= gap;
            }
        }

        // Same rule as the right edge, using bottom edges and maxTopMargin.
        gap = bottomAttached.getTranslationY() + bottomAttached.height - bottomAttached.rotationTop - (bottomAttachedSelected.getTranslationY() + bottomAttachedSelected.height - bottomAttachedSelected.rotationTop);
        if (gap > 0) {
            selectedPiece.listener.maxTopMargin -= gap;
            for (PuzzlePiece puzzlePiece1 : selectedPiece.listener.attachedPieces) {
                puzzlePiece1.listener.maxTopMargin -= gap;
            }
        } else if (gap < 0) {
            maxTopMargin += gap;
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.listener.maxTopMargin += gap;
            }
        }

        // Joining a fixed group makes this whole group fixed.
        if (!selectedPiece.movable) {
            puzzlePiece.movable = false;
            for (PuzzlePiece member : attachedPieces) {
                member.movable = false;
            }
        }

        // Every member of this group learns about the other group, and every member of the other
        // group learns about this one. Members whose sets were emptied by clearAttachedPieces are
        // skipped and stay empty.
        for (PuzzlePiece piece : attachedPieces) {
            piece.listener.attachedPieces.add(selectedPiece);
            piece.listener.attachedPieces.addAll(selectedPiece.listener.attachedPieces);
        }
        for (PuzzlePiece piece : selectedPiece.listener.attachedPieces) {
            if (!piece.listener.attachedPieces.isEmpty()) {
                piece.listener.attachedPieces.add(puzzlePiece);
                piece.listener.attachedPieces.addAll(attachedPieces);
            }
        }

        //noinspection unchecked
        final HashSet<PuzzlePiece> groupBeforeJoin = (HashSet<PuzzlePiece>) attachedPieces.clone();

        // groupBeforeJoin keeps this group as it was before taking in the other group, for use in
        // selectedPiece's own set.
        attachedPieces.add(selectedPiece);
        // This piece's set gains the other group, and selectedPiece's set gains this piece and
        // this group as it was before the join.
        attachedPieces.addAll(selectedPiece.listener.attachedPieces);
        selectedPiece.listener.attachedPieces.add(puzzlePiece);
        selectedPiece.listener.attachedPieces.addAll(groupBeforeJoin);

        // After the merge the range may be narrower than the current position; the piece is moved
        // back into it, and its members move by the same delta.
        float deltaY = 0;
        float deltaX = 0;

        // Vertical clamp: below minTopMargin moves down, above maxTopMargin moves up.
        if (puzzlePiece.getTranslationY() < minTopMargin) {
            deltaY = minTopMargin - puzzlePiece.getTranslationY();
        }

        if (puzzlePiece.getTranslationY() > maxTopMargin) {
            deltaY = maxTopMargin - puzzlePiece.getTranslationY();
        }

        if (deltaY != 0) {
            puzzlePiece.setTranslationY(puzzlePiece.getTranslationY() + deltaY);
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.setTranslationY(puzzlePiece1.getTranslationY() + deltaY);
            }
        }

        // Horizontal clamp: the same rule applied to the left margins.
        if (puzzlePiece.getTranslationX() < minLeftMargin) {
            deltaX = minLeftMargin - puzzlePiece.getTranslationX();
        }

        if (puzzlePiece.getTranslationX() > maxLeftMargin) {
            deltaX = maxLeftMargin - puzzlePiece.getTranslationX();
        }

        if (deltaX != 0) {
            puzzlePiece.setTranslationX(puzzlePiece.getTranslationX() + deltaX);
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.setTranslationX(puzzlePiece1.getTranslationX() + deltaX);
            }
        }
    }

    /**
     * Locks the group in place if it sits within 3 pixels of its home position on both axes and
     * includes a piece from an outer column and a piece from an outer row. Returns true when it
     * locked the group. Callers use it only at rotation 0.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    boolean checkPiecePosition(PuzzlePiece puzzlePiece) {
        // Measured on this piece only; members are assumed to sit at their home offsets from it,
        // since they are placed by snapping.
        if (Math.abs(puzzlePiece.x - puzzlePiece.getTranslationX()) > 3 || Math.abs(puzzlePiece.y - puzzlePiece.getTranslationY()) > 3) {
            return false;
        }

        // These find whether the group reaches the top or bottom grid row and the left or right
        // grid column.
        boolean touchesTopRow = puzzlePiece.row == 0;
        if (!touchesTopRow) {
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                if (puzzlePiece1.row == 0) {
                    touchesTopRow = true;
                }
            }
        }
        boolean touchesBottomRow = puzzlePiece.row == rows - 1;
        if (!touchesBottomRow) {
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                if (puzzlePiece1.row == rows - 1) {
                    touchesBottomRow = true;
                }
            }
        }

        boolean touchesLeftCol = puzzlePiece.col == 0;
        if (!touchesLeftCol) {
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                if (puzzlePiece1.col == 0) {
                    touchesLeftCol = true;
                }
            }
        }

        boolean touchesRightCol = puzzlePiece.col == cols - 1;
        if (!touchesRightCol) {
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                if (puzzlePiece1.col == cols - 1) {
                    touchesRightCol = true;
                }
            }
        }
        // It must touch both a vertical and a horizontal border. In a 4 by 4 grid, a group that
        // includes some piece in row 0 and some piece in column 3 locks, while a group inside rows
        // 1 to 2 and columns 1 to 2 never does here.
        if (touchesLeftCol || touchesRightCol) {
            if (touchesTopRow || touchesBottomRow) {
                // Snaps every piece exactly onto its home coordinates and makes all of them fixed,
                // then plays the alert and flash.
                puzzlePiece.setTranslationX(puzzlePiece.x);
                puzzlePiece.setTranslationY(puzzlePiece.y);
                puzzlePiece.movable = false;
                for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                    puzzlePiece1.setTranslationX(puzzlePiece1.x);
                    puzzlePiece1.setTranslationY(puzzlePiece1.y);
                    puzzlePiece1.movable = false;
                }
                animate(puzzlePiece);
                return true;
            }
        }
        return false;
    }

    /**
     * For each grid neighbour in this group that still has a set, empties its set when every other
     * side of it (the three not facing this piece) lies on the grid border or touches a fixed
     * piece. attachListeners then leaves such pieces out of later merges.
     */
    void clearAttachedPieces(PuzzlePiece puzzlePiece) {
        // Neighbour above: checks its upper, right and left sides.
        if (puzzlePiece.row > 0) {
            boolean clear = false;
            boolean pieceSetClear = true;
            boolean pieceSetCol = true;
            boolean pieceSetRow = true;

            PuzzlePiece selectedPiece = pieces.get(puzzlePiece.index - cols);
            // Only members of this group that still have a non-empty set are considered.
            if (attachedPieces.contains(selectedPiece) && !selectedPiece.listener.attachedPieces.isEmpty()) {
                pieceSetRow = selectedPiece.row == 0 || (selectedPiece.row > 0 && !pieces.get(selectedPiece.index - cols).movable);
                pieceSetCol = selectedPiece.col == cols - 1 || (selectedPiece.col < cols - 1 && !pieces.get(selectedPiece.index + 1).movable);
                pieceSetClear = selectedPiece.col == 0 || (selectedPiece.col > 0 && !pieces.get(selectedPiece.index - 1).movable);
                clear = true;
            }
            if (clear && (pieceSetRow && pieceSetCol && pieceSetClear)) {
                selectedPiece.listener.attachedPieces.clear();
            }
        }
        // Neighbour to the right: checks its upper, right and lower sides.
        if (puzzlePiece.col < cols - 1) {
            boolean clear = false;
            boolean pieceSetClear = true;
            boolean pieceSetCol = true;
            boolean pieceSetRow = true;

            PuzzlePiece selectedPiece = pieces.get(puzzlePiece.index + 1);
            if (attachedPieces.contains(selectedPiece) && !selectedPiece.listener.attachedPieces.isEmpty()) {
                pieceSetRow = selectedPiece.row == 0 || (selectedPiece.row > 0 && !pieces.get(selectedPiece.index - cols).movable);
                pieceSetCol = selectedPiece.col == cols - 1 || (selectedPiece.col < cols - 1 && !pieces.get(selectedPiece.index + 1).movable);
                pieceSetClear = selectedPiece.row == rows - 1 || (selectedPiece.row < rows - 1 && !pieces.get(selectedPiece.index + cols).movable);
                clear = true;
            }
            if (clear && (pieceSetRow && pieceSetCol && pieceSetClear)) {
                selectedPiece.listener.attachedPieces.clear();
            }
        }
        // Neighbour below: checks its right, lower and left sides.
        if (puzzlePiece.row < rows - 1) {
            boolean clear = false;
            boolean pieceSetClear = true;
            boolean pieceSetCol = true;
            boolean pieceSetRow = true;

            PuzzlePiece selectedPiece = pieces.get(puzzlePiece.index + cols);
            if (attachedPieces.contains(selectedPiece) && !selectedPiece.listener.attachedPieces.isEmpty()) {
                pieceSetCol = selectedPiece.col == cols - 1 || (selectedPiece.col < cols - 1 && !pieces.get(selectedPiece.index + 1).movable);
                pieceSetRow = selectedPiece.row == rows - 1 || (selectedPiece.row < rows - 1 && !pieces.get(selectedPiece.index + cols).movable);
                pieceSetClear = selectedPiece.col == 0 || (selectedPiece.col > 0 && !pieces.get(selectedPiece.index - 1).movable);
                clear = true;
            }
            if (clear && (pieceSetRow && pieceSetCol && pieceSetClear)) {
                selectedPiece.listener.attachedPieces.clear();
            }
        }
        // Neighbour to the left: checks its upper, lower and left sides.
        if (puzzlePiece.col > 0) {
            boolean clear = false;
            boolean pieceSetClear = true;
            boolean pieceSetCol = true;
            boolean pieceSetRow = true;

            PuzzlePiece selectedPiece = pieces.get(puzzlePiece.index - 1);
            if (attachedPieces.contains(selectedPiece) && !selectedPiece.listener.attachedPieces.isEmpty()) {
                pieceSetRow = selectedPiece.row == 0 || (selectedPiece.row > 0 && !pieces.get(selectedPiece.index - cols).movable);
                pieceSetCol = selectedPiece.row == rows - 1 || (selectedPiece.row < rows - 1 && !pieces.get(selectedPiece.index + cols).movable);
                pieceSetClear = selectedPiece.col == 0 || (selectedPiece.col > 0 && !pieces.get(selectedPiece.index - 1).movable);
                clear = true;
            }
            if (clear && (pieceSetRow && pieceSetCol && pieceSetClear)) {
                selectedPiece.listener.attachedPieces.clear();
            }
        }
    }

    /**
     * Turns the group 90 degrees clockwise around the touched piece. Each member is turned and its
     * translation is animated to the rotated grid layout. The margin ranges are rebuilt from the
     * new layout, pieces outside their ranges are pulled back, and the turn is repeated after a
     * delay if the turned group no longer fits the image.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    private void rotate(final PuzzlePiece puzzlePiece) {
        // The angle before this turn; the switch below and the fit test use it.
        final int rotation = (int) puzzlePiece.getRotation();
        // Must come first: rotatePiece immediately swaps this piece's width, height and offsets,
        // and the member formulas below read the swapped values. Its end listener runs the snap
        // pass and the completion check.
        rotatePiece(puzzlePiece, true);

        // Each member is also reset by rotatePiece to single-piece margins, which the loops after
        // this one adjust for the group.
        for (PuzzlePiece puzzlePiece1 : attachedPieces) {
            rotatePiece(puzzlePiece1, false);
            // Members are placed around the touched piece by their grid distance times
            // basicLength. From rotation 0, a member one row below gets a left position one cell
            // to the left, and a member one column to the right gets a top position one cell down,
            // which is a clockwise turn.
            switch (rotation) {
                case 90:
                    puzzlePiece1.newLeftMargin = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.basicLength * (puzzlePiece.col - puzzlePiece1.col) - puzzlePiece1.offset[Puzzle.RIGHT];
                    puzzlePiece1.newTopMargin = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.BOTTOM] + puzzlePiece.basicLength * (puzzlePiece.row - puzzlePiece1.row) - puzzlePiece1.offset[Puzzle.BOTTOM];
                    break;
                case 180:
                    puzzlePiece1.newLeftMargin = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.BOTTOM] + puzzlePiece.basicLength * (puzzlePiece1.row - puzzlePiece.row) - puzzlePiece1.offset[Puzzle.BOTTOM];
                    puzzlePiece1.newTopMargin = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.LEFT] + puzzlePiece.basicLength * (puzzlePiece.col - puzzlePiece1.col) - puzzlePiece1.offset[Puzzle.LEFT];
                    break;
                case 270:
                    puzzlePiece1.newLeftMargin = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.LEFT] + puzzlePiece.basicLength * (puzzlePiece1.col - puzzlePiece.col) - puzzlePiece1.offset[Puzzle.LEFT];
                    puzzlePiece1.newTopMargin = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.basicLength * (puzzlePiece1.row - puzzlePiece.row) - puzzlePiece1.offset[Puzzle.TOP];
                    break;
                default:
                    puzzlePiece1.newLeftMargin = puzzlePiece.getTranslationX() + puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.basicLength * (puzzlePiece.row - puzzlePiece1.row) - puzzlePiece1.offset[Puzzle.TOP];
                    puzzlePiece1.newTopMargin = puzzlePiece.getTranslationY() + puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.basicLength * (puzzlePiece1.col - puzzlePiece.col) - puzzlePiece1.offset[Puzzle.RIGHT];
                    break;
            }
            // Members slide to their new places with the default animation duration, while their
            // rotation animations run.
            ObjectAnimator.ofFloat(puzzlePiece1, "translationX", puzzlePiece1.newLeftMargin).start();
            ObjectAnimator.ofFloat(puzzlePiece1, "translationY", puzzlePiece1.newTopMargin).start();
        }
        float updatedMinLeftMargin = 0;
        float updatedMinTopMargin = 0;
        float updatedMaxLeftMargin = 0;
        float updatedMaxTopMargin = 0;
        // A lone piece keeps the single-piece margins from rotatePiece, and the updated extents
        // stay 0.
        if (!attachedPieces.isEmpty()) {
            updatedMinLeftMargin = puzzlePiece.getTranslationX() - puzzlePiece.rotationLeft;
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                if (puzzlePiece1.newLeftMargin - puzzlePiece1.rotationLeft < updatedMinLeftMargin) {
                    updatedMinLeftMargin = puzzlePiece1.newLeftMargin - puzzlePiece1.rotationLeft;
                }
            }
            // Each piece's minLeftMargin becomes its distance from the group's new left edge. If
            // the leftmost member sits 200 left of the touched piece, the touched piece gets 200
            // and that member gets 0.
            minLeftMargin = Math.round(puzzlePiece.getTranslationX() - updatedMinLeftMargin);
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.listener.minLeftMargin = Math.round(puzzlePiece1.newLeftMargin - updatedMinLeftMargin);
            }
            // The group's new right edge is the largest new position minus rotationLeft plus
            // width.
            updatedMaxLeftMargin = puzzlePiece.getTranslationX() - puzzlePiece.rotationLeft + puzzlePiece.width;
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                if (puzzlePiece1.newLeftMargin - puzzlePiece1.rotationLeft + puzzlePiece1.width > updatedMaxLeftMargin) {
                    updatedMaxLeftMargin = puzzlePiece1.newLeftMargin - puzzlePiece1.rotationLeft + puzzlePiece1.width;
                }
            }
            // rotatePiece set the single-piece maximum, so subtracting each piece's distance to
            // the group's right edge gives the group maximum.
            maxLeftMargin -= Math.round(updatedMaxLeftMargin - (puzzlePiece.getTranslationX() - puzzlePiece.rotationLeft + puzzlePiece.width));
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.listener.maxLeftMargin -= Math.round(updatedMaxLeftMargin - (puzzlePiece1.newLeftMargin - puzzlePiece1.rotationLeft + puzzlePiece1.width));
            }

            updatedMinTopMargin = puzzlePiece.getTranslationY() - puzzlePiece.rotationTop;
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                if (puzzlePiece1.newTopMargin - puzzlePiece1.rotationTop < updatedMinTopMargin) {
                    updatedMinTopMargin = puzzlePiece1.newTopMargin - puzzlePiece1.rotationTop;
                }
            }
            minTopMargin = Math.round(puzzlePiece.getTranslationY() - updatedMinTopMargin);
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.listener.minTopMargin = Math.round(puzzlePiece1.newTopMargin - updatedMinTopMargin);
            }
            updatedMaxTopMargin = puzzlePiece.getTranslationY() - puzzlePiece.rotationTop + puzzlePiece.height;
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                if (puzzlePiece1.newTopMargin - puzzlePiece1.rotationTop + puzzlePiece1.height > updatedMaxTopMargin) {
                    updatedMaxTopMargin = puzzlePiece1.newTopMargin - puzzlePiece1.rotationTop + puzzlePiece1.height;
                }
            }
            maxTopMargin -= Math.round(updatedMaxTopMargin - (puzzlePiece.getTranslationY() - puzzlePiece.rotationTop + puzzlePiece.height));
            for (PuzzlePiece puzzlePiece1 : attachedPieces) {
                puzzlePiece1.listener.maxTopMargin -= Math.round(updatedMaxTopMargin - (puzzlePiece1.newTopMargin - puzzlePiece1.rotationTop + puzzlePiece1.height));
            }
        }

        // The touched piece does not move, so its current position is the target that fixPosition
        // checks.
        puzzlePiece.newLeftMargin = puzzlePiece.getTranslationX();
        puzzlePiece.newTopMargin = puzzlePiece.getTranslationY();
        // Any piece whose target lies outside its new range is animated to the nearest end of the
        // range.
        fixPosition(puzzlePiece);
        for (PuzzlePiece puzzlePiece1 : attachedPieces) {
            fixPosition(puzzlePiece1);
        }
        // rotation is the old angle, so 0 or 180 means the group is now upright on its side and
        // its new height is compared with imageHeight; 90 or 270 compares the new width with
        // imageWidth.
        if (((rotation == 0 || rotation == 180) && updatedMaxTopMargin - updatedMinTopMargin > Puzzle.imageHeight) || ((rotation == 90 || rotation == 270) && updatedMaxLeftMargin - updatedMinLeftMargin > Puzzle.imageWidth)) {
            // the rotated group would not fit into the image, so rotate once more after the current animation
            ObjectAnimator anim = ObjectAnimator.ofFloat(puzzlePiece, "scaleX", puzzlePiece.getScaleX());
            // The animator moves scaleX to its current value, which changes nothing on screen; it
            // only delays the next turn until it ends.
            anim.addListener(new AnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    rotate(puzzlePiece);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {

                }
            });
            anim.start();
        }
    }

    /**
     * Turns one piece 90 degrees clockwise: it sets rotationLeft, rotationTop and the single-piece
     * margin range for the new angle, picks the pivot, starts the rotation animation, and then
     * swaps width and height and turns the offset array. rotateAll is true only for the touched
     * piece, whose animation end runs the group's snap pass and completion check.
     */
    private void rotatePiece(final PuzzlePiece puzzlePiece, boolean rotateAll) {
        // The offset array holds sides in screen orientation, while the pivot is in the view's own
        // unrotated coordinates. So left and top are taken from the side that was originally the
        // view's left or top: at 90 degrees the original left side is shown on top.
        int left = puzzlePiece.offset[Puzzle.LEFT];
        int top = puzzlePiece.offset[Puzzle.TOP];

        // The cases use the angle before the turn. No case handles 360; actionDown resets that to
        // 0 before any tap can rotate.
        switch ((int) puzzlePiece.getRotation()) {
            case 0:
                // rotationLeft and rotationTop are the shifts of the tab-free corner in the new
                // orientation, and they also become the lower margin bounds below.
                puzzlePiece.rotationLeft = puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.offset[Puzzle.LEFT];
                puzzlePiece.rotationTop = puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.offset[Puzzle.TOP];
                // The upper bound for a single piece keeps its turned box inside the image; the
                // width and height swap between the cases because the swap below has not happened
                // yet.
                puzzlePiece.listener.maxLeftMargin = Puzzle.imageWidth - puzzlePiece.width - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.offset[Puzzle.RIGHT];
                puzzlePiece.listener.maxTopMargin = Puzzle.imageHeight - puzzlePiece.height - puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.offset[Puzzle.BOTTOM];
                break;
            case 90:
                left = puzzlePiece.offset[Puzzle.TOP];
                top = puzzlePiece.offset[Puzzle.RIGHT];
                puzzlePiece.rotationLeft = puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.offset[Puzzle.TOP];
                puzzlePiece.rotationTop = puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.offset[Puzzle.RIGHT];
                puzzlePiece.listener.maxLeftMargin = Puzzle.imageWidth - puzzlePiece.height - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.offset[Puzzle.BOTTOM];
                puzzlePiece.listener.maxTopMargin = Puzzle.imageHeight - puzzlePiece.width - puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.offset[Puzzle.LEFT];
                break;
            case 180:
                left = puzzlePiece.offset[Puzzle.RIGHT];
                top = puzzlePiece.offset[Puzzle.BOTTOM];
                puzzlePiece.rotationLeft = puzzlePiece.offset[Puzzle.BOTTOM] - puzzlePiece.offset[Puzzle.RIGHT];
                puzzlePiece.rotationTop = puzzlePiece.offset[Puzzle.LEFT] - puzzlePiece.offset[Puzzle.BOTTOM];
                puzzlePiece.listener.maxLeftMargin = Puzzle.imageWidth - puzzlePiece.width - puzzlePiece.offset[Puzzle.TOP] + puzzlePiece.offset[Puzzle.LEFT];
                puzzlePiece.listener.maxTopMargin = Puzzle.imageHeight - puzzlePiece.height - puzzlePiece.offset[Puzzle.RIGHT] + puzzlePiece.offset[Puzzle.TOP];
                break;
            // Going from 270 back to 0 needs no shift, so the plain image bounds apply.
            case 270:
                left = puzzlePiece.offset[Puzzle.BOTTOM];
                top = puzzlePiece.offset[Puzzle.LEFT];
                puzzlePiece.rotationLeft = 0;
                puzzlePiece.rotationTop = 0;
                puzzlePiece.listener.maxLeftMargin = Puzzle.imageWidth - puzzlePiece.height;
                puzzlePiece.listener.maxTopMargin = Puzzle.imageHeight - puzzlePiece.width;
                break;
            default:
                break;
        }
        // A single piece may go as far as its shifted corner allows; rotate widens these for
        // groups.
        puzzlePiece.listener.minLeftMargin = puzzlePiece.rotationLeft;
        puzzlePiece.listener.minTopMargin = puzzlePiece.rotationTop;

        // Pivot at the centre of the grid cell, so the cell turns in place and its tabs swing
        // around it.
        puzzlePiece.setPivotX(left + basicLength / 2);
        puzzlePiece.setPivotY(top + basicLength / 2);

        // Animates to the current angle plus 90 with the default duration, so angles go 90, 180,
        // 270, 360; 360 is reset to 0 later.
        ObjectAnimator anim = ObjectAnimator.ofFloat(puzzlePiece, "rotation", puzzlePiece.getRotation() + 90f);
        // Only the touched piece's animation runs the follow-up, so it happens once per turn.
        if (rotateAll) {
            anim.addListener(new AnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Copied before the snap pass can grow the set, as in ACTION_UP.
                    final HashSet<PuzzlePiece> lockedSet = new HashSet<>(attachedPieces);

                    actionUp(puzzlePiece);
                    for (PuzzlePiece piece : lockedSet) {

                        piece.listener.actionUp(piece);
                    }

                    // A turn can join the last pieces, so the completion effects are checked here
                    // too.
                    if (attachedPieces.size() == pieces.size() - 1) {
                        Puzzle.completed = true;

                        animate(puzzlePiece);
                        explode(puzzlePiece, false);
                        scaleUp();
                        showImage(puzzlePiece.getContext());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {

                }
            });
        }
        anim.start();

        // Swapped right after the animation starts: from now on width, height and offsets describe
        // the turned piece as seen on screen.
        int width = puzzlePiece.width;
        puzzlePiece.width = puzzlePiece.height;
        puzzlePiece.height = width;
        // A clockwise turn moves left to top, top to right, right to bottom and bottom to left.
        int offset = puzzlePiece.offset[Puzzle.TOP];
        puzzlePiece.offset[Puzzle.TOP] = puzzlePiece.offset[Puzzle.LEFT];
        puzzlePiece.offset[Puzzle.LEFT] = puzzlePiece.offset[Puzzle.BOTTOM];
        puzzlePiece.offset[Puzzle.BOTTOM] = puzzlePiece.offset[Puzzle.RIGHT];
        puzzlePiece.offset[Puzzle.RIGHT] = offset;
    }

    /**
     * Animates the piece back into its range on each axis when its target, newLeftMargin or
     * newTopMargin, falls outside it; a target inside the range starts no animation.
     */
    private void fixPosition(PuzzlePiece puzzlePiece) {
        if (puzzlePiece.newLeftMargin < puzzlePiece.listener.minLeftMargin) {
            ObjectAnimator.ofFloat(puzzlePiece, "translationX", puzzlePiece.listener.minLeftMargin).start();
        }

        if (puzzlePiece.newLeftMargin > puzzlePiece.listener.maxLeftMargin) {
            ObjectAnimator.ofFloat(puzzlePiece, "translationX", puzzlePiece.listener.maxLeftMargin).start();
        }

        if (puzzlePiece.newTopMargin < puzzlePiece.listener.minTopMargin) {
            ObjectAnimator.ofFloat(puzzlePiece, "translationY", puzzlePiece.listener.minTopMargin).start();
        }

        if (puzzlePiece.newTopMargin > puzzlePiece.listener.maxTopMargin) {
            ObjectAnimator.ofFloat(puzzlePiece, "translationY", puzzlePiece.listener.maxTopMargin).start();
        }
    }

    /**
     * Plays the alert sound and flashes the whole group white, alpha 0 to 170 and back, using its
     * own animator and not the shared join flash.
     */
    void animate(final PuzzlePiece puzzlePiece) {
        if (MainMenu.soundEnabled) {
            if (alert != null) {
                alert.start();
            }
        }

        //noinspection unchecked
        final HashSet<PuzzlePiece> set = (HashSet<PuzzlePiece>) attachedPieces.clone();
        // The group is copied first, so later changes to attachedPieces do not affect this flash.
        set.add(puzzlePiece);
        final ValueAnimator animator = ValueAnimator.ofInt(0, 170);
        animator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                for (PuzzlePiece puzzlePiece1 : set) {
                    puzzlePiece1.setColorFilter(Color.argb((int) animator.getAnimatedValue(), 255, 255, 255));
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                for (PuzzlePiece puzzlePiece1 : set) {
                    puzzlePiece1.setColorFilter(null);
                }
            }
        });
        // 800 ms up plus one reversed repeat gives about 1.6 s of tint before the end listener
        // clears it.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(1);
        animator.setDuration(800);
        animator.start();
    }

    /**
     * Clears the board when the puzzle is done, in one of three ways: a plain fade when
     * NO_TRANSITION is set, an explode transition of the pieces on screens wider than 400 pixels,
     * and on narrower screens a fade of the layout with the home button shown at once. putBack
     * puts the touched piece's layout position at 0, 0 first.
     */
    void explode(final PuzzlePiece puzzlePiece, boolean putBack) {
        // Without transitions, the floating buttons and the bottom bar are removed and the scroll
        // canvas is faded out over 5 s after a 0.5 s delay, then removed.
        if (Puzzle.NO_TRANSITION) {
            if (floatingButton.isExpanded) {
                layout.removeView(floatingButton.hint);
                layout.removeView(floatingButton.exit);
                layout.removeView(floatingButton.color);
                layout.removeView(floatingButton.music);
            }
            // The sub-buttons exist only while the floating button is expanded, so they are
            // removed first in that case.
            layout.removeView(floatingButton);
            layout.removeView(layout.findViewById(R.id.bottomLayout));
            setStyle(puzzlePiece.getContext());

            // The listener is added after start; it still receives the end because the animation
            // has a delay and a 5 s duration.
            ObjectAnimator animator = ObjectAnimator.ofFloat(scrollCanvas, "alpha", 1, 0);
            animator.setStartDelay(500);
            animator.setDuration(5000);
            animator.start();
            animator.addListener(new AnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animator) {
                    // layout may have been nulled by clear if the player left during the fade.
                    if (layout != null) {
                        layout.removeView(scrollCanvas);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {


                }

                @Override
                public void onAnimationStart(Animator animator) {

                }
            });
            return;
        }
        // Wide screens: pieces scatter out of the canvas with a transition.
        if (Puzzle.screenWidth > 400) {
            Transition explode;

            for (PuzzlePiece puzzlePiece1 : pieces) {
                // Places each piece at half its home position divided by the average of the scale
                // and 1. At scale 1 this is x / 2; at scale 3 it is x / 4.
                puzzlePiece1.setTranslationX((puzzlePiece1.x / ((PinchListener.scale + 1) / 2)) / 2);
                puzzlePiece1.setTranslationY((puzzlePiece1.y / ((PinchListener.scale + 1) / 2)) / 2);
                if (puzzlePiece1 == puzzlePiece && putBack) {
                    puzzlePiece1.setLeft(0);
                    puzzlePiece1.setTop(0);
                }
            }
            // Explode needs API 21 or later; older versions fade instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                explode = new Explode();
                explode.setEpicenterCallback(new Transition.EpicenterCallback() {

                    @Override
                    public Rect onGetEpicenter(Transition transition) {
                        // The explosion starts from the touched piece's box, in visible
                        // coordinates after the scroll offsets are removed.
                        int x = Math.round(puzzlePiece.getTranslationX());
                        int y = Math.round(puzzlePiece.getTranslationY());
                        int scrolledX = horizontalScrollView.getScrollX();
                        int scrolledY = verticalScrollView.getScrollY();
                        return new Rect(x - scrolledX, y - scrolledY, x + puzzlePiece.width - scrolledX, y + puzzlePiece.height - scrolledY);
                    }
                });
            } else {
                explode = new Fade();
            }
            // 5 s transition after 0.5 s, matching the fade used without transitions.
            explode.setStartDelay(500);
            explode.setDuration(5000);

            // Must be called before the views are removed, so that the removal below is what gets
            // animated.
            TransitionManager.beginDelayedTransition(canvas, explode);

            // Applies the chosen background style, then takes away the scroll pane, floating
            // button and pieces.
            setStyle(puzzlePiece.getContext());
            scrollView.removeAllViews();
            if (floatingButton.isExpanded) {
                layout.removeView(floatingButton.hint);
                layout.removeView(floatingButton.exit);
                layout.removeView(floatingButton.color);
                layout.removeView(floatingButton.music);
            }
            layout.removeView(floatingButton);
            layout.removeView(scrollView);
            canvas.removeAllViews();

            // Backgrounds are cleared and the scroll canvas fills the screen so the final picture
            // can be seen.
            canvas.setBackground(null);
            scrollCanvas.setBackground(null);
            scrollCanvas.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        } else {
            // Narrow screens: no scatter, only the touched piece may be put back at 0, 0.
            for (PuzzlePiece puzzlePiece1 : pieces) {
                if (puzzlePiece1 == puzzlePiece && putBack) {
                    puzzlePiece1.setLeft(0);
                    puzzlePiece1.setTop(0);
                }
            }
            // 5 s fade after 0.5 s, applied to the whole layout.
            Transition fade = new Fade();
            fade.setStartDelay(500);
            fade.setDuration(5000);

            if (floatingButton.isExpanded) {
                layout.removeView(floatingButton.hint);
                layout.removeView(floatingButton.exit);
                layout.removeView(floatingButton.color);
                layout.removeView(floatingButton.music);
            }
            layout.removeView(floatingButton);
            layout.removeView(layout.findViewById(R.id.bottomLayout));

            // Begun before removing the scroll canvas, so the removal fades out.
            TransitionManager.beginDelayedTransition(layout, fade);

            setStyle(puzzlePiece.getContext());
            layout.removeView(scrollCanvas);
            // On narrow screens the back text and home button appear at once, not after
            // showImage's transition.
            layout.findViewById(R.id.back).setVisibility(View.VISIBLE);
            // Without a home button there is nothing to wire up.
            final View homeButton = layout.findViewById(R.id.home);
            if (homeButton == null) {
                return;
            }
            homeButton.setVisibility(View.VISIBLE);
            // Dims the button to half opacity while pressed; returning false lets the click
            // listener still run.
            homeButton.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setAlpha(1f);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            homeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Guards against a second tap starting a second activity.
                    if (backClicked) {
                        return;
                    }
                    backClicked = true;

                    // Ends running transitions before the views are torn down.
                    TransitionManager.endTransitions(layout);
                    Context context = view.getContext();
                    // The view's context may be a wrapper; its base context is taken in that case,
                    // and that must be the Puzzle activity.
                    if (!(context instanceof Puzzle)) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    Puzzle puzzle = (Puzzle) context;
                    if (puzzle.pieces != null) {
                        clear(puzzle);
                    }

                    // Opens the menu with the "back" extra, without an animation, then finishes
                    // without saving game data.
                    Intent goBack = new Intent(puzzle, MainMenu.class);
                    goBack.putExtra("back", true);
                    puzzle.startActivity(goBack);
                    puzzle.overridePendingTransition(0, 0);

                    // Tells the activity not to save the game, since it is finished.
                    puzzle.shouldDataBeSaved = false;
                    puzzle.finish();
                }
            });
        }
    }

    /**
     * Sets the finished screen's background and the back text's font and size from the
     * "background" preference, default 1.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    private void setStyle(Context context) {
        // Without the back text view nothing is styled.
        TextView back = layout.findViewById(R.id.back);
        if (back == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
        // Values other than 1 to 5 leave the current style unchanged.
        switch (prefs.getInt("background", 1)) {
            case 1:
                layout.setBackground(context.getResources().getDrawable(R.drawable.background1));
                back.setTypeface(ResourcesCompat.getFont(context, R.font.mandalika));
                back.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_big_1));
                break;
            case 2:
                layout.setBackground(context.getResources().getDrawable(R.drawable.background2));
                back.setTypeface(ResourcesCompat.getFont(context, R.font.toon_town));
                back.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_big_2));
                break;
            case 3:
                layout.setBackground(context.getResources().getDrawable(R.drawable.background3));
                back.setTypeface(ResourcesCompat.getFont(context, R.font.eurofighter));
                back.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_big_3));
                break;
            case 4:
                layout.setBackground(context.getResources().getDrawable(R.drawable.background4));
                back.setTypeface(ResourcesCompat.getFont(context, R.font.edosz));
                back.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_big_4));
                break;
            case 5:
                layout.setBackground(context.getResources().getDrawable(R.drawable.background5));
                back.setTypeface(ResourcesCompat.getFont(context, R.font.due));
                back.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_big_5));
                break;
            default:
                break;
        }
    }

    /**
     * Zooms the canvas back out to scale 1 over 5 s, unless it is already zoomed in to at least
     * maxScaleX.
     */
    void scaleUp() {
        // maxScaleX is the scale at which the image height fills the screen plus the pane's
        // minimum height. With screenHeight 1800, minimum height 200 and imageHeight 1000 it is
        // 2.0, so a scale of 1.5 animates to 1 and a scale of 2.5 is left alone.
        float maxScaleX = (float) (Puzzle.screenHeight + scrollPane.getMinimumHeight()) / Puzzle.imageHeight;

        if (PinchListener.scale >= maxScaleX) {
            return;
        }

        // Both axes animate from the current scale to 1 at the same time.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(canvas, "scaleX", PinchListener.scale, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(canvas, "scaleY", PinchListener.scale, 1f);
        scaleX.setDuration(5000);
        scaleY.setDuration(5000);
        scaleX.start();
        scaleY.start();
    }

    /**
     * Shows the finished picture behind the board and, when the reveal ends, the description text,
     * a star rating and the home button. The picture comes from a bundled drawable or from a saved
     * file. If no bitmap can be loaded, nothing is shown.
     */
    void showImage(Context viewContext) {
        // Uses the context itself when it is the Puzzle activity, otherwise its base context.
        final Context context = viewContext instanceof Puzzle ? viewContext : ((ContextWrapper) viewContext).getBaseContext();
        final Puzzle puzzle = (Puzzle) context;
        // 2 s fade after a 2 s delay, so the picture appears while the board is still clearing.
        final TransitionSet transition = new TransitionSet();
        transition.addTransition(new Fade());
        transition.setDuration(2000);
        transition.setStartDelay(2000);
        // Created up front so the transition listener can show them; they are only added to the
        // layout for landscape pictures.
        final TextView description = new TextView(context);
        final ImageView stars = new ImageView(context);
        // When the reveal ends, the extra views and the home button are shown and wired, the same
        // way explode does it for narrow screens.
        transition.addListener(new Transition.TransitionListener() {

            @Override
            public void onTransitionEnd(Transition transition) {
                // Shown only when the activity has a description.
                if (puzzle.description != null) {
                    description.setVisibility(View.VISIBLE);
                }
                stars.setVisibility(View.VISIBLE);
                // If there is no home button, the rest is skipped.
                View homeButton = layout.findViewById(R.id.home);
                if (homeButton == null) {
                    return;
                }
                layout.findViewById(R.id.back).setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.VISIBLE);
                homeButton.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                view.setAlpha(0.5f);
                                break;
                            case MotionEvent.ACTION_UP:
                                view.setAlpha(1f);
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                homeButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The same one-time guard as in explode.
                        if (backClicked) {
                            return;
                        }

                        backClicked = true;
                        // Both the board's and the layout's transitions are ended before leaving.
                        TransitionManager.endTransitions(canvas);
                        TransitionManager.endTransitions(layout);
                        if (puzzle.pieces != null) {
                            clear(puzzle);
                        }
                        Intent goBack = new Intent(puzzle, MainMenu.class);
                        goBack.putExtra("back", true);
                        puzzle.startActivity(goBack);
                        puzzle.overridePendingTransition(0, 0);

                        puzzle.shouldDataBeSaved = false;
                        puzzle.finish();
                    }
                });
            }

            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
        // Status 0 loads a bundled picture by its category name; names without a case leave bitmap
        // null. Any other status loads a file from the app's files directory.
        Bitmap bitmap = null;
        Resources resources = puzzle.getResources();
        if (Puzzle.status == 0) {
            switch (Puzzle.URL) {
                case "animal":
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.animal);
                    break;
                case "colors":
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.colors);
                    break;
                case "fantasy":
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.fantasy);
                    break;
                case "nature":
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.nature);
                    break;
                case "people":
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.people);
                    break;
                case "monument":
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.monument);
                    break;
                case "city":
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.city);
                    break;
                case "landscape":
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.landscape);
                    break;
            }
        } else {
            // The file name is the URL with each "/" replaced by "-".
            String filename = Puzzle.URL.replace("/", "-");
            bitmap = BitmapFactory.decodeFile(new File(puzzle.getFilesDir(), filename).getPath());
        }
        // A missing resource or an unreadable file ends the method without showing anything.
        if (bitmap == null) {
            return;
        }

        final ImageView imageView = new ImageView(puzzle);
        imageView.setImageBitmap(bitmap);
        // Added at index 0, so the picture sits behind everything else in the layout.
        layout.addView(imageView, 0);

        // Starts invisible; the alpha animation further down fades it in.
        if (Puzzle.NO_TRANSITION) {
            imageView.setAlpha(0f);
        }

        DisplayMetrics metrics = resources.getDisplayMetrics();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

        // Landscape pictures are centred; portrait ones are scaled to three quarters of the screen
        // height below.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            // A picture narrower than the screen is scaled up to the screen width; a wider one is
            // fitted into its view.
            if (bitmap.getWidth() < Puzzle.screenWidth) {
                float scale = (float) Puzzle.screenWidth / bitmap.getWidth();
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // The stars are placed behind the picture and stay hidden until the reveal ends,
            // except on narrow screens with transitions, where they show at once.
            layout.addView(stars, 0);
            if (Puzzle.screenWidth > 400 || Puzzle.NO_TRANSITION) {
                stars.setVisibility(View.INVISIBLE);
            }

            // More pieces give more stars: up to 96 pieces (for example 8 by 12) one star, up to
            // 294 (for example 10 by 15) two stars, and above that three.
            int starsDrawableId = rows * cols <= 96 ? R.drawable.one_star : rows * cols <= 294 ? R.drawable.two_stars : R.drawable.three_stars;
            stars.setImageDrawable(resources.getDrawable(starsDrawableId));

            RelativeLayout.LayoutParams starsParams = (RelativeLayout.LayoutParams) stars.getLayoutParams();
            starsParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // The stars fill half the empty band above the picture. With a screen 2000 pixels
            // high, a 1600 by 900 bitmap and a screen width of 1080, the shown height is 900 *
            // 1080 / 1600 = 607, so the height is 500 - 151 = 349 and the top margin 174.
            starsParams.height = metrics.heightPixels / 4 - bitmap.getHeight() * Puzzle.screenWidth / bitmap.getWidth() / 4;
            starsParams.topMargin = starsParams.height / 2;

            // The description sits just below the picture: half the screen height, plus half the
            // shown picture height, plus 15 dp.
            if (puzzle.description != null) {
                layout.addView(description, 0);
                description.setText(puzzle.description);
                description.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.description));
                description.setTextColor(Color.WHITE);
                if (Puzzle.screenWidth > 400 || Puzzle.NO_TRANSITION) {
                    description.setVisibility(View.INVISIBLE);
                }
                RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) description.getLayoutParams();
                // Centred horizontally, with the top margin computed on the next line.
                descriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                //noinspection NumericCastThatLosesPrecision
                descriptionParams.topMargin = (int) (metrics.heightPixels / 2 + bitmap.getHeight() * Puzzle.screenWidth / bitmap.getWidth() / 2 + 15 * metrics.density);
            }
        } else {

            // Scaled to three quarters of the screen height, measured against the smaller of the
            // screen and bitmap heights. With a 2000-pixel screen, a 1000-pixel-high bitmap gets
            // 1.5, and a 3000-pixel-high one gets 0.75.
            float scale = metrics.heightPixels * 3.0f / 4.0f / Math.min(metrics.heightPixels, bitmap.getHeight());
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
            // A narrow picture scales from its left edge and gets a left margin that centres its
            // scaled width; a wide one scales around the screen centre.
            if (bitmap.getWidth() < Puzzle.screenWidth) {
                imageView.setPivotX(0);
                //noinspection NumericCastThatLosesPrecision
                params.leftMargin = (int) ((Puzzle.screenWidth - bitmap.getWidth() * scale) / 2);
            } else {
                imageView.setPivotX(Puzzle.screenWidth / 2);
            }
        }

        // Without transitions, a plain alpha animation with the same 2 s delay and 2 s duration
        // does the reveal and runs the same end steps.
        if (Puzzle.NO_TRANSITION) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "alpha", 0, 1);
            animator.setStartDelay(2000);
            animator.setDuration(2000);
            animator.start();
            // The listener is added after start; the 2 s delay leaves time for it to receive the
            // end.
            animator.addListener(new Animator.AnimatorListener() {

                // Same steps as the transition's end: show the description, stars, back text and
                // home button.
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (puzzle.description != null) {
                        description.setVisibility(View.VISIBLE);
                    }
                    stars.setVisibility(View.VISIBLE);
                    View homeButton = layout.findViewById(R.id.home);
                    if (homeButton == null) {
                        return;
                    }
                    layout.findViewById(R.id.back).setVisibility(View.VISIBLE);
                    homeButton.setVisibility(View.VISIBLE);
                    homeButton.setOnTouchListener(new OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    view.setAlpha(0.5f);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    view.setAlpha(1f);
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                    homeButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (backClicked) {
                                return;
                            }

                            backClicked = true;
                            TransitionManager.endTransitions(layout);
                            if (puzzle.pieces != null) {
                                clear(puzzle);
                            }
                            Intent goBack = new Intent(puzzle, MainMenu.class);
                            goBack.putExtra("back", true);
                            puzzle.startActivity(goBack);
                            puzzle.overridePendingTransition(0, 0);

                            puzzle.shouldDataBeSaved = false;
                            puzzle.finish();
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {


                }

                @Override
                public void onAnimationStart(Animator animator) {

                }
            });
            return;
        }
        // The picture is made invisible and then visible inside beginDelayedTransition, so the
        // Fade animates it in.
        imageView.setAlpha(1f);
        imageView.setVisibility(View.INVISIBLE);

        TransitionManager.beginDelayedTransition(layout, transition);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Releases what the game held before the activity closes. It releases the sounds, detaches
     * each piece's listener and its lists, empties the lists and containers, drops the activity's
     * view references and the static animation state, and nulls this listener's canvas, layout and
     * scrollPane. The players are only released when sound is on and both static references are
     * set.
     */
    void clear(Puzzle puzzle) {
        // The activity's players are released and nulled along with the static references.
        if (MainMenu.soundEnabled) {
            if (click != null && alert != null) {
                puzzle.click.release();
                puzzle.alert.release();
                puzzle.click = null;
                puzzle.alert = null;
                click = null;
                alert = null;
            }
        }
        // Each piece loses its touch listener, and that listener loses its lists and group set, so
        // nothing reaches the pieces after clear.
        for (PuzzlePiece puzzlePiece : puzzle.pieces) {
            puzzlePiece.setOnTouchListener(null);
            puzzlePiece.listener.pieces = null;
            puzzlePiece.listener.piecesInScrollPane = null;
            puzzlePiece.listener.attachedPieces = null;
            puzzlePiece.listener = null;
        }
        // The lists are emptied before the references to them are dropped.
        puzzle.pieces.clear();
        puzzle.piecesInScrollPane.clear();
        puzzle.canvas.removeAllViews();
        puzzle.scrollPane.removeAllViews();
        // The banner's listener is removed before the banner reference is dropped.
        puzzle.banner.setAdListener(null);

        puzzle.pieces = null;
        puzzle.piecesInScrollPane = null;
        puzzle.horizontalScrollView = null;
        puzzle.verticalScrollView = null;
        puzzle.canvas = null;
        puzzle.scrollCanvas = null;
        puzzle.layout = null;
        puzzle.scrollPane = null;
        puzzle.scrollView = null;
        puzzle.pinchListener = null;
        puzzle.banner = null;
        puzzle.floatingButton = null;

        // Resetting the static animator means the next listener constructed builds a fresh one.
        piecesToAnimate = null;
        animator = null;
        canvas = null;
        layout = null;
        scrollPane = null;
    }

    /**
     * Long-press handling. run switches on pan mode after the delay, scroll moves the canvas with
     * the finger while pan mode lasts, and disableScrolling ends it. x and y hold the latest
     * finger position during panning.
     */
    class ImageScroller implements Runnable {

        float x;
        float y;
        PuzzlePiece piece;

        /**
         * Posted by ACTION_DOWN, so it only runs for a finger held still for 200 ms.
         */
        @Override
        public void run() {
            piece.setAlpha(0.5f);
            for (PuzzlePiece puzzlePiece : attachedPieces) {
                puzzlePiece.setAlpha(0.5f);
            }
            // From now on ACTION_MOVE calls scroll instead of moving pieces.
            isLongPressed = true;
        }

        /**
         * Pans the canvas by the finger's movement since the last call, stopping once the image's
         * edge reaches the screen edge.
         */
        void scroll(float fingerX, float fingerY) {
            // Canvas position on screen in the same frame as actionMove, used to find where the
            // image edges are.
            int[] parentLocation = new int[2];
            canvas.getLocationOnScreen(parentLocation);
            parentLocation[1] -= Puzzle.TOP_GAP;

            // When the finger moves left, the canvas scrolls right by the same amount unless that
            // would pull the image's right edge inside the screen; then it scrolls only as far as
            // that edge. A move from 500 to 450 scrolls 50 pixels.
            if (fingerX < longPressed.x) {
                if (parentLocation[0] + Puzzle.imageWidth * PinchListener.scale - longPressed.x + fingerX >= Puzzle.screenWidth) {
                    horizontalScrollView.scrollBy(Math.round(longPressed.x - fingerX), 0);
                } else {
                    horizontalScrollView.scrollBy(parentLocation[0] + Math.round(Puzzle.imageWidth * PinchListener.scale) - Puzzle.screenWidth, 0);
                }
            } else if (fingerX > longPressed.x) {
                // When the finger moves right, the scroll is negative and is limited by the
                // canvas's left offset, so the image's left edge stops at the screen's left edge.
                if (longPressed.x - fingerX >= parentLocation[0]) {
                    horizontalScrollView.scrollBy(Math.round(longPressed.x - fingerX), 0);
                } else {
                    horizontalScrollView.scrollBy(parentLocation[0], 0);
                }
            }
            // The same rules, applied vertically with the image height and the screen height.
            if (fingerY < longPressed.y) {
                if (parentLocation[1] + Puzzle.imageHeight * PinchListener.scale - longPressed.y + fingerY >= Puzzle.screenHeight) {
                    verticalScrollView.scrollBy(0, Math.round(longPressed.y - fingerY));
                } else {
                    verticalScrollView.scrollBy(0, parentLocation[1] + Math.round(Puzzle.imageHeight * PinchListener.scale) - Puzzle.screenHeight);
                }
            } else if (fingerY > longPressed.y) {
                if (longPressed.y - fingerY >= parentLocation[1]) {
                    verticalScrollView.scrollBy(0, Math.round(longPressed.y - fingerY));
                } else {
                    verticalScrollView.scrollBy(0, parentLocation[1]);
                }
            }
            // The next call measures the move from this point.
            longPressed.x = fingerX;
            longPressed.y = fingerY;
        }

        /**
         * Restores full opacity for the group and switches moves back to dragging.
         */
        void disableScrolling() {
            piece.setAlpha(1f);
            for (PuzzlePiece puzzlePiece : attachedPieces) {
                puzzlePiece.setAlpha(1f);
            }
            isLongPressed = false;
        }
    }
}
