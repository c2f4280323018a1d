package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Save, resume and finish of a puzzle. Pieces are lifted out of the strip with touches and dropped through
 * DragLayout (the drag events are the host's part); LEGACY graphics, because only there does startDrag succeed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h640dp")
public class PuzzleSaveFinishTest {

    static final String CHICAGO = "https://www.picture-depot.example/puzzle_photos/cities/1200x800_002";
    Context app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE).edit().putBoolean("tutorial", false).commit();
        ScrollPaneTouchListener.tutorial = false;
        PinchListener.scale = 1f;
        // The City list as CategoryMenu writes it, with Chicago bought and downloaded (status 1).
        ArrayList<ImageData> list = new ArrayList<>();
        CategoryMenu.initializeList(list, 1, app);
        list.get(1).status = 1;
        write("category1", list);
        picture(CHICAGO.replace("/", "-"));
    }

    private void picture(String name) throws Exception {
        ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "jpg", new File(app.getFilesDir(), name));
    }

    private void write(String name, Object object) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getFilesDir(), name)))) {
            out.writeObject(object);
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ImageData> read(String name) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), name)))) {
            return (ArrayList<ImageData>) in.readObject();
        }
    }

    /** The extras CategoryMenu.startPuzzle (new game) or its in-progress click (resume) puts in the Intent. */
    private Intent intent(String url, int status, int id, boolean inProgress, boolean rotation) {
        Intent intent = new Intent(app, Puzzle.class).putExtra("URL", url).putExtra("status", status).putExtra("id", id)
                .putExtra("in_progress", inProgress).putExtra("category", 1).putExtra("description", "Chicago");
        if (!inProgress)
            intent.putExtra("vertical", false).putExtra("rotated", false).putExtra("rotation", rotation).putExtra("number_of_pieces", 24);
        return intent;
    }

    private static ActivityController<Puzzle> start(Intent intent) throws Exception {
        ActivityController<Puzzle> controller = Robolectric.buildActivity(Puzzle.class, intent).setup();
        idle(1);
        Thread attacher = controller.get().pieceAttacherThread;
        if (attacher != null)
            attacher.join();
        return controller;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static MotionEvent event(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Lifts a piece out of the strip with a touch, then hands DragLayout the drop at board translation (x, y). */
    private static void drop(Puzzle puzzle, PuzzlePiece piece, float x, float y) {
        int[] at = new int[2];
        piece.getLocationOnScreen(at);
        piece.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1));
        piece.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at[0] + 1, at[1] - 2 * piece.height));
        DragLayout layout = puzzle.layout;
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            layout.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(x + layout.horizontalDelta).setY(y + layout.verticalDelta).setResult(true).build());
        idle(1);
    }

    /** Touches a piece on the board and moves it by (dx, dy) before lifting the finger; (0, 0) is a tap. */
    private static void touch(PuzzlePiece piece, float dx, float dy) {
        int[] at = new int[2];
        piece.getLocationOnScreen(at);
        piece.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0], at[1]));
        if (dx != 0 || dy != 0)
            piece.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy));
        piece.dispatchTouchEvent(event(MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy));
        idle(1);
    }

    /** Puts a strip piece on the board, turns it upright with taps and moves it home. */
    private static void placeHome(Puzzle puzzle, PuzzlePiece piece) {
        drop(puzzle, piece, 150, 100);
        while ((int) piece.getRotation() % 360 != 0)
            touch(piece, 0, 0);
        touch(piece, piece.x - piece.getTranslationX(), piece.y - piece.getTranslationY());
    }

    /** Strip order and rotations, then each board piece: rotation, position, locked or not, its group, its outline. */
    private static String state(Puzzle puzzle) {
        StringBuilder state = new StringBuilder("strip");
        for (PuzzlePiece piece : puzzle.piecesInScrollPane)
            state.append(' ').append(piece.index).append('@').append((int) piece.getRotation());
        for (PuzzlePiece piece : puzzle.pieces)
            if (piece.isOnCanvas) {
                TreeSet<Integer> group = new TreeSet<>();
                for (PuzzlePiece other : piece.listener.attachedPieces)
                    group.add(other.index);
                String outline = piece.path == piece.fourSidesPath ? "four sides" : piece.path == piece.twoSidesPath ? "two sides"
                        : piece.path == piece.threeSidesNoLeftPath ? "no left side" : "no bottom side";
                state.append(String.format(" | %d@%d (%.0f,%.0f) %s %s %s", piece.index, (int) piece.getRotation(),
                        piece.getTranslationX(), piece.getTranslationY(), piece.movable ? "loose" : "locked", group, outline));
            }
        return state.toString();
    }

    /** Two pieces locked together at home and a turned piece left loose: what the resume tests bring back. */
    private static void play(Puzzle puzzle) {
        placeHome(puzzle, puzzle.pieces.get(0));
        placeHome(puzzle, puzzle.pieces.get(1));
        drop(puzzle, puzzle.piecesInScrollPane.get(0), 250, 100);
    }

    /** Every piece dropped at home, row by row: the last one completes the picture. */
    private static void solve(Puzzle puzzle) {
        for (PuzzlePiece piece : new ArrayList<>(puzzle.pieces))
            drop(puzzle, piece, piece.x, piece.y);
        idle(10);
    }

    /** A new game enters the in-progress list; home writes the info file; the in-progress click puts it all back. */
    @Test
    public void homeSavesAndResumeRestoresEveryPiece() throws Exception {
        ActivityController<Puzzle> controller = start(intent(CHICAGO, 1, 1, false, true));
        Puzzle puzzle = controller.get();
        ImageData entry = read("puzzle_in_progress").get(0);
        assertEquals(CHICAGO, entry.URL);
        assertEquals(4, entry.status);
        assertEquals(4, read("category1").get(1).status);

        play(puzzle);
        String before = state(puzzle);
        MovableFloatingActionButton button = puzzle.floatingButton;
        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 20));
        button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 20, 20));
        button.exit.performClick();
        assertEquals(MainMenu.class.getName(), shadowOf(puzzle).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        assertTrue(new File(app.getFilesDir(), CHICAGO.replace("/", "-") + "info").exists());

        Puzzle resumed = start(intent(entry.URL, entry.status, entry.id, true, false)).get();
        assertEquals(before, state(resumed));
    }

    /** A recreated puzzle (configuration change) comes back from its instance state. */
    @Test
    public void recreatedPuzzleRestoresFromInstanceState() throws Exception {
        ActivityController<Puzzle> controller = start(intent(CHICAGO, 1, 1, false, true));
        play(controller.get());
        String before = state(controller.get());

        controller.recreate();
        idle(1);
        controller.get().pieceAttacherThread.join();
        assertEquals(before, state(controller.get()));
    }

    /** An info file that cannot be read sends the player back to the in-progress list. */
    @Test
    public void unreadableInfoFileGoesBackToTheList() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), CHICAGO.replace("/", "-") + "info"))) {
            out.write("not a puzzle".getBytes());
        }
        Puzzle puzzle = start(intent(CHICAGO, 4, 1, true, false)).get();

        assertTrue(puzzle.isFinishing());
        Intent next = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(CategoryMenu.class.getName(), next.getComponent().getClassName());
        assertEquals(100, next.getIntExtra("category", 0));
    }

    /** The last piece shows the picture with its stars and description; home records the result and opens MainMenu. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void finishShowsPictureAndRecordsBestResult() throws Exception {
        ActivityController<Puzzle> controller = start(intent(CHICAGO, 1, 1, false, false));
        Puzzle puzzle = controller.get();
        File info = new File(app.getFilesDir(), CHICAGO.replace("/", "-") + "info");
        controller.saveInstanceState(new Bundle());
        assertTrue(info.exists());

        solve(puzzle);
        assertTrue(Puzzle.completed);
        View home = puzzle.findViewById(R.id.home);
        assertEquals(View.VISIBLE, home.getVisibility());
        ImageView stars = (ImageView) puzzle.layout.getChildAt(1);
        assertEquals(R.drawable.one_star, shadowOf(stars.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, stars.getVisibility());
        TextView description = (TextView) puzzle.layout.getChildAt(0);
        assertEquals("Chicago", description.getText().toString());
        assertEquals(View.VISIBLE, description.getVisibility());
        View back = puzzle.findViewById(R.id.back);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertTrue(description.getBottom() <= back.getTop());
        home.performClick();
        Intent next = shadowOf(puzzle).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("back", false));
        controller.pause().stop().destroy();

        assertTrue(read("puzzle_in_progress").isEmpty());
        assertFalse(info.exists());
        ImageData chicago = read("category1").get(1);
        assertEquals(1, chicago.status);
        assertEquals(1, chicago.bestResult);
        // The list shows the best result as a star once Glide has loaded the picture.
        CategoryMenu list = Robolectric.buildActivity(CategoryMenu.class, new Intent(app, CategoryMenu.class).putExtra("category", 1)).setup().get();
        RecyclerView pictures = list.findViewById(R.id.pictures);
        ImageView score = null;
        for (int i = 0; i < 200 && (score == null || score.getVisibility() != View.VISIBLE); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            RecyclerView.ViewHolder row = pictures.findViewHolderForAdapterPosition(1);
            score = row == null ? null : row.itemView.findViewById(R.id.score);
        }
        assertEquals(R.drawable.star24, shadowOf(score.getDrawable()).getCreatedFromResId());

        Robolectric.buildActivity(MainMenu.class, next).setup();
        idle(1);
        assertTrue(app.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE).getBoolean("reviewed", false));
    }

    /** Finishing a random puzzle deletes the picture file saved for it. */
    @Test
    public void randomPuzzleFinishDeletesItsPicture() throws Exception {
        picture("1700000000000");
        ActivityController<Puzzle> controller = start(intent("1700000000000", 5, 0, false, false));
        solve(controller.get());
        controller.get().findViewById(R.id.home).performClick();
        controller.pause().stop().destroy();

        assertFalse(new File(app.getFilesDir(), "1700000000000").exists());
        assertTrue(read("puzzle_in_progress").isEmpty());
    }
}
