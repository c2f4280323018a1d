/*
 * Tests for the random-puzzle flow, from MainMenu's button to a running Puzzle. open stores the
 * coins in the prefs, launches MainMenu and returns the RandomPuzzle dialog. draw ticks one
 * category box, taps start and waits for the PuzzleLauncher dialog. play taps 24 and reads the
 * Intent that the menu started. The menu field links these steps, so open must run before play.
 * Category lists are written as serialized ArrayLists before open, so the draw reads them instead
 * of building new ones.
 */
package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Work posted to the main looper only runs when idle() is called, so each click is followed by
 * idle before its result is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class RandomPuzzleTest {

    private Context context;
    /**
     * Set by open and read later by play and by the isFinishing check; it stays null until open
     * has run.
     */
    private MainMenu menu;

    @Before
    public void setUp() {
        Host.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    /** Job 14: category 1 ticked, a picture drawn and saved, the launcher's 24 takes 2 coins and starts Puzzle. */
    @Test
    public void tickedCategoryStartsPuzzleForTwoCoins() throws Exception {
        // The built-in picture was played already, so a depot picture is drawn (the redraw prefers unplayed ones).
        ArrayList<ImageData> list = list(1);
        // The list is changed and written before open, so the draw sees entry 0 as already played.
        list.get(0).bestResult = 3;
        write("category1", list);
        RandomPuzzle random = open(5);

        PuzzleLauncher launcher = draw(random, R.id.category_1);
        Intent intent = play(launcher);

        // The 5 coins from open minus the 2 that the launch costs leave 3, both in the static
        // field and in the coins pref.
        assertEquals(3, MainMenu.coins);
        assertEquals(3, prefs().getInt("coins", 0));
        assertEquals(Puzzle.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, intent.getIntExtra("status", 0));
        assertEquals(24, intent.getIntExtra("number_of_pieces", 0));
        assertEquals(1, intent.getIntExtra("category", 0));
        // For a random puzzle the URL extra is a file name in the files directory, so decoding it
        // checks that the saved picture is 1200 by 800.
        Bitmap picture = BitmapFactory.decodeFile(new File(context.getFilesDir(), intent.getStringExtra("URL")).getPath());
        assertEquals(1200, picture.getWidth());
        assertEquals(800, picture.getHeight());
        // The menu finishes once Puzzle is started.
        assertTrue(menu.isFinishing());

        // Starting Puzzle from the same Intent shows that the saved file is enough to cut the 24
        // pieces without the activity finishing.
        Puzzle puzzle = Robolectric.buildActivity(Puzzle.class, intent).setup().get();
        idle();
        assertFalse(puzzle.isFinishing());
        assertEquals(24, puzzle.pieces.size());
    }

    /** A built-in picture comes from its drawable. */
    @Test
    public void builtInPictureComesFromDrawable() throws Exception {
        ArrayList<ImageData> list = list(1);
        // Every slot holds entry 0, so whichever entry the draw picks, it is the built-in picture.
        for (int i = 1; i < list.size(); i++) {
            list.set(i, list.get(0));
        }
        write("category1", list);

        File saved = saved(draw(open(5), R.id.category_1));

        // Only width and height are compared between the drawable and the saved file.
        Bitmap drawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.city);
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(drawable.getWidth(), picture.getWidth());
        assertEquals(drawable.getHeight(), picture.getHeight());
    }

    /** A user photo comes from its file; closing the launcher deletes the saved copy and takes no coins. */
    @Test
    public void closingLauncherDeletesPictureAndKeepsCoins() throws Exception {
        // Writes a 30-pixel-wide photo and a one-entry user_pictures list, so a width of 30 shows
        // the picture came from that file.
        userPhoto();
        RandomPuzzle random = open(5);
        PuzzleLauncher launcher = draw(random, R.id.user);
        File saved = saved(launcher);
        assertEquals(30, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        launcher.findViewById(R.id.close).performClick();
        idle();

        assertFalse(saved.exists());
        assertEquals(5, MainMenu.coins);
        // After close, the RandomPuzzle dialog stays open with start enabled and its bottom edge
        // inside the decor view.
        assertTrue(random.isShowing());
        View start = random.findViewById(R.id.start);
        assertTrue(start.isEnabled());
        int[] at = new int[2];
        start.getLocationInWindow(at);
        assertTrue(at[1] + start.getHeight() <= random.getWindow().getDecorView().getHeight());
    }

    /** A stored list that cannot be read is built again, and the draw still offers a picture. */
    @Test
    public void unreadableStoredListIsBuiltAgain() throws Exception {
        // These bytes are not a serialized object, so reading the stored list fails.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "category2"))) {
            out.write("not a list".getBytes());
        }

        saved(draw(open(5), R.id.category_2));

        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(new File(context.getFilesDir(), "category2")))) {
            // The list that was built again is also stored, and it holds 124 entries.
            assertEquals(124, ((ArrayList<?>) in.readObject()).size());
        }
    }

    @Test
    public void fewerThanTwoCoinsShowsNoCoinsDialog() {
        // One coin is fewer than the two a random puzzle takes.
        RandomPuzzle random = open(1);
        random.findViewById(R.id.category_1).performClick();
        random.findViewById(R.id.start).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NoCoinsDialog && dialog.isShowing());
        assertEquals(1, MainMenu.coins);
    }

    @Test
    public void nothingTickedShowsNoCategoriesAlert() {
        // No box is ticked before start.
        RandomPuzzle random = open(5);
        random.findViewById(R.id.start).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(context.getString(R.string.no_categories), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    /** A random puzzle whose picture cannot be opened returns to MainMenu with random_failed: the 2 coins come back. */
    @Test
    public void failedRandomPuzzleGivesCoinsBack() throws Exception {
        // No stored list yet: the first draw builds category 2's list and stores it.
        Intent intent = play(draw(open(5), R.id.category_2));
        // The first draw builds the category 2 list and stores it, and the launch takes 2 of the 5
        // coins.
        assertTrue(new File(context.getFilesDir(), "category2").exists());
        assertEquals(3, MainMenu.coins);
        // The saved picture is unreadable (and Robolectric's legacy decoder is told not to make one up).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Three bytes replace the saved picture, so Puzzle cannot decode it.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), intent.getStringExtra("URL")))) {
            out.write(new byte[] {1, 2, 3});
        }

        Puzzle puzzle = Robolectric.buildActivity(Puzzle.class, intent).setup().get();
        idle();
        // Puzzle reports the failure by starting MainMenu with random_failed set.
        Intent back = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("random_failed", false));

        MainMenu main = Robolectric.buildActivity(MainMenu.class, back).setup().get();
        idle();
        // The returned 2 coins bring 3 back to 5, and the label shows the count followed by a
        // space.
        assertEquals(5, MainMenu.coins);
        assertEquals("5 ", ((TextView) main.findViewById(R.id.coins)).getText().toString());
    }

    /** MainMenu from the launcher with the consent given and the coins set; taps "random puzzle". */
    private RandomPuzzle open(int coins) {
        prefs().edit().putBoolean("version_1", false).putInt("coins", coins).commit();
        menu = Host.launch();
        menu.findViewById(R.id.random_puzzle).performClick();
        idle();
        return (RandomPuzzle) ShadowDialog.getLatestDialog();
    }

    /** Ticks one box, taps start and waits for the launcher. */
    private PuzzleLauncher draw(RandomPuzzle random, int box) throws InterruptedException {
        random.findViewById(box).performClick();
        random.findViewById(R.id.start).performClick();
        // The loop checks up to 200 times, 50 ms apart, for about 10 seconds in all. The sleep
        // lets work outside the main looper finish, and idle runs whatever that work posts back.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof PuzzleLauncher); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        return (PuzzleLauncher) ShadowDialog.getLatestDialog();
    }

    /** Taps 24 pieces and returns the Puzzle intent. */
    private Intent play(PuzzleLauncher launcher) {
        // p24 starts the 24-piece game, and the started Intent is taken from the menu, not from
        // the launcher.
        launcher.findViewById(R.id.p24).performClick();
        idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    /** The one picture the draw saved: the newest file named by a timestamp. */
    private File saved(PuzzleLauncher launcher) {
        assertTrue(launcher.isShowing());
        // Only names made entirely of digits match, so category lists and user_picture_1 are
        // skipped; the test fails unless exactly one file matches.
        File[] files = context.getFilesDir().listFiles((dir, name) -> name.matches("\\d+"));
        assertEquals(1, files.length);
        return files[0];
    }

    private void userPhoto() throws Exception {
        // A 30 by 20 bitmap, saved as JPEG at quality 100.
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "user_picture_1"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ArrayList<ImageData> list = new ArrayList<>();
        list.add(new ImageData(1, "user_picture_1", 1, 200, false, 0));
        write("user_pictures", list);
    }

    private ArrayList<ImageData> list(int category) {
        ArrayList<ImageData> list = new ArrayList<>();
        CategoryMenu.initializeList(list, category, context);
        return list;
    }

    private void write(String name, ArrayList<ImageData> list) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)))) {
            out.writeObject(list);
        }
    }

    private android.content.SharedPreferences prefs() {
        return context.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper and does not move its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
