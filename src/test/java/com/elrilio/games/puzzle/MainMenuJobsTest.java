/*
 * Tests the main menu's dialogs and music as a user reaches them: consent on first launch,
 * restoring unconsumed purchases, the options dialog, info sections, the jukebox and
 * MusicService's play order. State is shared through the "elrilio.games.puzzle" prefs and through
 * Host.music, the bound MusicService. Tests read its player and disabled-track fields directly,
 * and playing() checks that the player is really playing before returning its raw resource. setUp
 * turns consent off, sound on, resets the billing fields and binds the services. A test that needs
 * other prefs writes them and then launches, calling Host.setUp again when the service must read
 * them.
 */
package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-5 of the main menu: consent, options, info, jukebox and the background music, as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {

    /**
     * Depot URL prefix for category 1 list entries. The matching file name replaces every "/" with
     * "-".
     */
    private static final String DEPOT = "https://www.picture-depot.example/puzzle_photos/cities/1200x800_";

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The app's own prefs file, read here to check what the dialogs saved.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("version_1", false).commit();
        MainMenu.soundEnabled = true;
        BillingClient.testUnavailable = false;
        BillingClient.testOwned.clear();
        Host.setUp();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog open(MainMenu menu, int icon) {
        menu.findViewById(icon).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The art a drawable shows: drawables of one resource share their constant state. */
    private static Object art(Drawable drawable) {
        // Two drawables loaded from one resource are distinct objects, but they share one constant
        // state, which is what gets compared.
        return drawable.getConstantState();
    }

    private static Object art(Context context, int drawable) {
        return art(context.getResources().getDrawable(drawable));
    }

    private static int playing() {
        // Fails unless the service's current player is really playing, then returns the raw
        // resource it was given.
        assertTrue(shadowOf(Host.music.player).isReallyPlaying());
        return shadowOf(Host.music.player).getSourceResId();
    }

    @Test
    public void consentAcceptedOnFirstLaunchIsNotAskedAgain() {
        // The 7 coins are not kept: the first launch shows "0 ", and after Accept the stored
        // balance is 0. Accept also clears version_1.
        prefs.edit().putBoolean("version_1", true).putInt("coins", 7).commit();
        MainMenu menu = Host.launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof ConsentDialog && consent.isShowing());
        assertEquals("0 ", ((TextView) menu.findViewById(R.id.coins)).getText().toString());

        click(consent, R.id.accept);

        assertFalse(consent.isShowing());
        assertFalse(menu.isFinishing());
        assertFalse(prefs.getBoolean("version_1", true));
        assertEquals(0, prefs.getInt("coins", -1));
        Host.launch();
        // A second launch opens no new consent dialog, so the latest dialog is still the first
        // one.
        assertSame(consent, ShadowDialog.getLatestDialog());
    }

    @Test
    public void consentRefusedFinishesTheMenu() {
        prefs.edit().putBoolean("version_1", true).commit();
        MainMenu menu = Host.launch();

        click(ShadowDialog.getLatestDialog(), R.id.refuse);

        assertTrue(menu.isFinishing());
        // Refuse finishes the menu and leaves version_1 true, so consent is asked again at the
        // next launch.
        assertTrue(prefs.getBoolean("version_1", false));
    }

    @Test
    public void startRestoresPaidButUnconsumedPurchases() {
        prefs.edit().putInt("coins", 3).commit();
        BillingClient.testOwned.add(new Purchase("50coins"));

        MainMenu menu = Host.launch();

        // 3 stored coins + 50 from the restored "50coins" purchase = 53.
        assertEquals("53 ", ((TextView) menu.findViewById(R.id.coins)).getText().toString());
        assertEquals(53, prefs.getInt("coins", 0));
        assertTrue(BillingClient.testOwned.isEmpty());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.restored), ((TextView) alert.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void optionsStylesRestyleTheOpenScreen() {
        MainMenu menu = Host.launch();
        Dialog options = open(menu, R.id.options);
        int[] radios = {R.id.background_1, R.id.background_2, R.id.background_3, R.id.background_4, R.id.background_5};
        int[] backgrounds = {R.drawable.background1, R.drawable.background2, R.drawable.background3, R.drawable.background4, R.drawable.background5};
        int[] dialogs = {R.drawable.dialog_background_1, R.drawable.dialog_background_2, R.drawable.dialog_background_3, R.drawable.dialog_background_4, R.drawable.dialog_background_5};
        int[] buttons = {R.drawable.button_background_1, R.drawable.button_background_2, R.drawable.button_background_3, R.drawable.button_background_4, R.drawable.button_background_5};
        int[] fonts = {R.font.mandalika, R.font.toon_town, R.font.eurofighter, R.font.edosz, R.font.due};
        int[] sizes = {R.dimen.font_1, R.dimen.font_2, R.dimen.font_3, R.dimen.font_4, R.dimen.font_5};
        TextView category = menu.findViewById(R.id.category_5);

        // Styles are chosen out of order so that each click changes from a different style; style
        // N uses index N - 1 in every array.
        for (int style : new int[]{3, 5, 1, 2, 4}) {
            int i = style - 1;
            click(options, radios[i]);

            // Each style must restyle the screen background, the open options dialog's layout and
            // clear button, and the category text font and size.
            assertEquals(style, prefs.getInt("background", 0));
            assertEquals(art(menu, backgrounds[i]), art(menu.findViewById(R.id.background).getBackground()));
            assertEquals(art(menu, dialogs[i]), art(options.findViewById(R.id.layout).getBackground()));
            assertEquals(art(menu, buttons[i]), art(options.findViewById(R.id.clear).getBackground()));
            assertSame(ResourcesCompat.getFont(menu, fonts[i]), category.getTypeface());
            assertEquals((int) menu.getResources().getDimension(sizes[i]), (int) category.getTextSize());
        }
        // Style 4 was chosen last. A new launch and its info dialog must show style 4's font,
        // background, dialog and FAQ button art.
        MainMenu next = Host.launch();
        assertSame(ResourcesCompat.getFont(next, R.font.edosz), ((TextView) next.findViewById(R.id.category_1)).getTypeface());
        assertEquals(art(next, R.drawable.background4), art(next.findViewById(R.id.background).getBackground()));
        Dialog info = open(next, R.id.info);
        assertEquals(art(menu, R.drawable.dialog_background_4), art(info.findViewById(R.id.layout).getBackground()));
        assertEquals(art(menu, R.drawable.faq_background_4), art(info.findViewById(R.id.faq_button).getBackground()));
    }

    @Test
    public void optionsMusicAndSoundSwitches() {
        MainMenu menu = Host.launch();
        Dialog options = open(menu, R.id.options);

        // Music off releases the player, leaving it null. Sound off clears the static soundEnabled
        // flag. The jukebox icon changes to no_note.
        click(options, R.id.music_no);
        assertFalse(prefs.getBoolean("music", true));
        assertNull(Host.music.player);
        click(options, R.id.sound_no);
        assertFalse(prefs.getBoolean("sound", true));
        assertFalse(MainMenu.soundEnabled);
        click(options, R.id.close);
        assertEquals(art(menu, R.drawable.no_note), art(((ImageView) menu.findViewById(R.id.jukebox)).getDrawable()));

        options = open(menu, R.id.options);
        // Music on starts again from the first piano track.
        click(options, R.id.music_yes);
        click(options, R.id.sound_yes);
        assertTrue(prefs.getBoolean("music", false));
        assertEquals(R.raw.p_spiritwithinyou, playing());
        assertTrue(prefs.getBoolean("sound", false));
        assertTrue(MainMenu.soundEnabled);
    }

    @Test
    public void optionsFreeStorageTurnsDownloadedPicturesIntoPaidOnes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ArrayList<ImageData> list = new ArrayList<>();
        // The list holds the built-in picture, a downloaded one with a file on disk, and an
        // unbought one.
        list.add(new ImageData(0, "city", 0, 1, false, 0));
        list.add(new ImageData(1, DEPOT + "002", 1, 1, false, 0));
        list.add(new ImageData(2, DEPOT + "003", 3, 1, false, 0));
        write(new File(dir, "category1"), list);
        File picture = new File(dir, (DEPOT + "002").replace("/", "-"));
        new FileOutputStream(picture).close();
        MainMenu menu = Host.launch();

        // Free storage deletes the downloaded file and sets that entry to status 2, so it
        // downloads again without a coin. The built-in (0) and unbought (3) entries keep their
        // status.
        click(open(menu, R.id.options), R.id.clear);

        List<ImageData> stored = read(new File(dir, "category1"));
        assertEquals(0, stored.get(0).status);
        assertEquals(2, stored.get(1).status);
        assertEquals(3, stored.get(2).status);
        assertFalse(picture.exists());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.endsWith(menu.getString(R.string.free_space_yes, "")));
    }

    @Test
    public void optionsFreeStorageWithNothingDownloaded() {
        MainMenu menu = Host.launch();

        // With no downloaded picture to delete, an AlertDialog with free_space_no appears.
        click(open(menu, R.id.options), R.id.clear);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof AlertDialog);
        assertEquals(menu.getString(R.string.free_space_no), ((TextView) alert.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void infoSectionsOpenAndShutAndLinksAreClickable() {
        Dialog info = open(Host.launch(), R.id.info);
        // The FAQ button must be wider than half the screen.
        assertTrue(info.findViewById(R.id.faq_button).getWidth() > info.getContext().getResources().getDisplayMetrics().widthPixels / 2);
        int[][] sections = {{R.id.faq_button, R.id.faq}, {R.id.privacy_button, R.id.privacy}, {R.id.terms_button, R.id.terms},
                {R.id.credits_button, R.id.credits}, {R.id.contacts_button, R.id.contacts}};

        // Each section's text starts GONE, and every tap on its button toggles it.
        for (int[] section : sections) {
            View text = info.findViewById(section[1]);
            assertEquals(View.GONE, text.getVisibility());
            click(info, section[0]);
            assertEquals(View.VISIBLE, text.getVisibility());
            click(info, section[0]);
            assertEquals(View.GONE, text.getVisibility());
        }
        // Credits, privacy and terms each need LinkMovementMethod and exactly one URLSpan, so the
        // one link responds to taps.
        for (int id : new int[]{R.id.credits, R.id.privacy, R.id.terms}) {
            TextView text = info.findViewById(id);
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            Spanned spanned = (Spanned) text.getText();
            assertEquals(1, spanned.getSpans(0, spanned.length(), URLSpan.class).length);
        }
    }

    @Test
    public void jukeboxPlaysTheChosenTrackOfTheChosenPlaylist() {
        MainMenu menu = Host.launch();
        Dialog jukebox = open(menu, R.id.jukebox);
        // The piano track 1 name is green, the mark of the current track.
        assertEquals(Color.GREEN, ((TextView) jukebox.findViewById(R.id.p_name_track_1)).getCurrentTextColor());

        // Choosing electronic stores playlist 1, plays that playlist's first track, and swaps the
        // visible rows from p_ to e_.
        click(jukebox, R.id.electronic);
        assertEquals(1, prefs.getInt("playlist", 0));
        assertEquals(R.raw.e_discoveryofplanetx2, playing());
        assertFalse(jukebox.findViewById(R.id.p_name_track_1).isShown());
        assertTrue(jukebox.findViewById(R.id.e_name_track_1).isShown());

        // Playing track 3 turns its name green and the former current name dark gray.
        click(jukebox, R.id.e_play_track_3);
        assertEquals(R.raw.e_spiritwithinyou1, playing());
        assertEquals(Color.GREEN, ((TextView) jukebox.findViewById(R.id.e_name_track_3)).getCurrentTextColor());
        assertEquals(Color.DKGRAY, ((TextView) jukebox.findViewById(R.id.e_name_track_1)).getCurrentTextColor());
    }

    @Test
    public void jukeboxDisablesAndEnablesTracks() {
        MainMenu menu = Host.launch();
        Dialog jukebox = open(menu, R.id.jukebox);
        View skip = jukebox.findViewById(R.id.p_disable_track_1);
        int[] at = new int[2];
        // The disable box's right edge must lie inside the dialog's decor, so the box is not cut
        // off.
        skip.getLocationInWindow(at);
        assertTrue(at[0] + skip.getWidth() <= jukebox.getWindow().getDecorView().getWidth());

        // Disabling the current track 1 stores piano_disabled_0 (track 1 is index 0) and moves on
        // to track 2. The track 1 name is struck through and track 2 turns green.
        click(jukebox, R.id.p_disable_track_1);
        assertTrue(prefs.getBoolean("piano_disabled_0", false));
        assertTrue(Host.music.disabledPianoTracks[0]);
        assertEquals(R.raw.p_duplicatemysoul, playing());
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, ((TextView) jukebox.findViewById(R.id.p_name_track_1)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Color.GREEN, ((TextView) jukebox.findViewById(R.id.p_name_track_2)).getCurrentTextColor());

        // A second tap enables the track again, so it can be played once more.
        click(jukebox, R.id.p_disable_track_1);
        assertFalse(prefs.getBoolean("piano_disabled_0", true));
        assertFalse(Host.music.disabledPianoTracks[0]);
        click(jukebox, R.id.p_play_track_1);
        assertEquals(R.raw.p_spiritwithinyou, playing());
    }

    @Test
    public void jukeboxWithAllTracksOfAPlaylistDisabled() {
        MainMenu menu = Host.launch();
        Dialog jukebox = open(menu, R.id.jukebox);
        click(jukebox, R.id.electronic);
        // All six electronic boxes; disabling every one sets all_electronic_disabled and stops the
        // player.
        int[] boxes = {R.id.e_disable_track_1, R.id.e_disable_track_2, R.id.e_disable_track_3, R.id.e_disable_track_4,
                R.id.e_disable_track_5, R.id.e_disable_track_6};

        for (int box : boxes) {
            click(jukebox, box);
        }
        assertTrue(prefs.getBoolean("all_electronic_disabled", false));
        assertTrue(Host.music.allElectronicTrackDisabled);
        assertNull(Host.music.player);
        // The piano playlist still plays, and going back to electronic starts nothing.
        click(jukebox, R.id.piano);
        assertEquals(R.raw.p_spiritwithinyou, playing());
        click(jukebox, R.id.electronic);
        assertNull(Host.music.player);

        // Enabling only track 4 ends the all-disabled state and starts that track.
        click(jukebox, R.id.e_disable_track_4);
        assertFalse(prefs.getBoolean("all_electronic_disabled", true));
        assertEquals(R.raw.e_duplicatemysoul1, playing());
    }

    @Test
    public void jukeboxMusicOffAndTheNoteIcon() {
        MainMenu menu = Host.launch();
        Dialog jukebox = open(menu, R.id.jukebox);

        // "no" turns music off, releases the player and disables the playlist buttons. The menu's
        // note icon changes to no_note once the jukebox closes.
        click(jukebox, R.id.no);
        assertFalse(prefs.getBoolean("music", true));
        assertNull(Host.music.player);
        assertFalse(jukebox.findViewById(R.id.electronic).isEnabled());
        click(jukebox, R.id.close);
        ImageView note = menu.findViewById(R.id.jukebox);
        assertEquals(art(menu, R.drawable.no_note), art(note.getDrawable()));

        jukebox = open(menu, R.id.jukebox);
        // "yes" restarts the first piano track, and the icon returns to the note after closing.
        click(jukebox, R.id.yes);
        assertTrue(prefs.getBoolean("music", false));
        assertEquals(R.raw.p_spiritwithinyou, playing());
        click(jukebox, R.id.close);
        assertEquals(art(menu, R.drawable.note), art(note.getDrawable()));
    }

    @Test
    public void musicServicePlaysTheTracksInTurnSkippingDisabledOnes() {
        // Starts on the electronic playlist with its track index 2 disabled and counter 2.
        // Host.setUp again creates a MusicService that reads these prefs.
        prefs.edit().putInt("playlist", 1).putBoolean("electronic_disabled_2", true).putInt("counter", 2).commit();
        Host.setUp();
        Host.launch();
        assertEquals(R.raw.e_pasttimes, playing());
        MediaPlayer finished = Host.music.player;

        // Host gives every sound a length of 1000 ms, so idling one second finishes the track. The
        // finished player must be released (END) as the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));

        assertEquals(R.raw.e_duplicatemysoul1, playing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4000));
        assertEquals(R.raw.e_backtracker1, playing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(R.raw.e_backtracker2, playing());
        // onDestroy saves the playlist and counter back to the prefs.
        Host.music.onDestroy();
        assertEquals(1, prefs.getInt("playlist", 0));
        assertEquals(10, prefs.getInt("counter", 0));
    }

    /** A tap on the note before the music service has connected opens nothing, and the menu goes on. */
    @Test
    public void jukeboxWaitsForTheMusicService() {
        Context app = RuntimeEnvironment.getApplication();
        // Declaring MusicService unbindable keeps its connection from ever arriving, so the
        // jukebox tap happens with no service bound.
        shadowOf((android.app.Application) app).declareComponentUnbindable(new ComponentName(app, MusicService.class));
        MainMenu menu = Host.launch();

        menu.findViewById(R.id.jukebox).performClick();
        idle();

        assertFalse(ShadowDialog.getLatestDialog() instanceof JukeBox);
        assertFalse(menu.isFinishing());
    }

    /**
     * Writes the same serialized list format the app reads for its category files.
     */
    private static void write(File file, ArrayList<ImageData> list) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(list);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ImageData> read(File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<ImageData>) in.readObject();
        }
    }
}
