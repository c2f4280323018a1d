/*
 * Robolectric tests of the "Your photos" screen. They cover opening it from the main menu, picking
 * an image through an ACTION_PICK result, framing it in the cropper with pinch, drag and the
 * orientation button, importing it at a price in coins, and then deleting or playing it. The
 * helper pick generates a PNG and feeds it through the content resolver to the Gallery shadow, and
 * touch builds one- or two-finger MotionEvents for the cropper. The results are read back from the
 * app's files directory: the serialized list "user_pictures" and the bitmap files it names, such
 * as "user_picture_1". Every test starts from Host.setUp with five coins.
 */
package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * NATIVE graphics mode gives bitmaps real pixel storage, so the crops the app saves can be decoded
 * and their colours read, as pinchAndPanMoveTheCrop does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UserPicturesTest.Gallery.class)
public class UserPicturesTest {

    /** MediaStore as Android has it: the picked Uri is opened and decoded (Robolectric's answers a blank 100x100). */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void setUp() {
        Host.setUp();
        // Five coins: an import costs three, as importsWidePhoto shows (5 → 2).
        // tooFewCoinsSavesNothing lowers this to two.
        setCoins(5);
    }

    private static void setCoins(int coins) {
        // commit rather than apply, so the values are stored before the activity under test reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE).edit()
                .putBoolean("version_1", false).putInt("coins", coins).commit();
    }

    private static void idle() {
        // Runs all work queued on Robolectric's paused main looper, including posts made by the
        // code under test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "Your photos" tapped on the main menu, and the screen it starts. */
    private static UserPicturesMenu openPhotos() {
        MainMenu menu = Host.launch();
        // Robolectric records the started intent instead of launching it, so the test builds
        // UserPicturesMenu from that intent by hand.
        menu.findViewById(R.id.photos).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        UserPicturesMenu photos = Robolectric.buildActivity(UserPicturesMenu.class, intent).setup().get();
        idle();
        return photos;
    }

    /** Taps "import a photo"; the gallery hands back a width x height image, blue with a red left tenth. */
    private static void pick(UserPicturesMenu photos, int width, int height) {
        // On this screen R.id.photos is the import button, and its click is recorded as a
        // start-for-result.
        photos.findViewById(R.id.photos).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The red strip is width / 10 columns wide, by integer division: 200 for a width of 2000,
        // 400 for 4000. The array holds one int per strip pixel, and the stride given to setPixels
        // equals the strip width, so the rows follow each other.
        int[] red = new int[width / 10 * height];
        Arrays.fill(red, Color.RED);
        bitmap.setPixels(red, 0, width / 10, 0, 0, width / 10, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded picture holds exactly these two colours.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registers the bytes under this Uri, so openInputStream in Gallery.getBitmap finds them.
        // The result delivered next carries the same Uri as its data.
        shadowOf(photos.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
        // Delivers RESULT_OK to the activity's result handler, as if the gallery had returned the
        // picked image.
        shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Picks a width x height image and taps "import" on the cropper. */
    private static void importPhoto(UserPicturesMenu photos, int width, int height) {
        pick(photos, width, height);
        // In every test here, button2 is the cropper's import button.
        photos.findViewById(R.id.button2).performClick();
        idle();
    }

    /** The first row of the list once Glide has shown its picture. */
    private static PictureAdapter.ViewHolder firstRow(UserPicturesMenu photos) throws InterruptedException {
        RecyclerView list = photos.findViewById(R.id.pictures);
        // Glide loads off the main thread, so this polls until the first row exists and reports
        // isLoaded. Each of up to 200 rounds runs the main-looper work and then sleeps 50 ms,
        // about ten seconds in all.
        for (int i = 0; i < 200; i++) {
            idle();
            PictureAdapter.ViewHolder row = (PictureAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
            if (row != null && row.isLoaded) return row;
            Thread.sleep(50);
        }
        throw new AssertionError("the row's picture never loaded");
    }

    /** A touch on view of action with one or two pointers at x0,y0 (x1,y1). */
    private static void touch(View view, int action, float... xy) {
        // xy holds one x,y pair per pointer. A trailing odd value is dropped by the integer
        // division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 match the pointer index 1 encoded into the two-finger
            // POINTER_DOWN and POINTER_UP actions.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch has finished with it.
        event.recycle();
    }

    /** Two fingers spread on the cropper: the picture is zoomed in twice. */
    private static void zoomTwice(View zoom) {
        touch(zoom, MotionEvent.ACTION_DOWN, 100, 120);
        // Pointer index 1 is shifted into the action's index bits, so the second finger is the one
        // reported going down.
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 120, 220, 280);
        // The finger spread grows from 200 px (dx 120, dy 160) to 250 px here and to 500 px on the
        // next move. pinchAndPanMoveTheCrop expects this gesture to leave the picture at scale 2.
        touch(zoom, MotionEvent.ACTION_MOVE, 85, 100, 235, 300);
        touch(zoom, MotionEvent.ACTION_MOVE, 10, 0, 310, 400);
        // The second finger lifts first and then the first finger, ending the gesture in the order
        // a real pinch would.
        touch(zoom, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 0, 310, 400);
        touch(zoom, MotionEvent.ACTION_UP, 10, 0);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ImageData> userPictures(Context context) throws Exception {
        // The photo list is stored with Java serialization, and the cast is unchecked because
        // readObject returns Object. FileInputStream throws when the file is absent, so
        // opensEmptyPhotoList also requires that opening the screen writes an empty list.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), "user_pictures")))) {
            return (ArrayList<ImageData>) in.readObject();
        }
    }

    /**
     * Each imported picture is a file named by its URL field, for example user_picture_1 for the
     * first one.
     */
    private static Bitmap saved(Context context, String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), name))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void opensEmptyPhotoList() throws Exception {
        UserPicturesMenu photos = openPhotos();

        // 200 is the category number that playsUserPicture also finds in the puzzle intent.
        assertEquals(200, photos.categoryNumber);
        assertEquals("Your photos", ((TextView) photos.findViewById(R.id.title)).getText().toString());
        assertEquals(0, ((RecyclerView) photos.findViewById(R.id.pictures)).getAdapter().getItemCount());
        assertTrue(userPictures(photos).isEmpty());
    }

    @Test
    public void importsWidePhoto() throws Exception {
        UserPicturesMenu photos = openPhotos();
        pick(photos, 2000, 1500);
        assertNotNull(photos.findViewById(R.id.zoom_layout));
        // A 2000x1500 picture is wider than tall, so the cropper opens in landscape.
        assertFalse(photos.vertical);

        photos.findViewById(R.id.button2).performClick();
        idle();

        Bitmap saved = saved(photos, "user_picture_1");
        // The crop is saved at 1200x800, a 3:2 landscape frame, although the source is 2000x1500.
        assertEquals(1200, saved.getWidth());
        assertEquals(800, saved.getHeight());
        ArrayList<ImageData> list = userPictures(photos);
        assertEquals(1, list.size());
        assertEquals("user_picture_1", list.get(0).URL);
        assertFalse(list.get(0).orientation);
        // Five coins less the price of three leave 2, which the label shows with a trailing space.
        assertEquals(2, MainMenu.coins);
        assertEquals("2 ", ((TextView) photos.findViewById(R.id.coins)).getText().toString());
        assertEquals(1, ((RecyclerView) photos.findViewById(R.id.pictures)).getAdapter().getItemCount());
    }

    @Test
    public void tallPhotoGetsUprightCrop() throws Exception {
        UserPicturesMenu photos = openPhotos();
        pick(photos, 1500, 2000);
        // A picture 1500 wide and 2000 tall is upright, so the crop turns portrait and is saved as
        // 800x1200.
        assertTrue(photos.vertical);

        photos.findViewById(R.id.button2).performClick();
        idle();

        Bitmap saved = saved(photos, "user_picture_1");
        assertEquals(800, saved.getWidth());
        assertEquals(1200, saved.getHeight());
        assertTrue(userPictures(photos).get(0).orientation);
    }

    @Test
    public void orientationButtonSwitchesCrop() throws Exception {
        UserPicturesMenu photos = openPhotos();
        pick(photos, 2000, 1500);

        // button1 toggles the crop orientation, so this landscape pick becomes portrait.
        photos.findViewById(R.id.button1).performClick();
        idle();
        assertTrue(photos.vertical);
        View picture = photos.findViewById(R.id.picture), zoom = photos.findViewById(R.id.zoom_layout);
        int[] p = new int[2], z = new int[2];
        picture.getLocationOnScreen(p);
        zoom.getLocationOnScreen(z);
        // After the switch, the picture must be centred vertically in the zoom layout to within
        // one pixel.
        assertEquals(z[1] + zoom.getHeight() / 2f, p[1] + picture.getHeight() / 2f, 1);
        photos.findViewById(R.id.button2).performClick();
        idle();

        Bitmap saved = saved(photos, "user_picture_1");
        assertEquals(800, saved.getWidth());
        assertEquals(1200, saved.getHeight());
    }

    /** Zoomed in twice and dragged right as far as it goes, the crop is the left half of the picture's middle. */
    @Test
    public void pinchAndPanMoveTheCrop() throws Exception {
        UserPicturesMenu photos = openPhotos();
        // A 4000x2000 picture, whose red strip is its leftmost 400 columns.
        pick(photos, 4000, 2000);
        View zoom = photos.findViewById(R.id.zoom_layout);

        zoomTwice(zoom);
        assertEquals(2f, photos.layout.picture.getScaleX(), 0.01f);
        // A 290 px drag to the right, which pushes the zoomed picture against its limit.
        touch(zoom, MotionEvent.ACTION_DOWN, 20, 200);
        touch(zoom, MotionEvent.ACTION_MOVE, 310, 200);
        touch(zoom, MotionEvent.ACTION_UP, 310, 200);
        photos.findViewById(R.id.button2).performClick();
        idle();

        Bitmap saved = saved(photos, "user_picture_1");
        assertEquals(1200, saved.getWidth());
        // In the 1200-wide crop, the red strip must still show at x 250 and blue must show at x
        // 400. The thresholds leave room for colours blended when the picture is scaled.
        assertTrue(Color.red(saved.getPixel(250, 400)) > 200 && Color.blue(saved.getPixel(250, 400)) < 50);
        assertTrue(Color.blue(saved.getPixel(400, 400)) > 200 && Color.red(saved.getPixel(400, 400)) < 50);
    }

    /** Dragged to its limits, then zoomed out so the limits shrink: the next drag moves the picture at once. */
    @Test
    public void dragAfterZoomingOutMovesAtOnce() throws Exception {
        UserPicturesMenu photos = openPhotos();
        pick(photos, 4000, 2000);
        View zoom = photos.findViewById(R.id.zoom_layout);
        View picture = photos.layout.picture;
        zoomTwice(zoom);
        // A 580 px diagonal drag, more than the picture can move, so it stops at its limits.
        touch(zoom, MotionEvent.ACTION_DOWN, 20, 20);
        touch(zoom, MotionEvent.ACTION_MOVE, 600, 600);
        touch(zoom, MotionEvent.ACTION_UP, 600, 600);

        touch(zoom, MotionEvent.ACTION_DOWN, -100, -100);
        // The finger spread starts near 849 px (600 by 600 apart) and shrinks to about 792 and
        // then 594 px. 594 / 792 is 0.75, which takes the scale from 2 to the 1.5 asserted below.
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -100, -100, 500, 500);
        touch(zoom, MotionEvent.ACTION_MOVE, -80, -80, 480, 480);
        touch(zoom, MotionEvent.ACTION_MOVE, -10, -10, 410, 410);
        touch(zoom, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -10, -10, 410, 410);
        touch(zoom, MotionEvent.ACTION_UP, -10, -10);
        // The position after the zoom-out. At scale 1.5 the limits are narrower than those the
        // earlier drag reached.
        float x = picture.getTranslationX(), y = picture.getTranslationY();
        assertEquals(1.5f, picture.getScaleX(), 0.01f);
        touch(zoom, MotionEvent.ACTION_DOWN, 200, 200);
        touch(zoom, MotionEvent.ACTION_MOVE, 190, 190);
        touch(zoom, MotionEvent.ACTION_UP, 190, 190);

        // The whole 10 px move must show up. If part of it were spent coming back from the older,
        // wider limit, the translation would change by less.
        assertEquals(x - 10, picture.getTranslationX(), 0.5f);
        assertEquals(y - 10, picture.getTranslationY(), 0.5f);
    }

    @Test
    public void tooFewCoinsSavesNothing() throws Exception {
        // Two coins, one fewer than an import takes.
        setCoins(2);
        UserPicturesMenu photos = openPhotos();
        pick(photos, 2000, 1500);

        photos.findViewById(R.id.button2).performClick();
        idle();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof AlertDialog && alert.isShowing());
        assertEquals(photos.getString(R.string.not_enough_coins), ((TextView) alert.findViewById(R.id.message)).getText().toString());
        // The cropper stays open, and neither a file nor a list entry is written.
        assertNotNull(photos.findViewById(R.id.zoom_layout));
        assertFalse(new File(photos.getFilesDir(), "user_picture_1").exists());
        assertTrue(userPictures(photos).isEmpty());
        assertEquals(2, MainMenu.coins);
    }

    /** The photo list cannot be read at import: upload_failed, no photo left behind, no coins taken. */
    @Test
    public void unreadableListFailsTheImport() throws Exception {
        UserPicturesMenu photos = openPhotos();
        pick(photos, 2000, 1500);
        // Overwrites the list with bytes that are not a serialized object, so reading it at import
        // fails.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(photos.getFilesDir(), "user_pictures"))) {
            out.write("not a list".getBytes());
        }

        photos.findViewById(R.id.button2).performClick();
        idle();

        assertEquals(photos.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(photos.getFilesDir(), "user_picture_1").exists());
        // The coins are still the five set up, so no charge is made when the list can't be read.
        assertEquals(5, MainMenu.coins);
    }

    @Test
    public void cancelledPickShowsTheGallery() throws Exception {
        UserPicturesMenu photos = openPhotos();
        photos.findViewById(R.id.photos).performClick();
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;

        // A cancelled pick comes back with no data Intent.
        shadowOf(photos).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();

        assertNotNull(photos.findViewById(R.id.pictures));
        assertNull(photos.findViewById(R.id.zoom_layout));
        // The coin label still shows five.
        assertEquals("5 ", ((TextView) photos.findViewById(R.id.coins)).getText().toString());
    }

    @Test
    public void cancelButtonLeavesTheCropper() throws Exception {
        UserPicturesMenu photos = openPhotos();
        pick(photos, 2000, 1500);

        // button3 is the cropper's cancel button.
        photos.findViewById(R.id.button3).performClick();
        idle();

        assertNull(photos.findViewById(R.id.zoom_layout));
        assertEquals(0, ((RecyclerView) photos.findViewById(R.id.pictures)).getAdapter().getItemCount());
        assertFalse(new File(photos.getFilesDir(), "user_picture_1").exists());
        assertEquals(5, MainMenu.coins);
    }

    @Test
    public void deletesUserPicture() throws Exception {
        UserPicturesMenu photos = openPhotos();
        importPhoto(photos, 2000, 1500);

        // The delete control is looked up only after the row's picture has loaded, and it must be
        // visible for a user picture.
        View delete = firstRow(photos).itemView.findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();

        assertTrue(userPictures(photos).isEmpty());
        assertFalse(new File(photos.getFilesDir(), "user_picture_1").exists());
        assertEquals(0, ((RecyclerView) photos.findViewById(R.id.pictures)).getAdapter().getItemCount());
    }

    @Test
    public void playsUserPicture() throws Exception {
        UserPicturesMenu photos = openPhotos();
        importPhoto(photos, 2000, 1500);

        firstRow(photos).picture.performClick();
        idle();
        Dialog launcher = ShadowDialog.getLatestDialog();
        // Tapping the picture opens a PuzzleLauncher dialog, where p24 chooses 24 pieces.
        assertTrue(launcher instanceof PuzzleLauncher && launcher.isShowing());
        launcher.findViewById(R.id.p24).performClick();
        idle();

        Intent puzzle = shadowOf(photos).getNextStartedActivity();
        assertEquals(Puzzle.class.getName(), puzzle.getComponent().getClassName());
        assertEquals(200, puzzle.getIntExtra("category", 0));
        assertEquals("user_picture_1", puzzle.getStringExtra("URL"));
        assertEquals(24, puzzle.getIntExtra("number_of_pieces", 0));
        // The photos screen finishes once it has started the puzzle.
        assertTrue(photos.isFinishing());

        Puzzle game = Robolectric.buildActivity(Puzzle.class, puzzle).setup().get();
        idle();
        assertFalse(game.isFinishing());
        // A Puzzle started from that same intent stays open, and its scroll pane holds 24
        // children, matching the piece count.
        assertEquals(24, ((ViewGroup) game.findViewById(R.id.scrollPane)).getChildCount());
    }
}
