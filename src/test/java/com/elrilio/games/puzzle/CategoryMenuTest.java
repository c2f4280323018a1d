/*
 * Drives the category list screen end to end under Robolectric, opening CategoryMenu the way
 * MainMenu does: click the tagged button, take the intent it started, then build the activity from
 * that intent. Before tapping a row, tests wait on the main looper until the row's picture has
 * loaded. Each result is read from three places: the dialog shown last, the intent the menu
 * started, and the app's files dir. The files are the serialized list "category" plus the category
 * number, the picture file named after its URL, and that file's "info" companion. setUp resets
 * Glide, binds the services through Host and sets a zero balance, so every test starts from a
 * known state.
 */
package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CategoryMenuTest {

    /**
     * Prefix of the category 1 depot URLs; appending a three-digit number gives the stored URL,
     * for example "003" for the row at position 2 in buysPicturesWithCoins.
     */
    static final String CITIES = "https://www.picture-depot.example/puzzle_photos/cities/1200x800_";

    @Before
    public void setUp() {
        // Drops Glide's singleton between tests, so loads and caches from an earlier test cannot
        // reach this test's rows.
        Glide.tearDown();
        Host.setUp();
        coins(0);
    }

    /**
     * Writes straight into the prefs file the app reads, with commit so the value is on disk
     * before any activity starts; version_1 false keeps ConsentDialog from opening at launch.
     */
    private static void coins(int coins) {
        RuntimeEnvironment.getApplication().getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE)
                .edit().putInt("coins", coins).putBoolean("version_1", false).commit();
    }

    /** MainMenu's button with this tag (openCategoryMenu), then the CategoryMenu it starts. */
    private static CategoryMenu open(String tag) {
        // The tag is the category number as a string, "1" to "8", or "100" for the list of puzzles
        // in progress.
        MainMenu menu = Host.launch();
        menu.getWindow().getDecorView().findViewWithTag(tag).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        CategoryMenu category = Robolectric.buildActivity(CategoryMenu.class, intent).setup().get();
        // Runs the work the new activity posted, such as the adapter's first layout, before the
        // caller looks at rows.
        shadowOf(Looper.getMainLooper()).idle();
        return category;
    }

    /**
     * Polls at most 400 times, 50 ms apart (about 20 seconds), running main-looper tasks between
     * checks so that results from background loads reach the views. When time runs out it returns
     * without failing, and the caller's assertions report the problem.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The row at this position once its picture is shown. */
    private static PictureAdapter.ViewHolder row(CategoryMenu menu, int position) throws InterruptedException {
        RecyclerView list = menu.findViewById(R.id.pictures);
        // A holder exists for a position only once it is laid out, and isLoaded says its picture
        // is shown. The holder is looked up again each round because recycling can give the
        // position another holder.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null
                && ((PictureAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position)).isLoaded);
        return (PictureAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static void tap(CategoryMenu menu, int position) throws InterruptedException {
        // Depending on the row, the tap opens PictureBuyer, opens PuzzleLauncher, or in the
        // in-progress list starts Puzzle directly.
        row(menu, position).picture.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        // Idles first so that a dialog posted by the last click exists before asking for the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ImageData> stored(String name) throws Exception {
        // List files hold a Java-serialized ArrayList of ImageData, so reading them back lets a
        // test check each entry's status.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)))) {
            return (ArrayList<ImageData>) in.readObject();
        }
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static File picture(String url) {
        // Every "/" of the URL becomes "-", which gives a flat file name directly inside filesDir.
        return file(url.replace("/", "-"));
    }

    /** Taps the coin of the row, then Buy in PictureBuyer. */
    private static void buy(CategoryMenu menu, int position) throws InterruptedException {
        tap(menu, position);
        dialog().findViewById(R.id.confirm).performClick();
    }

    /** Plays the row with 24 pieces: Puzzle starts from the launcher's intent, and is left (saved). */
    private static void play(CategoryMenu menu, int position) throws InterruptedException {
        tap(menu, position);
        dialog().findViewById(R.id.p24).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Runs Puzzle through pause, stop and destroy so its leave-and-save path runs. This adds
        // the picture to the in-progress list and writes its info file.
        Robolectric.buildActivity(Puzzle.class, intent).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensEachCategory() throws Exception {
        int[] titles = {R.string.category_1, R.string.category_2, R.string.category_3, R.string.category_4,
                R.string.category_5, R.string.category_6, R.string.category_7, R.string.category_8};
        int[] builtIn = {R.drawable.city, R.drawable.landscape, R.drawable.monument, R.drawable.nature,
                R.drawable.animal, R.drawable.fantasy, R.drawable.people, R.drawable.colors};
        // Tags 1 to 8 index both arrays at category minus one. Row 0 must show the category's
        // built-in drawable. Row 1 comes from the depot with status 3 and a visible coin, which is
        // the unbought state.
        for (int category = 1; category <= 8; category++) {
            CategoryMenu menu = open(String.valueOf(category));

            assertEquals(menu.getString(titles[category - 1]), ((TextView) menu.findViewById(R.id.title)).getText().toString());
            assertEquals(builtIn[category - 1], shadowOf(row(menu, 0).picture.getDrawable()).getCreatedFromResId());
            PictureAdapter.ViewHolder fromDepot = row(menu, 1);
            assertTrue("thumbnail of category " + category, fromDepot.isLoaded);
            assertEquals(3, fromDepot.status);
            assertEquals(View.VISIBLE, fromDepot.itemView.findViewById(R.id.money).getVisibility());
        }
    }

    /** Two pictures bought in one visit: each is saved, moved ahead, its coin hidden, one coin each. */
    @Test
    public void buysPicturesWithCoins() throws Exception {
        // Two coins pay for the two purchases below; after them the balance must reach exactly 0.
        coins(2);
        CategoryMenu menu = open("1");
        // The coin view is kept so that the wait below can watch it hide once the purchase
        // completes.
        View coin = row(menu, 2).itemView.findViewById(R.id.money);

        // Position 2 holds CITIES + "003", the file and URL checked below.
        buy(menu, 2);
        waitFor(() -> coin.getVisibility() != View.VISIBLE);

        assertEquals(View.INVISIBLE, coin.getVisibility());
        assertEquals(1, MainMenu.coins);
        assertEquals("1 ", ((TextView) menu.findViewById(R.id.coins)).getText().toString());
        // The first two bytes FF D8 are the JPEG start-of-image marker, which shows the saved file
        // holds image data.
        byte[] jpeg = java.nio.file.Files.readAllBytes(picture(CITIES + "003").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The bought entry now sits at index 1, right after the built-in picture, with status 1.
        ArrayList<ImageData> list = stored("category1");
        assertEquals(CITIES + "003", list.get(1).URL);
        assertEquals(1, list.get(1).status);

        buy(menu, 1);
        // The wait ends when the second coin is spent; the file for "002" must then exist.
        waitFor(() -> MainMenu.coins == 0);

        assertTrue(picture(CITIES + "002").exists());
        list = stored("category1");
        // Collecting ids shows that moving bought entries forward neither duplicated nor dropped
        // any: 109 entries and 109 distinct ids. Index 3 still has status 3.
        HashSet<Integer> ids = new HashSet<>();
        for (ImageData entry : list)
            ids.add(entry.id);
        assertEquals(109, list.size());
        assertEquals(109, ids.size());
        assertEquals(1, list.get(1).status);
        assertEquals(1, list.get(2).status);
        assertEquals(3, list.get(3).status);
    }

    @Test
    public void buyingWithoutCoinShowsNoCoinsDialog() throws Exception {
        // setUp left zero coins, so Buy opens NoCoinsDialog, nothing is downloaded, and row 1
        // keeps status 3.
        CategoryMenu menu = open("1");
        buy(menu, 1);

        Dialog dialog = dialog();
        assertTrue(dialog instanceof NoCoinsDialog && dialog.isShowing());
        assertFalse(picture(CITIES + "002").exists());
        assertEquals(3, stored("category1").get(1).status);
    }

    /** The depot answers an error for the picture being bought: download_failed, no coin taken, nothing saved. */
    @Test
    public void depotErrorShowsDownloadFailed() throws Exception {
        coins(1);
        CategoryMenu menu = open("1");
        tap(menu, 1);
        // The URL is changed after PictureBuyer opens and before Buy, so the download asks the
        // depot for an address that does not exist.
        menu.selectedPicture.URL = CITIES + "missing";
        dialog().findViewById(R.id.confirm).performClick();
        // The wait ends when an AlertDialog becomes the latest dialog; the coin must stay and no
        // file may be written.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        Dialog alert = dialog();
        assertTrue(alert instanceof AlertDialog && alert.isShowing());
        assertEquals(menu.getString(R.string.download_failed), ((TextView) alert.findViewById(R.id.message)).getText().toString());
        assertEquals(1, MainMenu.coins);
        assertFalse(picture(CITIES + "missing").exists());
        assertEquals(3, stored("category1").get(1).status);
    }

    /** Pictures paid for whose files "free storage" deleted (status 2): downloaded again without a coin, then the launcher. */
    @Test
    public void redownloadsPaidPictures() throws Exception {
        ArrayList<ImageData> list = new ArrayList<>();
        // initializeList builds the default list for category 1. Entries 1 and 2 are set to status
        // 2 and written, so CategoryMenu reads this list instead of building its own.
        CategoryMenu.initializeList(list, 1, RuntimeEnvironment.getApplication());
        list.get(1).status = 2;
        list.get(2).status = 2;
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new FileOutputStream(file("category1")))) {
            out.writeObject(list);
        }
        CategoryMenu menu = open("1");

        for (int position = 1; position <= 2; position++) {
            tap(menu, position);
            // A status 2 row downloads again without a coin and then shows PuzzleLauncher. The
            // wait needs that launcher to be showing.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof PuzzleLauncher && ShadowDialog.getLatestDialog().isShowing());

            Dialog launcher = dialog();
            assertTrue("launcher for row " + position, launcher instanceof PuzzleLauncher && launcher.isShowing());
            // position + 1 gives the file suffix: row 1 is "002" and row 2 is "003". Each row's
            // status returns to 1.
            assertTrue(picture(CITIES + "00" + (position + 1)).exists());
            assertEquals(1, stored("category1").get(position).status);
            // Closing the launcher makes sure the next round waits for a new one rather than this
            // one.
            launcher.findViewById(R.id.close).performClick();
        }
        assertEquals(0, MainMenu.coins);
    }

    /** Each piece button of the launcher, with rotation and horizontal chosen, starts Puzzle with CategoryMenu's extras. */
    @Test
    public void launchesPuzzle() throws Exception {
        // Buttons and piece counts pair by index; a fresh menu is opened for each, because
        // starting Puzzle finishes the menu.
        int[] buttons = {R.id.p24, R.id.p54, R.id.p96, R.id.p150, R.id.p216, R.id.p294, R.id.p384, R.id.p486, R.id.p600};
        int[] pieces = {24, 54, 96, 150, 216, 294, 384, 486, 600};
        for (int i = 0; i < buttons.length; i++) {
            CategoryMenu menu = open("1");
            // Row 0 is the built-in city picture, owned from the start, so tapping it opens the
            // launcher directly.
            tap(menu, 0);
            Dialog launcher = dialog();
            // "yes" turns rotation on and "horizontal" gives vertical false. The built-in entry's
            // extras are URL "city", status 0 and id 0.
            launcher.findViewById(R.id.yes).performClick();
            launcher.findViewById(R.id.horizontal).performClick();
            launcher.findViewById(buttons[i]).performClick();

            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(Puzzle.class.getName(), intent.getComponent().getClassName());
            Bundle extras = intent.getExtras();
            assertEquals(pieces[i], extras.getInt("number_of_pieces"));
            assertTrue(extras.getBoolean("rotation"));
            assertTrue(extras.getBoolean("rotated"));
            assertFalse(extras.getBoolean("vertical"));
            assertEquals("city", extras.getString("URL"));
            assertEquals(0, extras.getInt("status"));
            assertEquals(0, extras.getInt("id"));
            assertEquals(1, extras.getInt("category"));
            // The default true makes the check fail if the extra is missing, not just if it is
            // true.
            assertFalse(extras.getBoolean("in_progress", true));
            assertEquals("Pittsburgh, Pennsylvania", extras.getString("description"));
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void resumesPictureInProgress() throws Exception {
        // Playing row 0 of category 1 and leaving Puzzle puts it into the in-progress list, opened
        // by tag "100".
        play(open("1"), 0);
        CategoryMenu menu = open("100");
        assertEquals(menu.getString(R.string.in_progress), ((TextView) menu.findViewById(R.id.title)).getText().toString());
        assertEquals(1, menu.adapter.getItemCount());

        // In this list a tap starts Puzzle directly, with in_progress true and the picture's own
        // category 1.
        tap(menu, 0);

        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Puzzle.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("in_progress", false));
        assertEquals("city", intent.getStringExtra("URL"));
        assertEquals(1, intent.getIntExtra("category", 0));
    }

    /** Deleting a bought picture in progress removes the entry and its info file; the picture is playable again. */
    @Test
    public void deletesPictureInProgress() throws Exception {
        // One coin buys row 1 ("002"); then playing and leaving it gives status 4 and writes the
        // info file, named as the picture file plus "info".
        coins(1);
        CategoryMenu category = open("1");
        buy(category, 1);
        waitFor(() -> MainMenu.coins == 0);
        play(category, 1);
        File info = file((CITIES + "002").replace("/", "-") + "info");
        assertTrue(info.exists());
        assertEquals(4, stored("category1").get(1).status);

        CategoryMenu menu = open("100");
        // The delete button must empty the "puzzle_in_progress" list and remove the info file. The
        // category entry returns to status 1, still owned.
        row(menu, 0).itemView.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, stored("puzzle_in_progress").size());
        assertEquals(0, menu.adapter.getItemCount());
        assertFalse(info.exists());
        assertEquals(1, stored("category1").get(1).status);
    }

    /** A list file that cannot be read is rebuilt: the default list is shown and stored. */
    @Test
    public void rebuildsUnreadableList() throws Exception {
        // Bytes that are not a serialized object make the read fail. The menu then builds the
        // default list of 109 entries, shows it with the built-in "city" first, and writes it
        // back.
        try (FileOutputStream out = new FileOutputStream(file("category1"))) {
            out.write("not a list".getBytes());
        }
        CategoryMenu menu = open("1");

        assertEquals(109, menu.adapter.getItemCount());
        assertEquals(0, row(menu, 0).status);
        ArrayList<ImageData> list = stored("category1");
        assertEquals(109, list.size());
        assertEquals("city", list.get(0).URL);
    }

    @Test
    public void closeReturnsToMainMenu() throws Exception {
        // Back starts MainMenu and finishes this screen.
        CategoryMenu menu = open("1");
        menu.findViewById(R.id.back).performClick();

        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), intent.getComponent().getClassName());
        assertTrue(menu.isFinishing());

        // Code 0 is the root menu: the screen hands over to MainMenu at once.
        intent = new Intent(RuntimeEnvironment.getApplication(), CategoryMenu.class).putExtra("category", 0);
        CategoryMenu root = Robolectric.buildActivity(CategoryMenu.class, intent).setup().get();
        assertEquals(MainMenu.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());
    }

    /**
     * Rows handed on while scrolling show only their new picture: none can be tapped before its picture is
     * there, and a load still running when its row scrolls back to the built-in picture does not land there.
     */
    @Test
    public void scrolledRowsShowOnlyTheirNewPicture() throws Exception {
        CategoryMenu menu = open("1");
        RecyclerView list = menu.findViewById(R.id.pictures);
        // Loads every visible row first, so all of them have finished one load before scrolling.
        for (int position = 0; position < list.getChildCount(); position++)
            row(menu, position);
        int height = list.getHeight();

        // Scrolling three list heights rebinds the rows to positions whose pictures are still
        // loading. Tapping each one must not open PictureBuyer.
        list.scrollBy(0, 3 * height);
        for (int i = 0; i < list.getChildCount(); i++)
            list.getChildAt(i).findViewById(R.id.picture).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof PictureBuyer);

        // Scrolling four heights up goes past the top and back to position 0. The loop then idles
        // 40 times for 50 ms (about 2 seconds) so that late loads can finish.
        list.scrollBy(0, -4 * height);
        PictureAdapter.ViewHolder first = (PictureAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(R.drawable.city, shadowOf(first.picture.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, first.itemView.findViewById(R.id.money).getVisibility());
    }
}
