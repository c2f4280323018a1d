/*
 * Robolectric tests of the first-run tutorial on the Puzzle screen, driven by touch events sent to
 * the activity. Each test starts from Host.setUp with the static ScrollPaneTouchListener.tutorial
 * flag cleared. The "tutorial" preference decides whether the overlay appears: absent means it is
 * shown, false means it is skipped. The tests check the four tapped steps, a teardown before the
 * tutorial starts, and that a finished tutorial stays gone, by reading the overlay's text, the
 * floating button's visibility and the stored preference.
 */
package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        Host.setUp();
        // The flag is a static field, so without this reset a value left by an earlier test in the
        // same JVM would carry into this one.
        ScrollPaneTouchListener.tutorial = false;
        // These are the preferences the tutorial writes. The tests rely on each test starting
        // without the "tutorial" key, so the overlay shows unless a test stores false itself.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
    }

    /** The puzzle of the built-in City picture, 24 pieces, as CategoryMenu.startPuzzle starts it. */
    private static Puzzle startPuzzle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Puzzle.class)
                .putExtra("vertical", false).putExtra("rotated", false).putExtra("rotation", false)
                .putExtra("number_of_pieces", 24).putExtra("URL", "city").putExtra("status", 0)
                .putExtra("id", 0).putExtra("in_progress", false).putExtra("category", 1)
                .putExtra("description", "Pittsburgh, Pennsylvania");
        Puzzle puzzle = Robolectric.buildActivity(Puzzle.class, intent).setup().get();
        // Robolectric's paused main looper runs nothing on its own. Advancing its clock two
        // seconds runs the posts delayed within that span, so the overlay is in place before the
        // test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return puzzle;
    }

    private static void tap(Puzzle puzzle) {
        // Steps one and two advance on a tap at any point, so a fixed spot will do.
        tap(puzzle, 100, 100);
    }

    private static void tap(Puzzle puzzle, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap with no movement. Sending them to
        // the activity routes them through its window as real touches would be.
        puzzle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        puzzle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the tap posted, so the next step's text is set before the assertion reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first puzzle walks through four steps, one tap each, then shows the floating button for good.
     * The third tap lands on the fanned-out MUSIC button, which counts as any other tap.
     */
    @Test
    public void firstPuzzleWalksThroughTheSteps() {
        Puzzle puzzle = startPuzzle();
        // The overlay is expected to be the topmost, last-added child of the layout.
        Tutorial tutorial = (Tutorial) puzzle.layout.getChildAt(puzzle.layout.getChildCount() - 1);
        // The floating button stays hidden while the tutorial runs; the test checks it is visible
        // again at the end.
        assertEquals(View.GONE, puzzle.floatingButton.getVisibility());

        assertEquals(puzzle.getString(R.string.drag_pieces), tutorial.text.getText().toString());
        tap(puzzle);
        assertEquals(puzzle.getString(R.string.pinch_and_zoom), tutorial.text.getText().toString());
        tap(puzzle);
        assertEquals(puzzle.getString(R.string.see_image), tutorial.text.getText().toString());
        TextView text = tutorial.text;
        // One second of looper time lets the MUSIC button fan out, so the rectangle read below is
        // where the button ends up rather than where it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rect music = new Rect();
        // getGlobalVisibleRect returns false for a view that is not on screen, which would send
        // the tap below to a meaningless point.
        assertTrue(tutorial.music.getGlobalVisibleRect(music));
        tap(puzzle, music.exactCenterX(), music.exactCenterY());
        assertEquals(puzzle.getString(R.string.enjoy), text.getText().toString());

        // Three more seconds let the last step leave. Afterwards the overlay is detached, the
        // button is shown, the flag is cleared and the preference is written false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(puzzle.layout.indexOfChild(tutorial) < 0);
        assertEquals(View.VISIBLE, puzzle.floatingButton.getVisibility());
        assertFalse(ScrollPaneTouchListener.tutorial);
        // The default of true means this passes only if the tutorial actually stored false.
        assertFalse(preferences.getBoolean("tutorial", true));
    }

    /** A player who leaves within the tutorial's first second (animations off, so the puzzle is up at once) sees no crash. */
    @Test
    public void leavingBeforeTheTutorialStarts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Puzzle.class)
                .putExtra("number_of_pieces", 24).putExtra("URL", "city").putExtra("category", 1);
        // With a duration scale of zero every ValueAnimator ends at once. The scale is global to
        // the process, hence the reset in finally, so later tests get normal timing.
        ValueAnimator.setDurationScale(0f);
        try {
            ActivityController<Puzzle> controller = Robolectric.buildActivity(Puzzle.class, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();

            // The activity is torn down right after it starts, before the tutorial's delayed start
            // runs. Idling two seconds afterwards lets those pending posts run against the
            // destroyed activity, which is where a crash would surface.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            assertTrue(controller.get().isDestroyed());
            // The tutorial never finished, so the preference is still unset and reads the default
            // true.
            assertTrue(preferences.getBoolean("tutorial", true));
        } finally {
            ValueAnimator.setDurationScale(1f);
        }
    }

    /** Once seen, the tutorial does not come back: no overlay, the floating button at once. */
    @Test
    public void notShownAgainOnceSeen() {
        // commit writes synchronously, so the value is stored before the Puzzle activity reads it.
        preferences.edit().putBoolean("tutorial", false).commit();
        Puzzle puzzle = startPuzzle();

        // Checks every child rather than only the last, since with no overlay the last child is
        // some other view.
        for (int i = 0; i < puzzle.layout.getChildCount(); i++)
            assertFalse(puzzle.layout.getChildAt(i) instanceof Tutorial);
        assertEquals(View.VISIBLE, puzzle.floatingButton.getVisibility());
        assertFalse(ScrollPaneTouchListener.tutorial);
    }
}
