/*
 * Runs a jigsaw puzzle screen. It reads the picture and puzzle size from the launching intent,
 * from the saved Bundle after recreation, or from a serialized PuzzleData file for a game in
 * progress, and turns the piece count into a rows-by-cols grid. The heavy setup runs in a Runnable
 * posted to the canvas: the picture is decoded, scaled to a grid of basicLength squares and cut
 * into pieces by splitImage, and each piece is wired up by initializePiece and, when rotation is
 * on, by restoreRotation. Static fields here and in PuzzlePiece, TouchListener and PinchListener
 * hold the sizes, offsets, paints and limits computed during that setup. Progress is flattened
 * into index, position and bump arrays by onSaveInstanceState and savePuzzleData, while a
 * completed puzzle is removed from the in-progress list and its best result is stored in its
 * category file.
 */
package com.elrilio.games.puzzle;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class Puzzle extends AppCompatActivity {

    /**
     * Set by the fade listener near the end of setup: true when a fade meant to last 1000 ms
     * finished in under 500 ms.
     */
    static boolean NO_TRANSITION;
    int  cols, rows;
    static String URL;
    /**
     * TOP, RIGHT, BOTTOM and LEFT index the four-entry piece.offset arrays in clockwise order
     * starting at 0, which the rotation code depends on when it shifts offsets one slot per
     * quarter turn. imageWidth and imageHeight become cols and rows times basicLength. TOP_GAP is
     * the canvas's y position on screen.
     */
    static int category, status, imageWidth, imageHeight, RIGHT = 1, BOTTOM = 2, LEFT = 3, TOP = 0, TOP_GAP;
    int id;
    /**
     * Static, so the value outlives one activity instance; onCreate resets completed to false.
     * When it is true, onDestroy and onSaveInstanceState remove the saved progress instead of
     * writing it.
     */
    static boolean completed, canRotate;
    /**
     * pieces holds every piece in row-major order, so a piece's index equals its position (col +
     * row * cols); piecesInScrollPane holds the pieces still in the strip, in on-screen order.
     */
    ArrayList<PuzzlePiece> pieces, piecesInScrollPane;
    FakeHorizontalScrollView horizontalScrollView;
    FakeVerticalScrollView verticalScrollView;
    ImageContainer canvas;
    static int screenWidth, screenHeight;
    ScrollableCanvas scrollCanvas;
    PinchListener pinchListener;
    DragLayout layout;
    LinearLayout scrollPane;
    PuzzleScrollView scrollView;
    MediaPlayer click, alert;
    String description;
    /**
     * When exactly one of these is true, the grid is stored with rows and cols swapped, so the
     * longer side of the picture gets more pieces.
     */
    boolean rotated, vertical;
    /**
     * Running width correction used only while a fresh puzzle lays out randomly rotated pieces in
     * the strip: each piece's left margin is reduced by the value left by the piece before it, and
     * then the value is recomputed for the current piece.
     */
    int horizontalCompensation;
    AdView banner;
    MovableFloatingActionButton floatingButton;
    ServiceConnection connection;
    /**
     * Cleared by exit so that onDestroy does not write a save file for a puzzle that failed to
     * open.
     */
    boolean shouldDataBeSaved = true;
    /**
     * Both arrays have ten entries and are indexed by the "color" preference, which must stay in
     * 0..9; the start colour fills the strip, and start and end together make the canvas's radial
     * gradient.
     */
    int[] startColors = {R.color.start_0, R.color.start_1, R.color.start_2, R.color.start_3, R.color.start_4, R.color.start_5, R.color.start_6, R.color.start_7, R.color.start_8, R.color.start_9};
    int [] endColors = {R.color.end_0, R.color.end_1, R.color.end_2, R.color.end_3, R.color.end_4, R.color.end_5, R.color.end_6, R.color.end_7, R.color.end_8, R.color.end_9};
    /**
     * Non-null only when onCreate loaded a progress file; splitImage and the setup Runnable test
     * it to pick the restore path over a fresh shuffle.
     */
    PuzzleData data;
    /**
     * Fills the attachedPieces lists of restored canvas pieces; savePuzzleData writes nothing
     * while it is still running.
     */
    Thread pieceAttacherThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, which Android requires
        // before the content is set; the window is also made fullscreen here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.puzzle);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.hide();

        // completed is static, so a finished earlier game would otherwise make this one skip
        // saving.
        completed = false;

        Bundle extras = getIntent().getExtras();
        URL = extras.getString("URL");
        status = extras.getInt("status");
        boolean inProgress = extras.getBoolean("in_progress");
        canRotate = extras.getBoolean("rotation");
        category = extras.getInt("category");
        id = extras.getInt("id");
        int number_of_pieces = extras.getInt("number_of_pieces");
        vertical = extras.getBoolean("vertical");
        rotated = extras.getBoolean("rotated");
        description = extras.getString("description");

        // Precedence of sources: after a recreation the Bundle wins for count and orientation;
        // otherwise, for a game in progress, the serialized PuzzleData also supplies canRotate. A
        // fresh game keeps the intent values.
        if(savedInstanceState != null) {
            number_of_pieces = savedInstanceState.getInt("n_pieces");
            vertical = savedInstanceState.getBoolean("vertical");
            rotated = savedInstanceState.getBoolean("rotated");
        }
        else if(inProgress) try {
            // The progress file name is the URL with every slash turned into a dash, followed by
            // "info"; savePuzzleData writes the same name and removeFromPuzzleInProgress deletes
            // it.
            String url = URL.replace("/", "-");
            File file = new File(getFilesDir(), url + "info");
            FileInputStream fi = new FileInputStream(file);
            ObjectInputStream oi = new ObjectInputStream(fi);

            data = (PuzzleData)oi.readObject();
            number_of_pieces = data.nPieces;
            canRotate = data.canRotate;
            vertical = data.vertical;
            rotated = data.rotated;

            oi.close();
            fi.close();
        }
        catch(Exception x) {
            // An unreadable progress file sends the player back to the in-progress list; the
            // return stops setup before any view is touched.
            exit(true);
            return;
        }

        // Every supported count is a 2:3 grid, for example 150 gives 10 rows by 15 cols and 24
        // gives 4 by 6. Any other count, including the 0 that a missing extra yields, exits.
        switch(number_of_pieces) {
            case 600:
                rows = 20;
                cols = 30;
                break;
            case 486:
                rows = 18;
                cols = 27;
                break;
            case 384:
                rows = 16;
                cols = 24;
                break;
            case 294:
                rows = 14;
                cols = 21;
                break;
            case 216:
                rows = 12;
                cols = 18;
                break;
            case 150:
                rows = 10;
                cols = 15;
                break;
            case 96:
                rows = 8;
                cols = 12;
                break;
            case 54:
                rows = 6;
                cols = 9;
                break;
            case 24:
                rows = 4;
                cols = 6;
                break;
            default:
                exit(inProgress);
                return;
        }

        // Exclusive-or of the two flags. Example: a vertical picture that is not rotated with 96
        // pieces starts as 8 by 12 and becomes 12 rows by 8 cols.
        if(vertical && !rotated || !vertical && rotated) {
            int dummy = rows;
            rows = cols;
            cols = dummy;
        }

        banner = new AdView(this);
        Bundle adExtras = new Bundle();
        adExtras.putString("npa", "1");
        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adExtras).build();

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float density = displayMetrics.density;
        // The adaptive banner size takes a width in dp. Example: 1080 px at density 2.75 is about
        // 392.7 dp, rounded to 393.
        float dpWidth = displayMetrics.widthPixels / density;
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, Math.round(dpWidth));

        banner.setAdSize(adSize);
        banner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        banner.loadAd(request);
        ViewGroup banner_layout = findViewById(R.id.banner);
        banner_layout.addView(banner);
        horizontalScrollView = findViewById(R.id.hScrollView);
        verticalScrollView = findViewById(R.id.vScrollView);
        scrollCanvas = findViewById(R.id.scrollCanvas);
        // The scrolling container, the pinch listener and the canvas get references to one another
        // here; the gesture detector passes scale gestures to pinchListener.
        scrollCanvas.horizontalScrollView = horizontalScrollView;
        scrollCanvas.verticalScrollView = verticalScrollView;
        canvas = findViewById(R.id.canvas);
        layout = findViewById(R.id.layout);
        scrollPane = findViewById(R.id.scrollPane);
        scrollView = findViewById(R.id.scrollView);
        pinchListener = new PinchListener();
        pinchListener.horizontalScrollView = horizontalScrollView;
        pinchListener.verticalScrollView = verticalScrollView;
        pinchListener.canvas = canvas;
        scrollCanvas.pinchListener = pinchListener;
        scrollCanvas.canvas = canvas;
        scrollCanvas.scaleGestureDetector = new ScaleGestureDetector(this, pinchListener);

        // Copied to a final local so the posted Runnable and the attacher thread can read it.
        final Bundle bundle = savedInstanceState;

        // Posting to the canvas moves the work to a later main-thread message, after onCreate
        // returns. Even so, the code below checks ViewCompat.isLaidOut and falls back to display
        // metrics.
        canvas.post(new Runnable() {
            @Override
            public void run() {

                Bitmap bitmap = null;
                try {
                    // Status 0 selects a bundled drawable by the URL keyword. Any other status
                    // loads a file from the app's files directory, named by the URL with slashes
                    // replaced by dashes.
                    if(status == 0) {
                        int resId = 0;
                        switch(URL) {
                            case "city":
                                resId = R.drawable.city;
                                break;
                            case "landscape":
                                resId = R.drawable.landscape;
                                break;
                            case "monument":
                                resId = R.drawable.monument;
                                break;
                            case "nature":
                                resId = R.drawable.nature;
                                break;
                            case "animal":
                                resId = R.drawable.animal;
                                break;
                            case "fantasy":
                                resId = R.drawable.fantasy;
                                break;
                            case "people":
                                resId = R.drawable.people;
                                break;
                            case "colors":
                                resId = R.drawable.colors;
                        }
                        bitmap = BitmapFactory.decodeResource(getResources(), resId);
                    }
                    else {
                        String url = URL.replace("/", "-");
                        File file = new File(Puzzle.this.getFilesDir(), url);
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    }
                } catch(OutOfMemoryError e) {
                    exit(inProgress);
                    return;
                }
                // decoding fails if the image is missing or unreadable
                if(bitmap == null) {
                    exit(inProgress);
                    return;
                }

                // Base piece side in dp: 55, or 45 when height divided by width is at most 1.5,
                // then converted to pixels. Example: 45 at density 2.0 gives 90 px.
                PuzzlePiece.basicLength = 55;
                if((float)displayMetrics.heightPixels / displayMetrics.widthPixels <= 1.5)
                    PuzzlePiece.basicLength = 45;

                PuzzlePiece.basicLength = (int) (PuzzlePiece.basicLength * displayMetrics.density);

                boolean tall;
                if(vertical && !rotated || !vertical && rotated) // image is taller than wide
                    tall = true;
                else tall = false;

                // limit the image to 3000 pixels
                if(!tall && rows * PuzzlePiece.basicLength > 3000)
                    PuzzlePiece.basicLength = 3000 / rows;
                else if(tall && cols * PuzzlePiece.basicLength > 3000)
                    PuzzlePiece.basicLength = 3000 / cols;
                // enlarge pieces so that the image plus about 1.8 pieces fills the available height
                if(!tall && rows * PuzzlePiece.basicLength < displayMetrics.heightPixels - adSize.getHeightInPixels(Puzzle.this) - 1.8 * PuzzlePiece.basicLength) {
                    // The new length is rounded up so that rows + 1.8 pieces fill the height left
                    // under the banner. Example: height 2000, banner 150 and 10 rows give 1850 /
                    // 11.8 ≈ 156.78, which becomes 157.
                    double exactLength = (displayMetrics.heightPixels - adSize.getHeightInPixels(Puzzle.this)) / (rows + 1.8);
                    // A value with a fractional part takes its integer part plus one, which makes
                    // this a ceiling.
                    if(exactLength % 1 != 0.0) PuzzlePiece.basicLength = (int)(exactLength) + 1;
                    else PuzzlePiece.basicLength = (int) exactLength;
                }

                // make image as wide as the screen if it's tall and narrower than the screen
                if(tall && cols * PuzzlePiece.basicLength < displayMetrics.widthPixels)
                    PuzzlePiece.basicLength = Math.round((float)displayMetrics.widthPixels / cols);

                // Both sizes are exact multiples of basicLength, so the extraWidth and extraHeight
                // computed in splitImage come out as 0.
                imageWidth = cols * PuzzlePiece.basicLength;
                imageHeight = rows * PuzzlePiece.basicLength;

                try {
                    // The matrix turns the picture a quarter turn, so a picture marked rotated
                    // swaps width and height before it is scaled.
                    if(rotated) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    // Scaled to the exact grid size without keeping the aspect ratio; every piece
                    // is cut from this bitmap.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);

                    // The identity check keeps the bitmap that is still in use from being recycled
                    // when both references point to the same object.
                    if (bitmap != scaledBitmap) bitmap.recycle();

                    pieces = splitImage(scaledBitmap, bundle);
                }
                catch (Throwable t) {
                    exit(inProgress);
                    return;
                }

                // Colour index from the shared preferences, 0 when unset; it indexes both colour
                // arrays and is also passed to the floating button.
                int color_index = getSharedPreferences("elrilio.games.puzzle", MODE_PRIVATE).getInt("color", 0);

                GradientDrawable gd = new GradientDrawable();
                gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                // The gradient radius is 1.3 times the image width.
                gd.setGradientRadius(imageWidth * 1.3f);
                gd.setColors(new int[] {resources.getColor(startColors[color_index]), resources.getColor(endColors[color_index])});

                if(scrollPane == null) {
                    exit(inProgress);
                    return;
                }

                scrollPane.setBackgroundColor(resources.getColor(startColors[color_index]));
                canvas.setBackground(gd);

                pinchListener.pieces = pieces;

                // Hands the layout the strip, the canvas and the scroll containers it coordinates.
                layout.setParameters(scrollPane, canvas, scrollView, horizontalScrollView, verticalScrollView);

                // Left padding is basicLength / 5 and top and bottom padding are basicLength / 15.
                // Example: 150 gives 30 and 10.
                scrollPane.setPadding(PuzzlePiece.basicLength / 5, PuzzlePiece.basicLength / 15, 0, PuzzlePiece.basicLength / 15);
                // Uses longOffset, which splitImage sets, so this line must come after splitImage.
                // Example for 150: 150 + 2 * 50 + round(20.0) = 270.
                scrollPane.setMinimumHeight(PuzzlePiece.basicLength + 2 * PuzzlePiece.longOffset + Math.round(2 * (float)PuzzlePiece.basicLength / 15));

                banner.setMinimumHeight(adSize.getHeight());
                banner.setMinimumWidth(adSize.getWidth());

                // The visible puzzle height is the layout height minus the strip and the banner.
                // Before the first layout, the display size stands in for the layout size.
                if(ViewCompat.isLaidOut(canvas)) {
                    screenWidth = layout.getWidth();
                    screenHeight = layout.getHeight() - scrollPane.getMinimumHeight() - adSize.getHeightInPixels(Puzzle.this);
                }
                else {
                    screenWidth = displayMetrics.widthPixels;
                    screenHeight = displayMetrics.heightPixels - scrollPane.getMinimumHeight() - adSize.getHeightInPixels(Puzzle.this);
                }

                // larger minimum scroll on larger screens
                if(Math.max(screenWidth, screenHeight) >= 1200) {
                    TouchListener.MIN_SCROLL = 20;
                    if(Math.max(screenWidth, screenHeight) >= 1400) {
                        TouchListener.MIN_SCROLL = 25;
                        if(Math.max(screenWidth, screenHeight) >= 1600)
                            TouchListener.MIN_SCROLL = 35;
                    }
                }

                scrollPane.setMinimumWidth(screenWidth);

                // The larger of the two fit ratios, so at minimum zoom the image still covers the
                // view in both directions; it is capped at 1. Example: view 1080×1500 and image
                // 3000×2000 give max(0.36, 0.75) = 0.75.
                PinchListener.MIN_SCALE = Math.max((float)screenWidth / imageWidth, (float)screenHeight / imageHeight);
                if(PinchListener.MIN_SCALE > 1f) PinchListener.MIN_SCALE = 1f;
                // The static scale can hold a value from an earlier game; it is raised to at least
                // 1.
                if(PinchListener.scale < 1f) PinchListener.scale = 1f;

                floatingButton = findViewById(R.id.fab);
                floatingButton.setAlpha(1f);

                // The floating button gets its margin, its width, the usable screen height and the
                // shared views and pieces, along with the colours it uses.
                floatingButton.init(((RelativeLayout.LayoutParams)floatingButton.getLayoutParams()).leftMargin, floatingButton.getWidth(), displayMetrics.heightPixels - adSize.getHeightInPixels(Puzzle.this), canvas, layout, pieces, scrollPane, color_index, startColors, endColors);

                scrollCanvas.getLayoutParams().height = screenHeight;

                // Three cases: a fresh game (no Bundle, no file data), a restore from the progress
                // file, or a restore from the saved Bundle. Both restore cases build the same
                // state from the same kind of arrays.
                if(bundle == null) {
                    if(data == null) {
                        // The strip order is a shuffled copy, so the pieces list keeps its
                        // row-major order for index lookups. Each piece is set up as new, which
                        // may rotate it at random.
                        piecesInScrollPane = new ArrayList<>(pieces);
                        Collections.shuffle(piecesInScrollPane);
                        for (PuzzlePiece piece : piecesInScrollPane) {
                            initializePiece(piece, density, true);
                        }

                        // After the loop, horizontalCompensation holds the last piece's value. A
                        // positive value becomes negative right padding on the strip; a negative
                        // value widens the last piece by its magnitude.
                        if (horizontalCompensation > 0)
                            scrollPane.setPadding(PuzzlePiece.basicLength / 5, PuzzlePiece.basicLength / 15, -horizontalCompensation, PuzzlePiece.basicLength / 15);
                        else if(horizontalCompensation < 0) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)piecesInScrollPane.get(piecesInScrollPane.size() - 1).getLayoutParams();
                            params.width -= horizontalCompensation;
                        }
                    }
                    else {
                        // The strip is refilled in the saved order; getPiece maps each stored
                        // index back to its piece.
                        int[] scrollPaneIndexes = data.piecesInScrollPaneIndexes;
                        piecesInScrollPane = new ArrayList<>(scrollPaneIndexes.length);
                        for (int i : scrollPaneIndexes) {
                            PuzzlePiece piece = getPiece(i);
                            piecesInScrollPane.add(piece);
                            initializePiece(piece, density, false);
                        }

                        int[] indexes = data.piecesOnCanvasIndexes;
                        float[] x = data.piecesOnCanvasX;
                        float[] y = data.piecesOnCanvasY;
                        boolean[] movable = data.movable;

                        // Canvas pieces get back their translation and movability. The drag limits
                        // are overwritten with the saved values because initializePiece recomputes
                        // maximum limits from the image size alone.
                        for (int i = 0; i < indexes.length; i++) {
                            PuzzlePiece piece = getPiece(indexes[i]);
                            piece.isOnCanvas = true;
                            initializePiece(piece, density, false);
                            piece.setTranslationX(x[i]);
                            piece.setTranslationY(y[i]);
                            piece.movable = movable[i];
                            piece.listener.minLeftMargin = data.minLeftMargin[i];
                            piece.listener.minTopMargin = data.minTopMargin[i];
                            piece.listener.maxLeftMargin = data.maxLeftMargin[i];
                            piece.listener.maxTopMargin = data.maxTopMargin[i];
                        }

                        // attach pieces in the background
                        pieceAttacherThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for(int i = 0; i < indexes.length; i++) {
                                    PuzzlePiece piece = getPiece(indexes[i]);
                                    int[] attached = data.attachedPieces[i];
                                    if (attached != null) {
                                        PuzzlePiece[] attachedPieces = new PuzzlePiece[attached.length];
                                        for (int j = 0; j < attachedPieces.length; j++)
                                            attachedPieces[j] = getPiece(attached[j]);
                                        try {
                                            piece.listener.attachedPieces.addAll(Arrays.asList(attachedPieces));
                                        } catch (NullPointerException e) {
                                        }
                                    }
                                }
                            }
                        });
                        pieceAttacherThread.start();

                        // All compensations are stored before the first restoreRotation call
                        // because that method reads the compensation of the previous piece in the
                        // strip.
                        canRotate = data.canRotate;
                        if (canRotate) {
                            for(int i = 0; i < pieces.size(); i++)
                                pieces.get(i).horizontalCompensation = data.compensation[i];
                            for (int i = 0; i < pieces.size(); i++) {
                                PuzzlePiece piece = pieces.get(i);
                                restoreRotation(piece, data.rotation[i]);
                            }
                        }

                        // The last strip piece's restored compensation is applied in the same way
                        // as in the fresh-game case.
                        if(!piecesInScrollPane.isEmpty()) {
                            int compensation = piecesInScrollPane.get(piecesInScrollPane.size() - 1).horizontalCompensation;
                            if (compensation > 0)
                                scrollPane.setPadding(PuzzlePiece.basicLength / 5, PuzzlePiece.basicLength / 15, -compensation, PuzzlePiece.basicLength / 15);
                            else if(compensation < 0) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)piecesInScrollPane.get(piecesInScrollPane.size() - 1).getLayoutParams();
                                params.width -= compensation;
                            }
                        }

                        // A restored game opens scrolled to the top-left corner of the image.
                        horizontalScrollView.setScrollX(0);
                        verticalScrollView.setScrollY(0);
                    }
                }
                // restore puzzle state from saved instance state
                else {
                    // Reads the keys that onSaveInstanceState writes; the arrays line up by
                    // position just as in the file branch.
                    int[] scrollPaneIndexes = bundle.getIntArray("scroll_pane_pieces_indexes");
                    piecesInScrollPane = new ArrayList<>(scrollPaneIndexes.length);
                    for (int i : scrollPaneIndexes) {
                        PuzzlePiece piece = getPiece(i);
                        piecesInScrollPane.add(piece);
                        initializePiece(piece, density, false);
                    }

                    int[] indexes = bundle.getIntArray("canvas_pieces_indexes");
                    float[] x = bundle.getFloatArray("canvas_pieces_x");
                    float[] y = bundle.getFloatArray("canvas_pieces_y");
                    boolean[] movable = bundle.getBooleanArray("movable");
                    int[] min_left_margin = bundle.getIntArray("min_left_margin");
                    int[] min_top_margin = bundle.getIntArray("min_top_margin");
                    int[] max_left_margin = bundle.getIntArray("max_left_margin");
                    int[] max_top_margin = bundle.getIntArray("max_top_margin");

                    for (int i = 0; i < indexes.length; i++) {
                        PuzzlePiece piece = getPiece(indexes[i]);
                        piece.isOnCanvas = true;
                        initializePiece(piece, density, false);

                        piece.setTranslationX(x[i]);
                        piece.setTranslationY(y[i]);
                        piece.listener.minLeftMargin = min_left_margin[i];
                        piece.listener.minTopMargin = min_top_margin[i];
                        piece.listener.maxLeftMargin = max_left_margin[i];
                        piece.listener.maxTopMargin = max_top_margin[i];
                        piece.movable = movable[i];
                    }

                    // attach pieces in the background
                    pieceAttacherThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for(int i = 0; i < indexes.length; i++) {
                                PuzzlePiece piece = getPiece(indexes[i]);
                                // One key per canvas position: attached_pieces_0 belongs to
                                // indexes[0], and so on.
                                int[] attached = bundle.getIntArray("attached_pieces_" + i);
                                if (attached != null) {
                                    PuzzlePiece[] attachedPieces = new PuzzlePiece[attached.length];
                                    for (int j = 0; j < attachedPieces.length; j++)
                                        attachedPieces[j] = getPiece(attached[j]);
                                    try {
                                        piece.listener.attachedPieces.addAll(Arrays.asList(attachedPieces));
                                    } catch (NullPointerException e) {
                                    }
                                }
                            }
                        }
                    });
                    pieceAttacherThread.start();

                    // The rotation and compensation arrays exist in the Bundle only when
                    // can_rotate was saved as true, so they are read only in that branch.
                    canRotate = bundle.getBoolean("can_rotate");
                    if (canRotate) {
                        int[] rotations =  bundle.getIntArray("rotation");
                        int[] compensations = bundle.getIntArray("compensation");
                        for(int i = 0; i < pieces.size(); i++)
                            pieces.get(i).horizontalCompensation = compensations[i];
                        for (int i = 0; i < pieces.size(); i++) {
                            PuzzlePiece piece = pieces.get(i);
                            restoreRotation(piece, rotations[i]);
                        }

                        if(!piecesInScrollPane.isEmpty()) {
                            int compensation = piecesInScrollPane.get(piecesInScrollPane.size() - 1).horizontalCompensation;
                            if (compensation > 0)
                                scrollPane.setPadding(PuzzlePiece.basicLength / 5, PuzzlePiece.basicLength / 15, -compensation, PuzzlePiece.basicLength / 15);
                            else if(compensation < 0) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)piecesInScrollPane.get(piecesInScrollPane.size() - 1).getLayoutParams();
                                params.width -= compensation;
                            }
                        }
                    }

                    horizontalScrollView.setScrollX(0);
                    verticalScrollView.setScrollY(0);
                }

                // After a restore, the outline is chosen by which neighbours are attached.
                // Attached below drops the bottom edge (threeSidesNoBottomPath). Attached to the left
                // drops the left edge (threeSidesNoLeftPath). Both drop both (twoSidesPath). Neither
                // keeps the full outline. On the bottom row or first column, the missing neighbour
                // stays null. The attachments are read here, so the attacher must have finished.
                if(pieceAttacherThread != null)
                    try { pieceAttacherThread.join(); } catch (InterruptedException e) {}
                if(bundle != null || data != null)
                    for(PuzzlePiece piece : pieces)
                        if(piece.listener.attachedPieces != null) {
                            PuzzlePiece below = null, left = null;
                            if(piece.row < rows - 1)
                                below = pieces.get(piece.index + cols);
                            if(piece.col > 0)
                                left = pieces.get(piece.index - 1);
                            if(piece.listener.attachedPieces.contains(left) && piece.listener.attachedPieces.contains(below)) {
                                piece.path = piece.twoSidesPath;
                                piece.setBorderAndDraw();
                            }
                            else if(!piece.listener.attachedPieces.contains(left) && piece.listener.attachedPieces.contains(below)) {
                                piece.path = piece.threeSidesNoBottomPath;
                                piece.setBorderAndDraw();
                            }
                            else if(piece.listener.attachedPieces.contains(left) && !piece.listener.attachedPieces.contains(below)) {
                                piece.path = piece.threeSidesNoLeftPath;
                                piece.setBorderAndDraw();
                            }
                        }

                // The layout receives the final lists only after every piece has been placed.
                layout.pieces = pieces;
                layout.piecesInScrollPane = piecesInScrollPane;

                // Only a fresh game registers itself in the "puzzle_in_progress" list. An existing
                // entry with the same URL moves to the front; otherwise a new entry is inserted at
                // position 0, so the list runs from most recent to oldest.
                if(bundle == null && data == null) {
                    String name = "puzzle_in_progress";
                    File file = new File(getFilesDir(), name);
                    ArrayList<ImageData> images;
                    ImageData current = null;

                    try {
                        FileInputStream fi = new FileInputStream(file);
                        ObjectInputStream oi = new ObjectInputStream(fi);
                        images = (ArrayList<ImageData>) oi.readObject();

                        for (ImageData image : images)
                            if (image.URL.equals(URL)) {
                                current = image;
                                break;
                            }
                        if (current == null) {
                            int entryStatus = 0;
                            // A picture with status STORED is listed as STORED_IN_PROGRESS; every
                            // other status is copied as it is.
                            if (status == MainMenu.STORED)
                                entryStatus = MainMenu.STORED_IN_PROGRESS;
                            else entryStatus = status;
                            current = new ImageData(id, URL, entryStatus, category, vertical, 0, description);
                            images.add(0, current);
                        } else {
                            images.remove(current);
                            images.add(0, current);
                        }
                        oi.close();
                        fi.close();
                    } catch (Exception x) {
                        // A missing or unreadable list is replaced by a new one that holds just
                        // this game.
                        images = new ArrayList<>();
                        int entryStatus = 0;
                        if (status == MainMenu.STORED)
                            entryStatus = MainMenu.STORED_IN_PROGRESS;
                        else entryStatus = status;
                        current = new ImageData(id, URL, entryStatus, category, vertical, 0, description);
                        images.add(current);
                    }

                    // Write failures are ignored, so the game still starts even if the list could
                    // not be saved.
                    try {
                        FileOutputStream fo = new FileOutputStream(file);
                        ObjectOutputStream oo = new ObjectOutputStream(fo);
                        oo.writeObject(images);
                        oo.close();
                        fo.close();
                    } catch (Exception x) {
                    }

                    // For a stored picture, the entry with the same id in its category file is
                    // also marked STORED_IN_PROGRESS. The file name comes from the category
                    // constant.
                    if (status == MainMenu.STORED) {
                        String categoryFileName = null;
                        switch (category) {
                            case MainMenu.USER:
                                categoryFileName = "user_pictures";
                                break;
                            case MainMenu.CATEGORY_1:
                                categoryFileName = "category1";
                                break;
                            case MainMenu.CATEGORY_2:
                                categoryFileName = "category2";
                                break;
                            case MainMenu.CATEGORY_3:
                                categoryFileName = "category3";
                                break;
                            case MainMenu.CATEGORY_4:
                                categoryFileName = "category4";
                                break;
                            case MainMenu.CATEGORY_5:
                                categoryFileName = "category5";
                                break;
                            case MainMenu.CATEGORY_6:
                                categoryFileName = "category6";
                                break;
                            case MainMenu.CATEGORY_7:
                                categoryFileName = "category7";
                                break;
                            case MainMenu.CATEGORY_8:
                                categoryFileName = "category8";
                                break;
                        }

                        File categoryFile = new File(getFilesDir(), categoryFileName);

                        try {
                            FileInputStream fi = new FileInputStream(categoryFile);
                            ObjectInputStream oi = new ObjectInputStream(fi);
                            images = (ArrayList<ImageData>) oi.readObject();
                            oi.close();
                            fi.close();

                            for (ImageData image : images)
                                if (image.id == id) {
                                    image.status = MainMenu.STORED_IN_PROGRESS;
                                    break;
                                }

                            FileOutputStream fo = new FileOutputStream(categoryFile);
                            ObjectOutputStream oo = new ObjectOutputStream(fo);
                            oo.writeObject(images);
                            oo.close();
                            fo.close();
                        }
                        catch (Exception x) {
                        }
                    }
                }

                // floatingButton is assigned only in this Runnable, so onStart binds only when it
                // already exists; here the music service is bound only if no connection has been
                // made yet.
                if (connection == null) {
                    connection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            // Once bound, the service is handed to the floating button. If its
                            // jukebox dialog is open, the dialog and the service get references to
                            // each other and the current track is refreshed.
                            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
                            floatingButton.musicService = binder.getService();

                            if (floatingButton.jukeBox != null && floatingButton.jukeBox.isShowing()) {
                                floatingButton.jukeBox.music = floatingButton.musicService;
                                floatingButton.musicService.jukeBox = floatingButton.jukeBox;
                                floatingButton.jukeBox.setCurrentTrack();
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {

                        }
                    };

                    bindService(new Intent(Puzzle.this, MusicService.class), connection, BIND_AUTO_CREATE);
                }

                int[] location = new int[2];
                canvas.getLocationOnScreen(location);
                // The canvas's y position on screen, stored in a static for other code to read.
                TOP_GAP = location[1];

                // fade in the canvas and record whether the transition was skipped
                View view = new View(Puzzle.this);
                Transition tr = new Fade();
                tr.setDuration(1000);
                tr.addListener(new Transition.TransitionListener() {
                    long time;
                    @Override
                    public void onTransitionStart(@NonNull Transition transition) {
                        time = SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void onTransitionEnd(@NonNull Transition transition) {
                        time = SystemClock.elapsedRealtime() - time;
                        NO_TRANSITION = time < 500;
                    }

                    @Override
                    public void onTransitionCancel(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionPause(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionResume(@NonNull Transition transition) {

                    }
                });
                TransitionManager.beginDelayedTransition(canvas, tr);
                canvas.addView(view);

                // The tutorial preference defaults to true. The floating button stays hidden, the
                // tutorial starts after one second on the first strip piece, and
                // ScrollPaneTouchListener.tutorial is set at once.
                if(getSharedPreferences("elrilio.games.puzzle", MODE_PRIVATE).getBoolean("tutorial", true)) {
                    floatingButton.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A player who left within the second has no puzzle to show it on.
                            if(piecesInScrollPane != null)
                                new Tutorial(Puzzle.this, layout, piecesInScrollPane.get(0), rows, cols, floatingButton.margin, floatingButton.size);
                        }
                    }, 1000);
                    ScrollPaneTouchListener.tutorial = true;
                }
            }
        });
    }

    /**
     * Picks the menu to return to. An in-progress game goes to CategoryMenu with the IN_PROGRESS
     * category. Otherwise a USER picture goes to UserPicturesMenu, a RANDOM status goes to
     * MainMenu (checked last, so it wins) with random_failed set, and any other case goes to
     * CategoryMenu with the current category.
     */
    void exit(boolean inProgress) {

        Class menuClass = CategoryMenu.class;
        if(!inProgress) {
            if(category == MainMenu.USER)
                menuClass = UserPicturesMenu.class;
            if(status == MainMenu.RANDOM)
                menuClass = MainMenu.class;
        }

        Intent intent = new Intent(this, menuClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("category", category);

        if(inProgress)
            intent.putExtra("category", MainMenu.IN_PROGRESS);
        else if(status == MainMenu.RANDOM)
            intent.putExtra("random_failed", true);
        startActivity(intent);
        // Passing 0 for both animations switches off the change animation.
        overridePendingTransition(0, 0);

        // Cleared before finish so that onDestroy does not save progress for this game.
        shouldDataBeSaved = false;
        finish();
    }

    // called both for canvas and scroll pane pieces
    void initializePiece(PuzzlePiece piece, float density, boolean new_puzzle) {

        Matrix matrix = new Matrix();
        // scale the drawable down when its size doesn't match the piece size
        if(piece.getDrawable().getIntrinsicWidth() != piece.width) {
            float scale = 1f / density;
            matrix.setScale(scale, scale, 0f, 0f);
        }
        piece.setImageMatrix(matrix);
        piece.setScaleType(ImageView.ScaleType.MATRIX);

        // The listener receives the views and lists it works on, plus minus half the piece height
        // as an offset.
        ScrollPaneTouchListener scrollListener = new ScrollPaneTouchListener(piecesInScrollPane, layout, scrollPane, scrollView, - piece.height / 2, floatingButton);
        piece.scrollListener = scrollListener;

        TouchListener listener = new TouchListener(pieces, piecesInScrollPane, rows, cols, canvas, scrollPane, scrollView, horizontalScrollView, verticalScrollView, layout, scrollCanvas, floatingButton);
        piece.listener = listener;
        // The tolerance is a tenth of the piece's diagonal. Example: 150×200 gives 250 / 10 = 25.
        listener.tolerance = Math.sqrt(Math.pow(piece.width, 2.0) + Math.pow(piece.height, 2.0)) / 10.0;
        // Default limits for an unrotated piece; the rotation cases below and the restore paths
        // replace them.
        listener.maxLeftMargin = imageWidth - piece.width;
        listener.maxTopMargin = imageHeight - piece.height;

        if (piece.isOnCanvas) {

            piece.setOnTouchListener(listener);

            // A piece moving to the canvas is removed from its parent until it has none, then
            // added with zero margins, so its translation alone gives its position.
            if(piece.getParent() != canvas) {
                while(piece.getParent() != null) {
                    ViewGroup parent = (ViewGroup) piece.getParent();
                    parent.removeView(piece);
                }
                canvas.addView(piece);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)piece.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
            }
        }
        else {

            piece.setOnTouchListener(scrollListener);

            // The strip slot is basicLength / 5 wider than the piece, which leaves a gap. Example:
            // 211 + 30 = 241 for basicLength 150.
            scrollPane.addView(piece, piece.width + PuzzlePiece.basicLength / 5, piece.height);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)piece.getLayoutParams();
            // Lines up each piece's base square in the strip. With basicLength 150 (long 50, short
            // 11), a top offset of 0 gets margin 50, 50 gets 0 and 11 gets 39, so every base
            // square starts 50 px down.
            layoutParams.topMargin = piece.offset[TOP] == 0 ? PuzzlePiece.longOffset : (piece.offset[TOP] == PuzzlePiece.longOffset ? 0 : PuzzlePiece.longOffset - PuzzlePiece.shortOffset);
            // only for a freshly opened puzzle
            if(new_puzzle && canRotate) {
                // set pivot to an actual center of puzzle piece
                piece.setPivotX(piece.offset[LEFT] + PuzzlePiece.basicLength / 2f);
                piece.setPivotY(piece.offset[TOP] + PuzzlePiece.basicLength / 2f);

                // Values 1, 2 and 3 stand for 90, 180 and 270 degrees; 0 leaves the piece unturned
                // and skips every case.
                int rotation = new Random().nextInt(4);

                // Applies the previous piece's correction to this slot, then starts this piece's
                // value from zero.
                layoutParams.leftMargin -= horizontalCompensation;
                horizontalCompensation = 0;

                // A quarter turn clockwise moves old LEFT to TOP, old BOTTOM to LEFT, old RIGHT to
                // BOTTOM and old TOP to RIGHT, and swaps width and height. Example: offsets TOP
                // 50, RIGHT 11, BOTTOM 0, LEFT 50 at basicLength 150 give size 211×200,
                // rotationLeft −50 and rotationTop 0; after the swap the size is 200×211, the
                // margin shrinks by 50 and the compensation is −50 + 11 = −39.
                switch(rotation) {
                    case 1:
                        piece.setRotation(90f);
                        piece.rotationLeft = piece.offset[BOTTOM] - piece.offset[LEFT];
                        piece.rotationTop = piece.offset[LEFT] - piece.offset[TOP];

                        // maximal limits to the right and to the bottom of the image as if the piece wasn't rotated
                        listener.maxLeftMargin = imageWidth - piece.width - piece.offset[TOP] + piece.offset[RIGHT];
                        listener.maxTopMargin = imageHeight - piece.height - piece.offset[RIGHT] + piece.offset[BOTTOM];

                        int dummy = piece.width;
                        piece.width = piece.height;
                        piece.height = dummy;

                        dummy = piece.offset[TOP];
                        piece.offset[TOP] = piece.offset[LEFT];
                        piece.offset[LEFT] = piece.offset[BOTTOM];
                        piece.offset[BOTTOM] = piece.offset[RIGHT];
                        piece.offset[RIGHT] = dummy;

                        layoutParams.leftMargin = layoutParams.leftMargin - (piece.offset[TOP] - piece.offset[LEFT]);
                        horizontalCompensation = horizontalCompensation - (piece.offset[TOP] - piece.offset[LEFT]);
                        horizontalCompensation += piece.height - piece.width;
                        break;
                    case 2:
                        // A half turn swaps opposite offsets and keeps the size, so only the
                        // left-right offset difference goes into the margin and the compensation.
                        piece.setRotation(180f);
                        piece.rotationLeft = piece.offset[RIGHT] - piece.offset[LEFT];
                        piece.rotationTop = piece.offset[BOTTOM] - piece.offset[TOP];

                        listener.maxLeftMargin = imageWidth - piece.width - piece.offset[LEFT] + piece.offset[RIGHT];
                        listener.maxTopMargin = imageHeight - piece.height - piece.offset[TOP] + piece.offset[BOTTOM];

                        dummy = piece.offset[TOP];
                        piece.offset[TOP] = piece.offset[BOTTOM];
                        piece.offset[BOTTOM] = dummy;
                        dummy = piece.offset[LEFT];
                        piece.offset[LEFT] = piece.offset[RIGHT];
                        piece.offset[RIGHT] = dummy;

                        layoutParams.leftMargin = layoutParams.leftMargin - (piece.offset[RIGHT] - piece.offset[LEFT]);
                        horizontalCompensation = horizontalCompensation - (piece.offset[RIGHT] - piece.offset[LEFT]);
                        break;
                    case 3:
                        // Three quarter turns move old RIGHT to TOP, old BOTTOM to RIGHT, old LEFT
                        // to BOTTOM and old TOP to LEFT, with the same size swap and height-width
                        // correction as the 90 degree case.
                        piece.setRotation(270f);
                        piece.rotationLeft = piece.offset[TOP] - piece.offset[LEFT];
                        piece.rotationTop = piece.offset[RIGHT] - piece.offset[TOP];

                        listener.maxLeftMargin = imageWidth - piece.width - piece.offset[BOTTOM] + piece.offset[RIGHT];
                        listener.maxTopMargin = imageHeight - piece.height - piece.offset[LEFT] + piece.offset[BOTTOM];

                        dummy = piece.width;
                        piece.width = piece.height;
                        piece.height = dummy;

                        dummy = piece.offset[TOP];
                        piece.offset[TOP] = piece.offset[RIGHT];
                        piece.offset[RIGHT] = piece.offset[BOTTOM];
                        piece.offset[BOTTOM] = piece.offset[LEFT];
                        piece.offset[LEFT] = dummy;

                        layoutParams.leftMargin = layoutParams.leftMargin - (piece.offset[BOTTOM] - piece.offset[LEFT]);
                        horizontalCompensation = horizontalCompensation - (piece.offset[BOTTOM] - piece.offset[LEFT]);
                        horizontalCompensation += piece.height - piece.width;
                }

                // Stored on the piece so that savePuzzleData can write it and restoreRotation can
                // shift the next strip piece after a restore.
                piece.horizontalCompensation = horizontalCompensation;

                // Rotated pieces take their minimum drag limits from the rotation shifts;
                // unrotated pieces keep the listener's defaults.
                listener.minLeftMargin = piece.rotationLeft;
                listener.minTopMargin = piece.rotationTop;
            }

            piece.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reapplies a saved angle of 90, 180 or 270 using the same offset mapping as initializePiece;
     * any other value leaves the piece unturned. Strip pieces also get a margin shift and new drag
     * limits. Canvas pieces keep the limits restored earlier and change only their rotation,
     * offsets and size. Every piece's horizontalCompensation must be restored before this is
     * called.
     */
    void restoreRotation(PuzzlePiece piece, int rotation) {
        // set pivot to an actual center of puzzle piece
        piece.setPivotX(piece.offset[LEFT] + PuzzlePiece.basicLength / 2f);
        piece.setPivotY(piece.offset[TOP] + PuzzlePiece.basicLength / 2f);

        ViewGroup.LayoutParams layoutParams = piece.getLayoutParams();

        // The first strip piece has no predecessor, so only later pieces are shifted by the
        // compensation stored on the piece before them.
        if(!piece.isOnCanvas)
            if(piecesInScrollPane.indexOf(piece) > 0)
                ((LinearLayout.LayoutParams)layoutParams).leftMargin -= piecesInScrollPane.get(piecesInScrollPane.indexOf(piece) - 1).horizontalCompensation;

        switch(rotation) {
            case 90:
                piece.setRotation(90f);
                piece.rotationLeft = piece.offset[BOTTOM] - piece.offset[LEFT];
                piece.rotationTop = piece.offset[LEFT] - piece.offset[TOP];

                // maximal limits to the right and to the bottom of the image as if the piece wasn't rotated
                if(!piece.isOnCanvas) {
                    piece.listener.maxLeftMargin = imageWidth - piece.width - piece.offset[TOP] + piece.offset[RIGHT];
                    piece.listener.maxTopMargin = imageHeight - piece.height - piece.offset[RIGHT] + piece.offset[BOTTOM];
                }

                int dummy = piece.width;
                piece.width = piece.height;
                piece.height = dummy;

                dummy = piece.offset[TOP];
                piece.offset[TOP] = piece.offset[LEFT];
                piece.offset[LEFT] = piece.offset[BOTTOM];
                piece.offset[BOTTOM] = piece.offset[RIGHT];
                piece.offset[RIGHT] = dummy;

                // Canvas pieces are positioned by translation, so only strip pieces need the
                // margin correction.
                if(!piece.isOnCanvas)
                    ((LinearLayout.LayoutParams)layoutParams).leftMargin -= piece.offset[TOP] - piece.offset[LEFT];
                break;
            case 180:
                piece.setRotation(180f);
                piece.rotationLeft = piece.offset[RIGHT] - piece.offset[LEFT];
                piece.rotationTop = piece.offset[BOTTOM] - piece.offset[TOP];

                if(!piece.isOnCanvas) {
                    piece.listener.maxLeftMargin = imageWidth - piece.width - piece.offset[LEFT] + piece.offset[RIGHT];
                    piece.listener.maxTopMargin = imageHeight - piece.height - piece.offset[TOP] + piece.offset[BOTTOM];
                }

                dummy = piece.offset[TOP];
                piece.offset[TOP] = piece.offset[BOTTOM];
                piece.offset[BOTTOM] = dummy;
                dummy = piece.offset[LEFT];
                piece.offset[LEFT] = piece.offset[RIGHT];
                piece.offset[RIGHT] = dummy;

                if(!piece.isOnCanvas)
                    ((LinearLayout.LayoutParams)layoutParams).leftMargin -= piece.offset[RIGHT] - piece.offset[LEFT];
                break;
            case 270:
                piece.setRotation(270f);
                piece.rotationLeft = piece.offset[TOP] - piece.offset[LEFT];
                piece.rotationTop = piece.offset[RIGHT] - piece.offset[TOP];

                if(!piece.isOnCanvas) {
                    piece.listener.maxLeftMargin = imageWidth - piece.width - piece.offset[BOTTOM] + piece.offset[RIGHT];
                    piece.listener.maxTopMargin = imageHeight - piece.height - piece.offset[LEFT] + piece.offset[BOTTOM];
                }

                dummy = piece.width;
                piece.width = piece.height;
                piece.height = dummy;

                dummy = piece.offset[TOP];
                piece.offset[TOP] = piece.offset[RIGHT];
                piece.offset[RIGHT] = piece.offset[BOTTOM];
                piece.offset[BOTTOM] = piece.offset[LEFT];
                piece.offset[LEFT] = dummy;

                if(!piece.isOnCanvas)
                    ((LinearLayout.LayoutParams)layoutParams).leftMargin -= piece.offset[BOTTOM] - piece.offset[LEFT];
        }

        if(!piece.isOnCanvas) {
            piece.listener.minLeftMargin = piece.rotationLeft;
            piece.listener.minTopMargin = piece.rotationTop;
        }

        piece.setLayoutParams(layoutParams);
    }

    /**
     * Cuts the scaled image into rows × cols bitmaps in row-major order, with an outline of tabs
     * and notches for each piece. Bumps are random in a fresh game and come from the Bundle or the
     * file data otherwise. The static offsets, matrix and paints it sets on PuzzlePiece are used
     * later by the layout and drawing code.
     */
    ArrayList<PuzzlePiece> splitImage(Bitmap image, Bundle bundle) throws OutOfMemoryError, Exception {

        // extraWidth and extraHeight are the leftover when the image size is not an exact multiple of basicLength.
        // onCreate already sets exact multiples, so both are normally 0.
        int extraWidth = imageWidth - PuzzlePiece.basicLength * cols, extraHeight = imageHeight - PuzzlePiece.basicLength * rows;
        imageWidth -= extraWidth;
        imageHeight -= extraHeight;

        // Integer division: basicLength 150 gives longOffset 50 and shortOffset 11.
        PuzzlePiece.longOffset = PuzzlePiece.basicLength / 3;
        PuzzlePiece.shortOffset = PuzzlePiece.basicLength / 13;

        // Control-point distances for the edge curves. Example at 150: p1 ≈ 59.06, p2 = 15, p3 ≈
        // 11.25, p4 ≈ 67.57, p5 = 60.
        float p1 = PuzzlePiece.basicLength / 2.54f;
        float p2 = (float)PuzzlePiece.basicLength / 10;
        float p3 = PuzzlePiece.basicLength / 13.33f;
        float p4 = PuzzlePiece.basicLength / 2.22f;
        float p5 = PuzzlePiece.basicLength / 2.5f;


        pieces = new ArrayList<>(cols * rows);
        // top bumps of the current row, derived from the bottom bumps of the row above
        boolean last_row_bumps[] = new boolean[cols];
        boolean top_bumps[] = null, right_bumps[] = null, bottom_bumps[] = null, left_bumps[] = null;

        // Saved arrays are indexed j + i * cols, matching piece.index; the restored top bump takes
        // the place of the value derived from the row above.
        if(bundle != null) {
            top_bumps = bundle.getBooleanArray("top_bumps");
            right_bumps = bundle.getBooleanArray("right_bumps");
            bottom_bumps = bundle.getBooleanArray("bottom_bumps");
            left_bumps = bundle.getBooleanArray("left_bumps");
        }
        else if(data != null) {
            top_bumps = data.topBumps;
            right_bumps = data.rightBumps;
            bottom_bumps = data.bottomBumps;
            left_bumps = data.leftBumps;
        }

        Paint paint = new Paint();
        // Drawing with SRC_OUT over opaque pixels leaves them with zero alpha, so filling the area
        // outside the outline makes it transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setAntiAlias(true);

        PuzzlePiece.matrix = new Matrix();
        // A shift of basicLength / 100 in x and y, 1.5 px at 150, offsets the light stroke from
        // the dark one.
        PuzzlePiece.matrix.setTranslate((float)PuzzlePiece.basicLength / 100, (float)PuzzlePiece.basicLength / 100);

        PuzzlePiece.lighterBorderPaint = new Paint();
        PuzzlePiece.darkerBorderPaint = new Paint();

        // Both strokes use half alpha: the light one is white with width basicLength / 80 and the
        // dark one is black with width basicLength / 100.
        PuzzlePiece.lighterBorderPaint.setColor(0x80ffffff);
        PuzzlePiece.lighterBorderPaint.setStyle(Paint.Style.STROKE);
        PuzzlePiece.lighterBorderPaint.setAntiAlias(true);
        PuzzlePiece.lighterBorderPaint.setStrokeWidth((float)PuzzlePiece.basicLength / 80);

        PuzzlePiece.darkerBorderPaint.setColor(0x80000000);
        PuzzlePiece.darkerBorderPaint.setStyle(Paint.Style.STROKE);
        PuzzlePiece.darkerBorderPaint.setAntiAlias(true);
        PuzzlePiece.darkerBorderPaint.setStrokeWidth((float)PuzzlePiece.basicLength / 100);

        int y = 0;

        for (int i = 0; i < rows; i++) {

            int x = 0;
            boolean left_bump = false;
            // One new Random per row serves every right and bottom bump in that row.
            Random random = new Random();

            for (int j = 0; j < cols; j++) {

                // An edge with a notch needs only the short offset; tabs need the long one and
                // border edges need none.
                int left_offset = PuzzlePiece.shortOffset, right_offset = PuzzlePiece.shortOffset, top_offset = PuzzlePiece.shortOffset, bottom_offset = PuzzlePiece.shortOffset;
                boolean right_bump, bottom_bump;

                if(bundle == null && data == null) {
                    right_bump = random.nextBoolean();
                    bottom_bump = random.nextBoolean();
                }
                else {
                    last_row_bumps[j] = top_bumps[j + i * cols];
                    right_bump = right_bumps[j + i * cols];
                    bottom_bump = bottom_bumps[j + i * cols];
                    left_bump = left_bumps[j + i * cols];
                }

                // Offsets on the image border are 0, so every crop below stays inside the image.
                // Interior edges with a bump get the long offset.
                if(j == 0)
                    left_offset = 0;
                else if(left_bump) left_offset = PuzzlePiece.longOffset;
                if(j == cols - 1)
                    right_offset = 0;
                else if(right_bump) right_offset = PuzzlePiece.longOffset;
                if(i == 0)
                    top_offset = 0;
                else if(last_row_bumps[j]) top_offset = PuzzlePiece.longOffset;
                if(i == rows - 1)
                    bottom_offset = 0;
                else if(bottom_bump) bottom_offset = PuzzlePiece.longOffset;

                PuzzlePiece piece = new PuzzlePiece(this);
                // The crop starts offset pixels before the base square. Example: left 50 and right
                // 11 at x = 300 give source x 250 and width 211.
                Bitmap bitmap = Bitmap.createBitmap(image, x - left_offset, y - top_offset, PuzzlePiece.basicLength + left_offset + right_offset, PuzzlePiece.basicLength + top_offset + bottom_offset);
                // A config with alpha is required so that the SRC_OUT pass can leave transparent
                // pixels.
                bitmap.setConfig(Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(true);

                // The outline runs clockwise from the top-left corner: top, right, bottom, left.
                // Each interior edge is three cubic curves, and the sign of the middle one picks a
                // tab or a notch.
                Path path = new Path();
                path.moveTo(left_offset, top_offset);

                // With last_row_bumps[j] true, the middle curve's control points go p5 above
                // top_offset, into the long offset margin, which forms a tab; otherwise they go
                // downward into the piece and form a notch.
                if (i == 0) path.lineTo(bitmap.getWidth() - right_offset, 0);
                else {
                    path.cubicTo(left_offset + p2, top_offset + (last_row_bumps[j] ? 1 : -1) * p3, left_offset + p4, top_offset + (last_row_bumps[j] ? 1 : -1) * p3, left_offset + p1, top_offset);
                    path.cubicTo(left_offset + p3, top_offset - (last_row_bumps[j] ? 1 : -1) * p5, bitmap.getWidth() - right_offset - p3, top_offset - (last_row_bumps[j] ? 1 : -1) * p5, bitmap.getWidth() - right_offset - p1, top_offset);
                    path.cubicTo(bitmap.getWidth() - right_offset - p4, top_offset + (last_row_bumps[j] ? 1 : -1) * p3, bitmap.getWidth() - right_offset - p2, top_offset + (last_row_bumps[j] ? 1 : -1) * p3, bitmap.getWidth() - right_offset, top_offset);
                }
                if (j == cols - 1) path.lineTo(bitmap.getWidth() - right_offset, bitmap.getHeight() - bottom_offset);
                else {
                    // With right_bump true, the middle curve bulges p5 past the right side of the
                    // base square into the long right offset.
                    path.cubicTo(bitmap.getWidth() - right_offset - (right_bump ? 1 : -1) * p3, top_offset + p2, bitmap.getWidth() - right_offset - (right_bump ? 1 : -1) * p3, top_offset + p4, bitmap.getWidth() - right_offset, top_offset + p1);
                    path.cubicTo(bitmap.getWidth() - right_offset + (right_bump ? 1 : -1) * p5, top_offset + p3, bitmap.getWidth() - right_offset + (right_bump ? 1 : -1) * p5, bitmap.getHeight() - bottom_offset - p3, bitmap.getWidth() - right_offset, bitmap.getHeight() - bottom_offset - p1);
                    path.cubicTo(bitmap.getWidth() - right_offset - (right_bump ? 1 : -1) * p3, bitmap.getHeight() - bottom_offset - p4, bitmap.getWidth() - right_offset - (right_bump ? 1 : -1) * p3, bitmap.getHeight() - bottom_offset - p2, bitmap.getWidth() - right_offset, bitmap.getHeight() - bottom_offset);
                }

                // Both copies hold only the top and right edges at this point. twoSidesPath stays
                // that way. threeSidesNoBottomPath later gets the left edge and skips the bottom one.
                // threeSidesNoLeftPath is copied after the bottom edge, so it lacks the left edge.
                piece.threeSidesNoBottomPath = new Path(path);
                piece.twoSidesPath = new Path(path);

                // The bottom edge mirrors the top edge: with bottom_bump true the middle curve
                // bulges p5 below the base square.
                if (i == rows - 1) path.lineTo(left_offset, bitmap.getHeight() - bottom_offset);
                else {
                    path.cubicTo(bitmap.getWidth() - right_offset - p2, bitmap.getHeight() - bottom_offset - (bottom_bump ? 1 : -1) * p3, bitmap.getWidth() - right_offset - p4, bitmap.getHeight() - bottom_offset - (bottom_bump ? 1 : -1) * p3, bitmap.getWidth() - right_offset - p1, bitmap.getHeight() - bottom_offset);
                    path.cubicTo(bitmap.getWidth() - right_offset - p3, bitmap.getHeight() - bottom_offset + (bottom_bump ? 1 : -1) * p5, left_offset + p3, bitmap.getHeight() - bottom_offset + (bottom_bump ? 1 : -1) * p5, left_offset + p1, bitmap.getHeight() - bottom_offset);
                    path.cubicTo(left_offset + p4, bitmap.getHeight() - bottom_offset - (bottom_bump ? 1 : -1) * p3, left_offset + p2, bitmap.getHeight() - bottom_offset - (bottom_bump ? 1 : -1) * p3, left_offset, bitmap.getHeight() - bottom_offset);
                }

                piece.threeSidesNoLeftPath = new Path(path);
                // threeSidesNoBottomPath jumps to the bottom-left corner without drawing the bottom edge,
                // then receives the same left edge as the full outline.
                piece.threeSidesNoBottomPath.moveTo(left_offset, bitmap.getHeight() - bottom_offset);

                // The first column has a straight left edge, so the full outline simply closes,
                // and threeSidesNoBottomPath draws a straight line up to the start.
                if (j == 0) {
                    path.close();
                    piece.threeSidesNoBottomPath.lineTo(left_offset, top_offset);
                } else {
                    path.cubicTo(left_offset + (left_bump ? 1 : -1) * p3, bitmap.getHeight() - bottom_offset - p2, left_offset + (left_bump ? 1 : -1) * p3, bitmap.getHeight() - bottom_offset - p4, left_offset, bitmap.getHeight() - bottom_offset - p1);
                    path.cubicTo(left_offset - (left_bump ? 1 : -1) * p5, bitmap.getHeight() - bottom_offset - p3, left_offset - (left_bump ? 1 : -1) * p5, top_offset + p3, left_offset, top_offset + p1);
                    path.cubicTo(left_offset + (left_bump ? 1 : -1) * p3, top_offset + p4, left_offset + (left_bump ? 1 : -1) * p3, top_offset + p2, left_offset, top_offset);

                    piece.threeSidesNoBottomPath.cubicTo(left_offset + (left_bump ? 1 : -1) * p3, bitmap.getHeight() - bottom_offset - p2, left_offset + (left_bump ? 1 : -1) * p3, bitmap.getHeight() - bottom_offset - p4, left_offset, bitmap.getHeight() - bottom_offset - p1);
                    piece.threeSidesNoBottomPath.cubicTo(left_offset - (left_bump ? 1 : -1) * p5, bitmap.getHeight() - bottom_offset - p3, left_offset - (left_bump ? 1 : -1) * p5, top_offset + p3, left_offset, top_offset + p1);
                    piece.threeSidesNoBottomPath.cubicTo(left_offset + (left_bump ? 1 : -1) * p3, top_offset + p4, left_offset + (left_bump ? 1 : -1) * p3, top_offset + p2, left_offset, top_offset);
                }

                // The full outline is the one the piece starts with; restore code may later switch
                // it to one of the partial outlines.
                piece.fourSidesPath = path;
                piece.path = path;

                // The neighbours get the opposite flag, so where this piece has a tab the next one
                // has a notch. Example: right_bump true gives the right neighbour left_bump false,
                // a short left offset and an inward curve.
                left_bump = !right_bump;
                last_row_bumps[j] = !bottom_bump;

                // The piece keeps this canvas so that its bitmap can be drawn on again later.
                Canvas pieceCanvas = new Canvas(bitmap);
                piece.canvas = pieceCanvas;
                // The inverse fill covers everything outside the outline, which the SRC_OUT paint
                // clears. The fill type is set back because the same Path object is stored as
                // fourSidesPath and path.
                path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                pieceCanvas.drawPath(path, paint);
                path.setFillType(Path.FillType.EVEN_ODD);
                // The light stroke is drawn on a shifted copy and the dark stroke on the outline
                // itself, which gives a two-tone edge.
                Path shiftedPath = new Path();
                path.transform(PuzzlePiece.matrix, shiftedPath);

                pieceCanvas.drawPath(shiftedPath, PuzzlePiece.lighterBorderPaint);
                pieceCanvas.drawPath(path, PuzzlePiece.darkerBorderPaint);

                piece.setImageBitmap(bitmap);
                // x and y are the bitmap's top-left corner in image coordinates, offsets included;
                // for the example above, x is 250.
                piece.x = x - left_offset;
                piece.y = y - top_offset;
                piece.col = j;
                piece.row = i;
                piece.width = PuzzlePiece.basicLength + left_offset + right_offset;
                piece.height = PuzzlePiece.basicLength + top_offset + bottom_offset;

                piece.offset[LEFT] = left_offset;
                piece.offset[TOP] = top_offset;
                piece.offset[RIGHT] = right_offset;
                piece.offset[BOTTOM] = bottom_offset;

                // Row-major index equal to the list position; getPiece, the neighbour lookups in
                // onCreate and the saved bump arrays all depend on this.
                piece.index = j + i * cols;
                pieces.add(piece);

                x += PuzzlePiece.basicLength;
            }
            y += PuzzlePiece.basicLength;
        }
        return pieces;
    }

    /**
     * Linear search by stored index that returns null when no piece matches. If the search throws,
     * the current state is saved and the activity returns to the in-progress list.
     */
    PuzzlePiece getPiece(int index) {
        try {
            for (PuzzlePiece piece : pieces)
                if (piece.index == index)
                    return piece;
        }
        catch(Exception x) {
            savePuzzleData();
            exit(true);
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit window surface with alpha, matching the pieces' ARGB_8888 bitmaps.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // floatingButton is null until setup has finished, so the first start leaves binding to
        // the setup Runnable; later starts bind here with a new connection.
        if(floatingButton != null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
                    floatingButton.musicService = binder.getService();

                    if (floatingButton.jukeBox != null && floatingButton.jukeBox.isShowing()) {
                        floatingButton.jukeBox.music = floatingButton.musicService;
                        floatingButton.musicService.jukeBox = floatingButton.jukeBox;
                        floatingButton.jukeBox.setCurrentTrack();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {}
            };

            bindService(new Intent(this, MusicService.class), connection, BIND_AUTO_CREATE);
        }

        // Click and alert players are created only when sound is on and are shared through
        // TouchListener's static fields.
        if(MainMenu.soundEnabled) {
            click = MediaPlayer.create(this, R.raw.click);
            alert = MediaPlayer.create(this, R.raw.alert);

            TouchListener.click = click;
            TouchListener.alert = alert;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The connection is cleared after unbinding so that onStart and the setup Runnable make a
        // new binding next time.
        if(connection != null)
            unbindService(connection);
        connection = null;

        if(floatingButton != null) {
            // Removes the references the service and the jukebox hold to each other while the
            // activity is stopped.
            if (floatingButton.musicService != null)
                floatingButton.musicService.jukeBox = null;
            floatingButton.musicService = null;

            if (floatingButton.jukeBox != null)
                floatingButton.jukeBox.music = null;
        }

        // Players are released only if onStart created them, and the static references in
        // TouchListener are cleared along with them.
        if(MainMenu.soundEnabled && click != null) {
            click.release();
            alert.release();

            click = null;
            alert = null;

            TouchListener.click = null;
            TouchListener.alert = null;
        }
    }

    /**
     * A completed game is removed from the progress records. Otherwise progress is saved, unless
     * exit cleared shouldDataBeSaved. Listeners, lists and views are then detached so the pieces
     * drop their references to one another and to the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(completed)
            removeFromPuzzleInProgress();

        if(pieces != null) {
            if(!completed && shouldDataBeSaved)
                savePuzzleData();

            try {
                for (PuzzlePiece piece : pieces) {
                    piece.setOnTouchListener(null);
                    piece.listener.pieces = null;
                    piece.listener.piecesInScrollPane = null;
                    piece.listener.attachedPieces = null;
                    piece.listener = null;
                }
                pieces.clear();
                piecesInScrollPane.clear();
                floatingButton.setOnClickListener(null);
                canvas.removeAllViews();
                scrollPane.removeAllViews();
                banner.setAdListener(null);
            } catch (NullPointerException e) {
            }
        }

        // Fields are cleared even when setup never finished; the static animation fields of
        // TouchListener are reset as well.
        pieces = null;
        piecesInScrollPane = null;
        horizontalScrollView = null;
        verticalScrollView = null;
        canvas = null;
        scrollCanvas = null;
        layout = null;
        scrollPane = null;
        scrollView = null;
        pinchListener = null;
        banner = null;
        floatingButton = null;
        TouchListener.piecesToAnimate = null;
        TouchListener.animator = null;
    }

    /**
     * Removes the entry with this URL from the in-progress list and deletes the progress file. It
     * then updates this picture's entry in its category file: status back to STORED and best
     * result raised. Each file step swallows its own errors.
     */
    void removeFromPuzzleInProgress() {
        String name = "puzzle_in_progress";
        File file = new File(getFilesDir(), name);

        try {
            FileInputStream fi = new FileInputStream(file);
            ObjectInputStream oi = new ObjectInputStream(fi);
            ArrayList<ImageData> images = (ArrayList<ImageData>) oi.readObject();

            oi.close();
            fi.close();

            for (ImageData image : images) {
                if (image.URL.equals(URL)) {
                    images.remove(image);
                    break;
                }
            }

            FileOutputStream fo = new FileOutputStream(file);
            ObjectOutputStream oo = new ObjectOutputStream(fo);
            oo.writeObject(images);

            oo.close();
            fo.close();
        }
        catch(Exception x) {
        }

        String filename = URL.replace("/", "-");
        File infoFile = new File(getFilesDir(), filename + "info");
        infoFile.delete();

        String categoryFileName = null;
        switch (category) {
            case MainMenu.USER:
                categoryFileName = "user_pictures";
                break;
            case MainMenu.CATEGORY_1:
                categoryFileName = "category1";
                break;
            case MainMenu.CATEGORY_2:
                categoryFileName = "category2";
                break;
            case MainMenu.CATEGORY_3:
                categoryFileName = "category3";
                break;
            case MainMenu.CATEGORY_4:
                categoryFileName = "category4";
                break;
            case MainMenu.CATEGORY_5:
                categoryFileName = "category5";
                break;
            case MainMenu.CATEGORY_6:
                categoryFileName = "category6";
                break;
            case MainMenu.CATEGORY_7:
                categoryFileName = "category7";
                break;
            case MainMenu.CATEGORY_8:
                categoryFileName = "category8";
                break;
        }

        File categoryFile = new File(getFilesDir(), categoryFileName);
        ImageData entry = null;

        try {
            FileInputStream fi = new FileInputStream(categoryFile);
            ObjectInputStream oi = new ObjectInputStream(fi);
            ArrayList<ImageData> images = (ArrayList<ImageData>) oi.readObject();
            oi.close();
            fi.close();

            // Entries are matched by id; the loop stops at the first match.
            for (ImageData image : images)
                if (image.id == id) {
                    entry = image;
                    // best result index by puzzle size and rotation
                    int index = 0;

                    // Completion turns status 4 back into 1, also for a new game of a status 1
                    // picture, whose entry was set to 4 when it started.
                    if (status == MainMenu.STORED || status == MainMenu.STORED_IN_PROGRESS)
                        entry.status = MainMenu.STORED;
                    // Chooses the result constant for this grid size and for whether rotation was
                    // on; rows * cols is the same whichever way the grid was swapped.
                    switch(rows * cols) {
                        case 600:
                            if(!canRotate) index = MainMenu.SIMPLE_600;
                            else index = MainMenu.ROTATION_600;
                            break;
                        case 486:
                            if(!canRotate) index = MainMenu.SIMPLE_486;
                            else index = MainMenu.ROTATION_486;
                            break;
                        case 384:
                            if(!canRotate) index = MainMenu.SIMPLE_384;
                            else index = MainMenu.ROTATION_384;
                            break;
                        case 294:
                            if(!canRotate) index = MainMenu.SIMPLE_294;
                            else index = MainMenu.ROTATION_294;
                            break;
                        case 216:
                            if(!canRotate) index = MainMenu.SIMPLE_216;
                            else index = MainMenu.ROTATION_216;
                            break;
                        case 150:
                            if(!canRotate) index = MainMenu.SIMPLE_150;
                            else index = MainMenu.ROTATION_150;
                            break;
                        case 96:
                            if(!canRotate) index = MainMenu.SIMPLE_96;
                            else index = MainMenu.ROTATION_96;
                            break;
                        case 54:
                            if(!canRotate) index = MainMenu.SIMPLE_54;
                            else index = MainMenu.ROTATION_54;
                            break;
                        case 24:
                            if(canRotate) index = MainMenu.ROTATION_24;
                            else index = MainMenu.SIMPLE_24;
                    }
                    // bestResult is only ever raised, so replaying with a lower-ranked setting
                    // keeps the earlier result.
                    if (entry.bestResult < index)
                        entry.bestResult = index;
                    break;
                }

            // && binds tighter than ||: the picture file is deleted for a USER picture with no
            // entry, or for any RANDOM game.
            if (entry == null && category == MainMenu.USER || status == MainMenu.RANDOM)
                new File(getFilesDir(), URL.replace("/", "-")).delete();

            FileOutputStream fo = new FileOutputStream(categoryFile);
            ObjectOutputStream oo = new ObjectOutputStream(fo);
            oo.writeObject(images);
            oo.close();
            fo.close();
        } catch (Exception x) {
        }
    }

    /**
     * Writes the full game state to the progress file. While the attacher thread runs the
     * attachment lists are incomplete, so nothing is written then. Canvas pieces fill arrays
     * aligned by j; bump, rotation and compensation arrays cover every piece by list position. Any
     * error leaves the previous file in place.
     */
    void savePuzzleData() {
        if(pieceAttacherThread != null && pieceAttacherThread.isAlive())
            return;
        try {
            int n = piecesInScrollPane.size();
            int[] indexesInScrollPane = new int[n];
            for (int i = 0; i < n; i++)
                indexesInScrollPane[i] = piecesInScrollPane.get(i).index;

            // The number of canvas pieces is every piece minus those in the strip.
            n = pieces.size() - piecesInScrollPane.size();
            int[] indexes = new int[n];
            float[] x = new float[n], y = new float[n];
            boolean[] movable = new boolean[n];
            int[][] attachedPieces = new int[n][];
            int[] min_left_margin = new int[n];
            int[] max_left_margin = new int[n];
            int[] min_top_margin = new int[n];
            int[] max_top_margin = new int[n];
            n = pieces.size();
            boolean[] top_bumps = new boolean[n];
            boolean[] right_bumps = new boolean[n];
            boolean[] bottom_bumps = new boolean[n];
            boolean[] left_bumps = new boolean[n];
            int[] rotation = new int[n];
            int[] compensation = new int[n];
            int j = 0;

            for (int i = 0; i < n; i++) {
                PuzzlePiece piece = pieces.get(i);
                int top = piece.offset[TOP];
                int right = piece.offset[RIGHT];
                int bottom = piece.offset[BOTTOM];
                int left = piece.offset[LEFT];

                // offsets as they were before rotation
                int angle = (int)piece.getRotation();
                // Undoes the rotation mapping from initializePiece. After a 90 degree turn, the
                // original TOP sits in RIGHT, RIGHT in BOTTOM, BOTTOM in LEFT and LEFT in TOP, so
                // reading them back gives the bumps as splitImage cut them.
                switch(angle) {
                    case 90:
                        top = piece.offset[RIGHT];
                        right = piece.offset[BOTTOM];
                        bottom = piece.offset[LEFT];
                        left = piece.offset[TOP];
                        break;
                    case 180:
                        top = piece.offset[BOTTOM];
                        right = piece.offset[LEFT];
                        bottom = piece.offset[TOP];
                        left = piece.offset[RIGHT];
                        break;
                    case 270:
                        top = piece.offset[LEFT];
                        right = piece.offset[TOP];
                        bottom = piece.offset[RIGHT];
                        left = piece.offset[BOTTOM];
                }

                // A bump is recorded only for a long offset; short and border offsets both give
                // false, which matches how splitImage reads these arrays.
                top_bumps[i] = (top == PuzzlePiece.longOffset);
                right_bumps[i] = (right == PuzzlePiece.longOffset);
                bottom_bumps[i] = (bottom == PuzzlePiece.longOffset);
                left_bumps[i] = (left == PuzzlePiece.longOffset);

                // Without rotation, both arrays stay all zeros.
                if(canRotate) {
                    rotation[i] = (int) piece.getRotation();
                    compensation[i] = piece.horizontalCompensation;
                }

                if (piece.isOnCanvas) {
                    movable[j] = piece.movable;
                    indexes[j] = piece.index;
                    x[j] = piece.getTranslationX();
                    y[j] = piece.getTranslationY();
                    min_left_margin[j] = piece.listener.minLeftMargin;
                    min_top_margin[j] = piece.listener.minTopMargin;
                    max_left_margin[j] = piece.listener.maxLeftMargin;
                    max_top_margin[j] = piece.listener.maxTopMargin;

                    attachedPieces[j] = new int[piece.listener.attachedPieces.size()];
                    int k = 0;
                    for (PuzzlePiece p : piece.listener.attachedPieces) {
                        attachedPieces[j][k] = p.index;
                        k++;
                    }
                    j++;
                }
            }

            // The piece count is stored as rows * cols, which onCreate maps back to a grid
            // together with vertical and rotated.
            PuzzleData data = new PuzzleData(rows * cols, indexesInScrollPane, indexes, x, y, top_bumps, right_bumps, bottom_bumps, left_bumps, attachedPieces, movable, canRotate, rotation, compensation, min_left_margin, min_top_margin, max_left_margin, max_top_margin, vertical, rotated);
            String filename = URL.replace("/", "-");
            File infoFile = new File(getFilesDir(), filename + "info");
            // Written beside the info file, then put in its place, so a failed write keeps the last save.
            File written = new File(getFilesDir(), filename + "info.new");
            FileOutputStream fo = new FileOutputStream(written);
            ObjectOutputStream oo = new ObjectOutputStream(fo);
            oo.writeObject(data);
            oo.close();
            fo.close();
            written.renameTo(infoFile);
        }
        catch(Exception x) {}
    }

    /**
     * A completed game is removed from the progress records rather than saved. Otherwise the same
     * arrays as in savePuzzleData go into the Bundle under the keys onCreate reads, and the file
     * is written too. Before setup finishes, piecesInScrollPane is null and nothing is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(completed)
            removeFromPuzzleInProgress();
        else {
            if(piecesInScrollPane == null)
                return;
            int n = piecesInScrollPane.size();
            int[] indexesInScrollPane = new int[n];
            for(int i = 0; i < n; i++)
                indexesInScrollPane[i] = piecesInScrollPane.get(i).index;

            n = pieces.size() - piecesInScrollPane.size();
            int[] indexes = new int[n];
            float[] x = new float[n], y = new float[n];
            boolean[] movable = new boolean[n];
            int[][] attachedPieces = new int[n][];
            int[] min_left_margin = new int[n];
            int[] max_left_margin = new int[n];
            int[] min_top_margin = new int[n];
            int[] max_top_margin = new int[n];
            n = pieces.size();
            boolean[] top_bumps = new boolean[n];
            boolean[] right_bumps = new boolean[n];
            boolean[] bottom_bumps = new boolean[n];
            boolean[] left_bumps = new boolean[n];
            int[] rotation = new int[n];
            int []compensation = new int[n];
            int j = 0;
            for (int i = 0; i < n; i++) {
                PuzzlePiece piece = pieces.get(i);
                int top = piece.offset[TOP];
                int right = piece.offset[RIGHT];
                int bottom = piece.offset[BOTTOM];
                int left = piece.offset[LEFT];

                // offsets as they were before rotation
                int angle = (int)piece.getRotation();
                switch(angle) {
                    case 90:
                        top = piece.offset[RIGHT];
                        right = piece.offset[BOTTOM];
                        bottom = piece.offset[LEFT];
                        left = piece.offset[TOP];
                        break;
                    case 180:
                        top = piece.offset[BOTTOM];
                        right = piece.offset[LEFT];
                        bottom = piece.offset[TOP];
                        left = piece.offset[RIGHT];
                        break;
                    case 270:
                        top = piece.offset[LEFT];
                        right = piece.offset[TOP];
                        bottom = piece.offset[RIGHT];
                        left = piece.offset[BOTTOM];
                }

                top_bumps[i] = (top == PuzzlePiece.longOffset);
                right_bumps[i] = (right == PuzzlePiece.longOffset);
                bottom_bumps[i] = (bottom == PuzzlePiece.longOffset);
                left_bumps[i] = (left == PuzzlePiece.longOffset);

                if(canRotate) {
                    rotation[i] = (int) piece.getRotation();
                    compensation[i] = piece.horizontalCompensation;
                }

                if (piece.isOnCanvas) {
                    movable[j] = piece.movable;
                    indexes[j] = piece.index;
                    x[j] = piece.getTranslationX();
                    y[j] = piece.getTranslationY();
                    min_left_margin[j] = piece.listener.minLeftMargin;
                    min_top_margin[j] = piece.listener.minTopMargin;
                    max_left_margin[j] = piece.listener.maxLeftMargin;
                    max_top_margin[j] = piece.listener.maxTopMargin;

                    attachedPieces[j] = new int[piece.listener.attachedPieces.size()];
                    int k = 0;
                    for (PuzzlePiece p : piece.listener.attachedPieces) {
                        attachedPieces[j][k] = p.index;
                        k++;
                    }
                    j++;
                }
            }
            // onCreate reads n_pieces, vertical and rotated directly; the remaining keys are read
            // in the setup Runnable and in splitImage.
            outState.putInt("n_pieces", rows * cols);
            outState.putBoolean("vertical", vertical);
            outState.putBoolean("rotated", rotated);
            outState.putIntArray("scroll_pane_pieces_indexes", indexesInScrollPane);
            outState.putIntArray("canvas_pieces_indexes", indexes);
            outState.putFloatArray("canvas_pieces_x", x);
            outState.putFloatArray("canvas_pieces_y", y);
            outState.putBooleanArray("top_bumps", top_bumps);
            outState.putBooleanArray("right_bumps", right_bumps);
            outState.putBooleanArray("bottom_bumps", bottom_bumps);
            outState.putBooleanArray("left_bumps", left_bumps);
            outState.putBooleanArray("movable", movable);
            // Each canvas position gets its own key, so the attacher thread can look up the list
            // for indexes[i] by i.
            for(int i = 0; i < attachedPieces.length; i++)
                outState.putIntArray("attached_pieces_" + i, attachedPieces[i]);
            outState.putBoolean("can_rotate", canRotate);
            outState.putIntArray("min_left_margin", min_left_margin);
            outState.putIntArray("min_top_margin", min_top_margin);
            outState.putIntArray("max_left_margin", max_left_margin);
            outState.putIntArray("max_top_margin", max_top_margin);
            // Rotation data is stored only when rotation is on, matching the branch in onCreate
            // that reads it.
            if(canRotate) {
                outState.putIntArray("rotation", rotation);
                outState.putIntArray("compensation", compensation);
            }
            // Also writes the progress file, so the game can be resumed from the in-progress list
            // as well as from this Bundle.
            savePuzzleData();
        }
    }
}
