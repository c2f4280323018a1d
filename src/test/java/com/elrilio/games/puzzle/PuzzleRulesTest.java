package com.elrilio.games.puzzle;

import static com.elrilio.games.puzzle.PuzzlePlayTest.centre;
import static com.elrilio.games.puzzle.PuzzlePlayTest.dropFromStrip;
import static com.elrilio.games.puzzle.PuzzlePlayTest.piece;
import static com.elrilio.games.puzzle.PuzzlePlayTest.start;
import static com.elrilio.games.puzzle.PuzzlePlayTest.swipe;
import static com.elrilio.games.puzzle.PuzzlePlayTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules play rests on, each at its edge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PuzzlePlayTest.SystemDrag.class, PuzzlePlayTest.SystemDragImage.class})
public class PuzzleRulesTest {

    @Before
    public void setUp() {
        new PuzzlePlayTest().setUp();
    }

    /** Neighbours join only when the matching edges are within the tolerance, a tenth of the piece diagonal. */
    @Test
    public void snapOnlyWithinTolerance() throws Exception {
        Puzzle puzzle = start(24, false);
        // Columns 1 and 2 keep b's drop inside the screen whatever its random tabs: past the right edge
        // DragLayout pins the piece and scrolls by MIN_SCROLL, so it would land short, within the tolerance.
        PuzzlePiece a = piece(puzzle, 2, 1), b = piece(puzzle, 2, 2);
        dropFromStrip(puzzle, a, a.x + 10, a.y);
        int tolerance = (int) Math.floor(b.listener.tolerance);
        dropFromStrip(puzzle, b, b.x + 10 + tolerance + 1, b.y);
        assertFalse(a.listener.attachedPieces.contains(b));

        float[] c = centre(b);
        swipe(puzzle, c[0], c[1], -2, 0);
        assertTrue(a.listener.attachedPieces.contains(b));
        assertEquals(b.x - a.x, b.getTranslationX() - a.getTranslationX(), 0);
    }

    /** A corner piece locks within 3 pixels of its home and stays movable just beyond. */
    @Test
    public void lockOnlyAtHome() throws Exception {
        Puzzle puzzle = start(24, false);
        PuzzlePiece corner = piece(puzzle, puzzle.rows - 1, 0);
        dropFromStrip(puzzle, corner, corner.x + 4, corner.y - 4);
        assertTrue(corner.movable);

        float[] c = centre(corner);
        swipe(puzzle, c[0], c[1], -3, 3);
        assertFalse(corner.movable);
        assertEquals(corner.x, corner.getTranslationX(), 0);
        assertEquals(corner.y, corner.getTranslationY(), 0);
    }

    /** Without rotation the pieces lie straight and a tap turns nothing. */
    @Test
    public void noTurnWithoutRotation() throws Exception {
        Puzzle puzzle = start(24, false);
        for (PuzzlePiece piece : puzzle.pieces)
            assertEquals(0, piece.getRotation(), 0);
        PuzzlePiece piece = piece(puzzle, 1, 1);
        dropFromStrip(puzzle, piece, 120, 90);
        PuzzlePlayTest.tap(puzzle, piece);
        assertEquals(0, piece.getRotation(), 0);
    }

    /** A single piece on the board dragged down to the strip goes back into it. */
    @Test
    public void pieceDraggedDownReturnsToTheStrip() throws Exception {
        Puzzle puzzle = start(24, false);
        PuzzlePiece piece = piece(puzzle, 1, 1);
        dropFromStrip(puzzle, piece, 120, 90);
        float[] c = centre(piece);
        touch(puzzle, MotionEvent.ACTION_DOWN, c[0], c[1]);
        PuzzlePlayTest.move(puzzle, c[0], c[1], 0, Puzzle.screenHeight - c[1] + 10);

        PuzzlePlayTest.assertBackInStrip(puzzle, piece);
    }

    /** With sound off (pref sound), pieces join without a sound. */
    @Test
    public void joinIsSilentWithSoundOff() throws Exception {
        PuzzlePlayTest.prefs().edit().putBoolean("sound", false).commit();
        Host.launch();
        Puzzle puzzle = start(24, false);
        PuzzlePiece a = piece(puzzle, 1, 1), b = piece(puzzle, 2, 1);
        dropFromStrip(puzzle, a, a.x + 10, a.y);
        dropFromStrip(puzzle, b, b.x + 10, b.y + 2);

        assertTrue(a.listener.attachedPieces.contains(b));
        assertNull(puzzle.click);
        assertNull(TouchListener.click);
    }
}
