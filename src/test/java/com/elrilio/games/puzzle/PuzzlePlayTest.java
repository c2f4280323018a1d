package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PuzzlePlayTest.SystemDrag.class, PuzzlePlayTest.SystemDragImage.class})
public class PuzzlePlayTest {

    /** The system's part of drag and drop: Android accepts the drag (Robolectric's window has no surface to drag from). */
    @Implements(View.class)
    public static class SystemDrag extends ShadowView {
        @Implementation
        protected boolean startDragAndDrop(ClipData data, View.DragShadowBuilder builder, Object state, int flags) {
            return true;
        }
    }

    /**
     * The same for the pieces' own class: Robolectric picks a view's shadow when the nearest shadowed framework
     * class (ImageView) is built, and that choice survives from earlier test classes in the same sandbox.
     */
    @Implements(android.widget.ImageView.class)
    public static class SystemDragImage extends SystemDrag {
    }

    static final String DEPOT_URL = "https://www.picture-depot.example/puzzle_photos/cities/002";

    @Before
    public void setUp() {
        Host.setUp();
        prefs().edit().putBoolean("version_1", false).putBoolean("tutorial", false).commit();
        MainMenu.soundEnabled = true;
        ScrollPaneTouchListener.tutorial = false;
        PinchListener.scale = 1f;
        PinchListener.focusX = 0;
        PinchListener.focusY = 0;
        TouchListener.click = null;
        TouchListener.alert = null;
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puzzle with the extras CategoryMenu.startPuzzle gives the built-in city picture (horizontal, launcher defaults). */
    static Intent extras(int pieces, boolean rotation, String url, int status, int category) {
        return new Intent(RuntimeEnvironment.getApplication(), Puzzle.class).putExtra("vertical", false)
                .putExtra("rotated", false).putExtra("rotation", rotation).putExtra("number_of_pieces", pieces)
                .putExtra("URL", url).putExtra("status", status).putExtra("id", 0).putExtra("in_progress", false)
                .putExtra("category", category);
    }

    /** The piece is back among the 24 in the strip, off the board. */
    static void assertBackInStrip(Puzzle puzzle, PuzzlePiece piece) {
        assertSame(puzzle.scrollPane, piece.getParent());
        assertFalse(piece.isOnCanvas);
        assertTrue(puzzle.piecesInScrollPane.contains(piece));
        assertEquals(24, puzzle.scrollPane.getChildCount());
    }

    static Puzzle start(Intent intent) {
        Puzzle puzzle = Robolectric.buildActivity(Puzzle.class, intent).setup().get();
        idle();
        return puzzle;
    }

    static Puzzle start(int pieces, boolean rotation) {
        return start(extras(pieces, rotation, "city", 0, 1));
    }

    static void touch(Puzzle puzzle, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        puzzle.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A finger moving from (x, y) to (x + dx, y + dy) in steps of at most 10 pixels, without lifting. */
    static void move(Puzzle puzzle, float x, float y, float dx, float dy) {
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 10);
        for (int i = 1; i <= steps; i++)
            touch(puzzle, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
    }

    static void swipe(Puzzle puzzle, float x, float y, float dx, float dy) {
        touch(puzzle, MotionEvent.ACTION_DOWN, x, y);
        move(puzzle, x, y, dx, dy);
        touch(puzzle, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** What the system sends DragLayout during a drag. */
    static void drag(Puzzle puzzle, int action, float x, float y) throws Exception {
        DragEvent event = (DragEvent) DragEvent.class.getMethod("obtain", int.class, float.class, float.class, float.class,
                float.class, int.class, Object.class, ClipDescription.class, ClipData.class, SurfaceControl.class,
                Class.forName("com.android.internal.view.IDragAndDropPermissions"), boolean.class)
                .invoke(null, action, x, y, 0f, 0f, 0, null, null, null, null, null, true);
        puzzle.layout.dispatchDragEvent(event);
        idle();
    }

    /** The centre of the piece as drawn on the screen (turned pieces included). */
    static float[] centre(View piece) {
        android.graphics.Rect rect = new android.graphics.Rect();
        piece.getHitRect(rect);
        int[] location = new int[2];
        ((View) piece.getParent()).getLocationOnScreen(location);
        return new float[] {location[0] + rect.exactCenterX(), location[1] + rect.exactCenterY()};
    }

    static PuzzlePiece piece(Puzzle puzzle, int row, int col) {
        return puzzle.pieces.get(row * puzzle.cols + col);
    }

    /**
     * Scrolls the strip to the piece with sideways swipes, lifts it out of the strip and drops it so that the
     * corner DragLayout places (the top left of an unturned piece) comes to (x, y) on the board.
     */
    static void dropFromStrip(Puzzle puzzle, PuzzlePiece piece, float x, float y) throws Exception {
        for (int i = 0; i < 20; i++) {
            float x0 = centre(piece)[0], y0 = centre(puzzle.scrollPane)[1];
            if (x0 > Puzzle.screenWidth - PuzzlePiece.basicLength)
                swipe(puzzle, Puzzle.screenWidth * 0.8f, y0, -Puzzle.screenWidth * 0.6f, 0);
            else if (x0 < PuzzlePiece.basicLength)
                swipe(puzzle, Puzzle.screenWidth * 0.2f, y0, Puzzle.screenWidth * 0.6f, 0);
            else break;
        }
        float[] c = centre(piece);
        touch(puzzle, MotionEvent.ACTION_DOWN, c[0], c[1]);
        move(puzzle, c[0], c[1], 0, -piece.height);
        assertNull(piece.getParent());
        float fx = c[0], fy = c[1] - piece.height;
        drag(puzzle, DragEvent.ACTION_DRAG_STARTED, fx, fy);
        fx = x - puzzle.horizontalScrollView.getScrollX() + puzzle.layout.horizontalDelta;
        fy = y - puzzle.verticalScrollView.getScrollY() + puzzle.layout.verticalDelta;
        drag(puzzle, DragEvent.ACTION_DRAG_LOCATION, fx, fy);
        drag(puzzle, DragEvent.ACTION_DROP, fx, fy);
        drag(puzzle, DragEvent.ACTION_DRAG_ENDED, fx, fy);
    }

    static boolean played(android.media.MediaPlayer player) {
        ShadowMediaPlayer.State state = shadowOf(player).getState();
        return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
    }

    /** Start as the app joins it: main menu, category 1, its built-in picture, the launcher's 24 pieces. */
    @Test
    public void opensFromTheLauncher() {
        MainMenu menu = Host.launch();
        menu.findViewById(R.id.category_1).performClick();
        idle();
        CategoryMenu list = Robolectric.buildActivity(CategoryMenu.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        ((RecyclerView) list.findViewById(R.id.pictures)).getChildAt(0).findViewById(R.id.picture).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.p24).performClick();
        idle();
        Puzzle puzzle = start(shadowOf(list).getNextStartedActivity());

        assertEquals(24, puzzle.scrollPane.getChildCount());
        assertNotEquals(puzzle.pieces, puzzle.piecesInScrollPane);
        assertEquals(4, puzzle.rows);
        // board at the top, the strip below it, the banner below the strip, the button in the top left corner
        View strip = puzzle.findViewById(R.id.bottomLayout);
        assertEquals(0, puzzle.scrollCanvas.getTop());
        assertEquals(puzzle.layout.getHeight(), strip.getBottom());
        assertSame(puzzle.banner.getParent(), puzzle.findViewById(R.id.banner));
        assertTrue(puzzle.scrollView.getBottom() <= ((View) puzzle.banner.getParent()).getTop());
        assertEquals(1f, puzzle.floatingButton.getAlpha(), 0);
        assertEquals(puzzle.floatingButton.margin, puzzle.floatingButton.getLeft());
        assertEquals(puzzle.floatingButton.margin, puzzle.floatingButton.getTop());
    }

    /** A start it cannot open goes back to the list: a downloaded picture whose file is missing. */
    @Test
    public void missingPictureGoesBackToItsList() {
        Puzzle puzzle = start(extras(24, false, DEPOT_URL, 1, 3));
        Intent next = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(CategoryMenu.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("category", 0));
        assertTrue(puzzle.isFinishing());
    }

    /** A piece count other than the nine goes back too; a photo of your own goes back to your photos. */
    @Test
    public void wrongPieceCountGoesBackToYourPhotos() {
        Puzzle puzzle = start(extras(25, false, "city", 0, 200));
        assertEquals(UserPicturesMenu.class.getName(), shadowOf(puzzle).getNextStartedActivity().getComponent().getClassName());
        assertTrue(puzzle.isFinishing());
    }

    /** A downloaded picture (status 1) opens at every piece count; with rotation the pieces lie turned by quarter turns. */
    @Test
    public void downloadedPictureOpensAtEveryCount() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), DEPOT_URL.replace("/", "-")))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        int[] counts = {24, 54, 96, 150, 216, 294, 384, 486, 600};
        for (int i = 0; i < counts.length; i++) {
            boolean rotation = i % 2 == 1;
            Puzzle puzzle = start(extras(counts[i], rotation, DEPOT_URL, 1, 1));
            assertEquals(counts[i], puzzle.rows * puzzle.cols);
            assertEquals(counts[i], puzzle.scrollPane.getChildCount());
            assertEquals(puzzle.cols * 2 / 3, puzzle.rows);
            int turned = 0;
            for (PuzzlePiece piece : puzzle.pieces) {
                assertEquals(0, piece.getRotation() % 90, 0);
                if (piece.getRotation() != 0) turned++;
            }
            assertEquals(rotation, turned > 0);
            assertNull(shadowOf(puzzle).getNextStartedActivity());
        }
    }

    /** A piece lifted from the strip lands on the board where it is dropped. */
    @Test
    public void liftsAPieceOntoTheBoard() throws Exception {
        Puzzle puzzle = start(24, false);
        PuzzlePiece piece = piece(puzzle, 1, 1);
        dropFromStrip(puzzle, piece, 120, 90);

        assertSame(puzzle.canvas, piece.getParent());
        assertTrue(piece.isOnCanvas);
        assertFalse(puzzle.piecesInScrollPane.contains(piece));
        assertEquals(23, puzzle.scrollPane.getChildCount());
        assertEquals(120, piece.getTranslationX(), 0);
        assertEquals(90, piece.getTranslationY(), 0);
    }

    /** A piece dropped low, over the strip, goes back into the strip. */
    @Test
    public void pieceDroppedLowGoesBackToTheStrip() throws Exception {
        Puzzle puzzle = start(24, false);
        PuzzlePiece piece = piece(puzzle, 2, 3);
        dropFromStrip(puzzle, piece, 100, Puzzle.screenHeight);

        assertBackInStrip(puzzle, piece);
    }

    /** A piece dropped next to its neighbour snaps to it with a click, and the two then move together. */
    @Test
    public void neighboursSnapAndMoveTogether() throws Exception {
        Puzzle puzzle = start(24, false);
        PuzzlePiece a = piece(puzzle, 1, 1), b = piece(puzzle, 1, 2);
        dropFromStrip(puzzle, a, a.x + 20, a.y + 10);
        dropFromStrip(puzzle, b, b.x + 20 + 4, b.y + 10 - 3);

        assertEquals(b.x - a.x, b.getTranslationX() - a.getTranslationX(), 0);
        assertEquals(b.y - a.y, b.getTranslationY() - a.getTranslationY(), 0);
        assertTrue(a.listener.attachedPieces.contains(b) && b.listener.attachedPieces.contains(a));
        assertTrue(played(TouchListener.click));

        float[] c = centre(a);
        swipe(puzzle, c[0], c[1], 30, 20);
        assertEquals(a.x + 50, a.getTranslationX(), 0);
        assertEquals(a.y + 30, a.getTranslationY(), 0);
        assertEquals(b.x - a.x, b.getTranslationX() - a.getTranslationX(), 0);
        assertEquals(b.y - a.y, b.getTranslationY() - a.getTranslationY(), 0);
    }

    /** A group moved to its home position locks there, with the alert sound. */
    @Test
    public void groupLocksAtHome() throws Exception {
        Puzzle puzzle = start(24, false);
        PuzzlePiece a = piece(puzzle, 0, 0), b = piece(puzzle, 0, 1);
        dropFromStrip(puzzle, a, 60, 60);
        dropFromStrip(puzzle, b, b.x + 60, b.y + 60);
        assertTrue(a.movable && b.movable);
        assertFalse(played(TouchListener.alert));

        float[] c = centre(b);
        swipe(puzzle, c[0], c[1], -60, -60);
        assertFalse(a.movable || b.movable);
        assertEquals(b.x, b.getTranslationX(), 0);
        assertEquals(b.y, b.getTranslationY(), 0);
        assertEquals(0, a.getTranslationX(), 0);
        assertTrue(played(TouchListener.alert));
    }

    static void tap(Puzzle puzzle, PuzzlePiece piece) {
        float[] c = centre(piece);
        touch(puzzle, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(puzzle, MotionEvent.ACTION_UP, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** With rotation on, a tap turns a piece on the board a quarter turn, and a group as a whole. */
    @Test
    public void tapTurnsAPieceAndAGroup() throws Exception {
        Puzzle puzzle = start(24, true);
        PuzzlePiece a = piece(puzzle, 1, 2), b = piece(puzzle, 1, 1);
        // away from the button, whichever way the piece lies
        dropFromStrip(puzzle, a, 200, 200);
        float turn = a.getRotation();
        tap(puzzle, a);
        assertEquals((turn + 90) % 360, a.getRotation() % 360, 0);

        while (a.getRotation() % 360 != 0)
            tap(puzzle, a);
        dropFromStrip(puzzle, b, 60, 150);
        while (b.getRotation() % 360 != 0)
            tap(puzzle, b);
        float[] c = centre(b);
        swipe(puzzle, c[0], c[1], a.getTranslationX() - a.x + b.x - b.getTranslationX(), a.getTranslationY() - a.y + b.y - b.getTranslationY());
        assertTrue(a.listener.attachedPieces.contains(b));

        tap(puzzle, a);
        assertEquals(90, a.getRotation(), 0);
        assertEquals(90, b.getRotation(), 0);
        // the left neighbour is now above
        assertEquals(centre(a)[1] - PuzzlePiece.basicLength, centre(b)[1], PuzzlePiece.longOffset);
        assertEquals(centre(a)[0], centre(b)[0], PuzzlePiece.longOffset);
    }

    /** Dragging the empty board pans it, down to its edges and no further. */
    @Test
    public void dragOnTheBoardPans() {
        Puzzle puzzle = start(150, false);
        swipe(puzzle, 200, 200, -100, -80);
        assertEquals(100, puzzle.horizontalScrollView.getScrollX());
        assertEquals(80, puzzle.verticalScrollView.getScrollY());

        swipe(puzzle, 100, 100, 150, 150);
        assertEquals(0, puzzle.horizontalScrollView.getScrollX());
        assertEquals(0, puzzle.verticalScrollView.getScrollY());
    }

    /** Two fingers on the board, centred at (160, 200), their distance going from one span to another. */
    static void pinch(Puzzle puzzle, float from, float to) {
        long down = SystemClock.uptimeMillis();
        float[] spans = {from, from, from + Math.signum(to - from) * 40, (from + to) / 2, to, to};
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int j = 0; j < 2; j++) {
                properties[j] = new MotionEvent.PointerProperties();
                properties[j].id = j;
                coords[j] = new MotionEvent.PointerCoords();
                coords[j].x = 160 + (2 * j - 1) * spans[i] / 2;
                coords[j].y = 200;
            }
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], i == 0 ? 1 : 2, properties, coords,
                    0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
            puzzle.getWindow().getDecorView().dispatchTouchEvent(event);
            idle();
        }
        touch(puzzle, MotionEvent.ACTION_UP, 160 - to / 2, 200);
    }

    /** Pinching zooms the board out down to MIN_SCALE and back in up to 1. */
    @Test
    public void pinchZoomsBetweenMinScaleAndOne() {
        Puzzle puzzle = start(150, false);
        assertTrue(PinchListener.MIN_SCALE < 1);
        pinch(puzzle, 300, 180);
        assertEquals(PinchListener.MIN_SCALE, PinchListener.scale, 0);
        assertEquals(PinchListener.MIN_SCALE, puzzle.canvas.getScaleX(), 0);

        pinch(puzzle, 175, 310);
        assertEquals(1, PinchListener.scale, 0);
        assertEquals(1, puzzle.canvas.getScaleY(), 0);
    }

    /** The floating button dragged across the screen goes to the nearest corner. */
    @Test
    public void floatingButtonMovesToAnotherCorner() {
        Puzzle puzzle = start(24, false);
        MovableFloatingActionButton button = puzzle.floatingButton;
        float[] c = centre(button);
        swipe(puzzle, c[0], c[1], Puzzle.screenWidth - 2 * c[0], 2 * Puzzle.screenHeight);

        assertEquals(MovableFloatingActionButton.BOTTOM_RIGHT, button.position);
        assertEquals(Puzzle.screenWidth - button.size - button.margin, button.getLeft());
        assertEquals(button.screenHeight - button.size - button.margin, button.getTop());
        assertFalse(button.isExpanded);
    }

    static MovableFloatingActionButton openButton(Puzzle puzzle) {
        float[] c = centre(puzzle.floatingButton);
        touch(puzzle, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(puzzle, MotionEvent.ACTION_UP, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(puzzle.floatingButton.isExpanded);
        return puzzle.floatingButton;
    }

    /** Hint shows the whole picture over the hidden pieces until it is tapped again. */
    @Test
    public void hintShowsThePictureUntilTappedAgain() {
        Puzzle puzzle = start(24, false);
        MovableFloatingActionButton button = openButton(puzzle);
        assertSame(puzzle.layout, button.hint.getParent());
        button.hint.performClick();
        idle();
        assertSame(puzzle.layout, button.hintImage.getParent());
        assertEquals(0, puzzle.pieces.get(0).getAlpha(), 0);

        button.hint.performClick();
        idle();
        assertNull(button.hintImage);
        assertEquals(1, puzzle.pieces.get(0).getAlpha(), 0);
    }

    /** Colour steps the background through the ten colour pairs and keeps the choice in pref color. */
    @Test
    public void colourStepsThroughTheTenPairs() {
        Puzzle puzzle = start(24, false);
        MovableFloatingActionButton button = openButton(puzzle);
        button.color.performClick();
        assertEquals(1, prefs().getInt("color", 0));
        int[] colours = ((GradientDrawable) puzzle.canvas.getBackground()).getColors();
        assertEquals(puzzle.getResources().getColor(R.color.start_1), colours[0]);
        assertEquals(puzzle.getResources().getColor(R.color.end_1), colours[1]);
        for (int i = 0; i < 9; i++)
            button.color.performClick();
        assertEquals(0, prefs().getInt("color", -1));
        assertEquals(puzzle.getResources().getColor(R.color.start_0), ((GradientDrawable) puzzle.canvas.getBackground()).getColors()[0]);
    }

    /** Music opens the jukebox over the puzzle. */
    @Test
    public void musicOpensTheJukebox() {
        Puzzle puzzle = start(24, false);
        openButton(puzzle).music.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof JukeBox);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(Host.music, puzzle.floatingButton.musicService);
    }

    /** Home saves the puzzle and goes back to the main menu. */
    @Test
    public void homeSavesAndGoesToTheMainMenu() throws Exception {
        Puzzle puzzle = start(24, false);
        dropFromStrip(puzzle, piece(puzzle, 1, 1), 120, 90);
        openButton(puzzle).exit.performClick();
        idle();

        assertEquals(MainMenu.class.getName(), shadowOf(puzzle).getNextStartedActivity().getComponent().getClassName());
        assertTrue(puzzle.isFinishing());
        assertTrue(new File(puzzle.getFilesDir(), "cityinfo").exists());
    }
}
