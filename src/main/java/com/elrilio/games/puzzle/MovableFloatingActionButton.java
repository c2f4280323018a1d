/*
 * Implements a floating button that the user drags around by changing its RelativeLayout margins,
 * and that snaps to the nearest screen corner when released. A tap without movement instead calls
 * expandOptions, which fans four option buttons out from that corner and switches the button from
 * touch handling to a click handler that collapses them again. init must run first, because it
 * supplies the margins, sizes, layouts and option buttons that every other method reads. The inner
 * listeners share this object's state: currentColor is cycled and saved, hintImage is toggled,
 * musicService is linked to a jukebox, and everything is released on exit.
 */
package com.elrilio.games.puzzle;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.transition.TransitionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

/**
 * The floating action button that can be dragged around the screen, or expanded to display four options.
 * The options are return to the main menu, change the background color, open the jukebox, and display the puzzle image.
 * When released after dragging, the button snaps to the nearest of the four corners of the screen:
 * <br>0 = top left
 * <br>1 = top right
 * <br>2 = bottom left
 * <br>3 = bottom right
 * <br>The constants TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT and BOTTOM_RIGHT can be used
 * to set the corner.
 *
 */

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    /**
     * Offset from the raw touch X to the button's left margin, taken at touch-down so the button
     * keeps the same grip point while dragging.
     */
    float horizontalDelta;
    float verticalDelta;
    /**
     * Margins at touch-down; a move compares the current margins against them to decide whether
     * the gesture is a drag or a tap.
     */
    int startingX;
    int startingY;
    int screenHeight;
    int margin;
    int size;
    /**
     * Set as soon as a move changes either margin; on release it picks between snapping to a
     * corner and expanding the options.
     */
    boolean hasMoved;
    ImageContainer canvas;
    /**
     * Corner the button last snapped to, using the corner constants; expandOptions reads it to
     * choose where the options start and which way they fan.
     */
    int position = TOP_LEFT;
    /**
     * True while the option buttons are shown; onTouch ignores events during that time.
     */
    boolean isExpanded;
    LinearLayout scrollPane;
    DragLayout layout;
    FloatingActionButton exit;
    FloatingActionButton color;
    FloatingActionButton music;
    FloatingActionButton hint;
    /**
     * Non-null only while the puzzle image is displayed; both HintListener and the collapse
     * handler use it to know whether to remove the image and restore the pieces.
     */
    ImageView hintImage;
    /**
     * MusicListener does nothing while this is null, and ExitListener unlinks the jukebox from it.
     */
    MusicService musicService;
    JukeBox jukeBox;
    /**
     * Index of the current background in startColors and endColors; ColorListener advances it with
     * wrap-around and stores it under "color".
     */
    int currentColor;
    /**
     * Read with the same index, so endColors must be at least as long as startColors.
     */
    int[] startColors, endColors;
    ArrayList<PuzzlePiece> pieces;

    /** Constant representing the upper left corner of the screen */
    static final int TOP_LEFT = 0;

    /** Constant representing the upper right corner of the screen */
    static final int TOP_RIGHT = 1;

    /** Constant representing the lower left corner of the screen */
    static final int BOTTOM_LEFT = 2;

    /** Constant representing the lower right corner of the screen */
    static final int BOTTOM_RIGHT = 3;

    /**
     * The constructors only pass through to FloatingActionButton; init has to be called before the
     * button is used.
     */
    public MovableFloatingActionButton(Context context) {
        super(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The initializer method, used to set the values of the required fields
     * @param margin the size of the margin between the screen edge and the corner that the button moves to
     * @param size the size of the button
     * @param screenHeight the number representing the height of the screen
     * @param canvas the ImageContainer on which the puzzle is assembled
     * @param layout the DragLayout
     * @param pieces the ArrayList of the puzzle pieces of the current puzzle
     * @param scrollPane the LinearLayout containing the strip of the puzzle pieces
     * @param currentColor the current color of the background
     * @param startColors the array of color resources used as the centers of the background gradients
     * @param endColors the array of color resources used as the other color of the background gradients
     */
    void init(int margin, int size, int screenHeight, ImageContainer canvas, DragLayout layout, ArrayList<PuzzlePiece> pieces, LinearLayout scrollPane,
              int currentColor, int[] startColors, int[] endColors) {
        this.margin = margin;
        this.size = size;
        this.screenHeight = screenHeight;
        this.canvas = canvas;
        this.layout = layout;
        this.pieces = pieces;
        this.scrollPane = scrollPane;
        this.currentColor = currentColor;
        this.startColors = startColors;
        this.endColors = endColors;
        // Gives the canvas a back-reference to this button.
        canvas.floatingButton = this;
        // Dragging only starts once this listener is attached, so no touch handling happens before
        // the fields above are set.
        setOnTouchListener(this);
        // The four option buttons are created once here and reused on each expansion;
        // expandOptions adds them to the layout and the collapse handler removes them.
        exit = new FloatingActionButton(getContext());
        color = new FloatingActionButton(getContext());
        music = new FloatingActionButton(getContext());
        hint = new FloatingActionButton(getContext());
    }

    /**
     * Dragging moves the button by rewriting its leftMargin and topMargin, so the view must sit in
     * a RelativeLayout.
     */
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false while expanded leaves the event to the view's own handling instead of
        // dragging it.
        if (isExpanded) return false;
        final float x = event.getRawX();
        final float y = event.getRawY();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                hasMoved = false;
                startingX = params.leftMargin;
                startingY = params.topMargin;
                // Example: a touch at raw x 300 on a button with leftMargin 250 gives a delta of
                // 50, so moving the finger to 400 puts the margin at 350.
                horizontalDelta = x - params.leftMargin;
                verticalDelta = y - params.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                if (!hasMoved) {
                    // A release with no movement counts as a tap and opens the options.
                    expandOptions();
                } else {
                    // Snaps by comparing the button's centre with the screen's middle, using
                    // integer division. Example: screenWidth 1080, size 160, margin 40 and
                    // leftMargin 500 give a centre of 580, which is past 540, so leftMargin
                    // becomes 1080 - 160 - 40 = 880 and the button goes right.
                    if (params.leftMargin + size / 2 > Puzzle.screenWidth / 2) {
                        params.leftMargin = Puzzle.screenWidth - size - margin;
                        if (params.topMargin + size / 2 > screenHeight / 2) {
                            params.topMargin = screenHeight - size - margin;
                            position = BOTTOM_RIGHT;
                        } else {
                            params.topMargin = margin;
                            position = TOP_RIGHT;
                        }
                    } else {
                        params.leftMargin = margin;
                        if (params.topMargin + size / 2 > screenHeight / 2) {
                            params.topMargin = screenHeight - size - margin;
                            position = BOTTOM_LEFT;
                        } else {
                            params.topMargin = margin;
                            position = TOP_LEFT;
                        }
                    }
                    // The new margins only take effect once the params are set again.
                    view.setLayoutParams(params);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int xCoordinate = Math.round(x - horizontalDelta);
                // The bounds are strict and checked per axis: when the finger passes an edge, that
                // axis keeps its last margin while the other axis still follows.
                if (xCoordinate > margin && xCoordinate < (Puzzle.screenWidth - size - margin)) {
                    params.leftMargin = xCoordinate;
                }
                int yCoordinate = Math.round(y - verticalDelta);
                if (yCoordinate > margin && yCoordinate < (screenHeight - size - margin)) {
                    params.topMargin = yCoordinate;
                }
                view.setLayoutParams(params);
                // A drag held against an edge from the start leaves both margins unchanged, so it
                // still counts as a tap.
                if (!hasMoved && (Math.abs(params.leftMargin - startingX) > 0 || Math.abs(params.topMargin - startingY) > 0)) {
                    hasMoved = true;
                }
                break;
        }
        // Consuming every event stops the normal click handling here; taps are detected through
        // hasMoved instead.
        return true;
    }

    /**
     * Each call adds the four option buttons to the layout, so it must be paired with the collapse
     * handler set below, which removes them.
     */
    void expandOptions() {
        isExpanded = true;
        layout.addView(exit);
        exit.setImageResource(R.drawable.home);
        layout.addView(color);
        color.setImageResource(R.drawable.color);
        layout.addView(music);
        music.setImageResource(R.drawable.music);
        layout.addView(hint);
        hint.setImageResource(R.drawable.hint);
        int cornerX, cornerY;
        int horizontalDirection = 1;
        int verticalDirection = 1;
        // Uses the corner constants. The two direction signs turn negative on the right and
        // bottom edges so the options always fan toward the middle of the screen.
        switch (position) {
            case TOP_LEFT: cornerX = margin; cornerY = margin; break;
            case TOP_RIGHT: horizontalDirection = -1; cornerX = Puzzle.screenWidth - size - margin; cornerY = margin; break;
            case BOTTOM_LEFT: cornerY = screenHeight - size - margin; cornerX = margin; verticalDirection = -1; break;
            case BOTTOM_RIGHT: horizontalDirection = -1; verticalDirection = -1; cornerX = Puzzle.screenWidth - size - margin; cornerY = screenHeight - size - margin; break;
            default: cornerX = margin; cornerY = margin; break;
        }
        AnimatorSet set = new AnimatorSet();

        // The options sit on a quarter circle of radius 2.5 × size around the corner: exit at 0°
        // along the horizontal edge, music at 30°, color at 60°, and hint at 90° along the
        // vertical edge. Example: size 160 gives radius 400, so color moves by (200, 346.4) and
        // music by (346.4, 200), each multiplied by the direction signs.
        ObjectAnimator exitTranslateX = ObjectAnimator.ofFloat(exit, View.TRANSLATION_X, cornerX, cornerX + (size * 2.5f * horizontalDirection));
        // Exit only moves along X, so its Y is set directly; hint below is the mirror case with a
        // fixed X.
        exit.setTranslationY(cornerY);
        // Each option also grows from scale 0 to 1, and all fourteen animators run together in one
        // set.
        ObjectAnimator exitScaleX = ObjectAnimator.ofFloat(exit, View.SCALE_X, 0f, 1f);
        ObjectAnimator exitScaleY = ObjectAnimator.ofFloat(exit, View.SCALE_Y, 0f, 1f);

        hint.setTranslationX(cornerX);
        ObjectAnimator hintTranslateY = ObjectAnimator.ofFloat(hint, View.TRANSLATION_Y, cornerY, cornerY + (size * 2.5f * verticalDirection));
        ObjectAnimator hintScaleX = ObjectAnimator.ofFloat(hint, View.SCALE_X, 0f, 1f);
        ObjectAnimator hintScaleY = ObjectAnimator.ofFloat(hint, View.SCALE_Y, 0f, 1f);

        ObjectAnimator colorTranslateX = ObjectAnimator.ofFloat(color, View.TRANSLATION_X, cornerX, cornerX + (size * 2.5f / 2f * horizontalDirection));
        ObjectAnimator colorTranslateY = ObjectAnimator.ofFloat(color, View.TRANSLATION_Y, cornerY, cornerY + (size * 2.5f / 2f * (float) Math.sqrt(3) * verticalDirection));
        ObjectAnimator colorScaleX = ObjectAnimator.ofFloat(color, View.SCALE_X, 0f, 1f);
        ObjectAnimator colorScaleY = ObjectAnimator.ofFloat(color, View.SCALE_Y, 0f, 1f);

        ObjectAnimator musicTranslateX = ObjectAnimator.ofFloat(music, View.TRANSLATION_X, cornerX, cornerX + (size * 2.5f / 2f * (float) Math.sqrt(3) * horizontalDirection));
        ObjectAnimator musicTranslateY = ObjectAnimator.ofFloat(music, View.TRANSLATION_Y, cornerY, cornerY + (size * 2.5f / 2f * verticalDirection));
        ObjectAnimator musicScaleX = ObjectAnimator.ofFloat(music, View.SCALE_X, 0f, 1f);
        ObjectAnimator musicScaleY = ObjectAnimator.ofFloat(music, View.SCALE_Y, 0f, 1f);

        set.playTogether(exitTranslateX, exitScaleX, exitScaleY, hintTranslateY, hintScaleX, hintScaleY, colorTranslateX, colorTranslateY, colorScaleX, colorScaleY,
                musicTranslateX, musicTranslateY, musicScaleX, musicScaleY);
        set.start();

        ExitListener exitListener = new ExitListener();
        HintListener hintListener = new HintListener();
        ColorListener colorListener = new ColorListener();
        MusicListener musicListener = new MusicListener();
        exit.setOnClickListener(exitListener);
        color.setOnClickListener(colorListener);
        music.setOnClickListener(musicListener);
        hint.setOnClickListener(hintListener);
        // Removing the touch listener lets taps reach the click listener that collapses the menu.
        setOnTouchListener(null);
        // The collapse undoes the expansion: it clears the option listeners, removes the buttons,
        // restores dragging, and closes any open hint image.
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exit.setOnClickListener(null);
                color.setOnClickListener(null);
                music.setOnClickListener(null);
                hint.setOnClickListener(null);
                layout.removeView(exit);
                layout.removeView(color);
                layout.removeView(music);
                layout.removeView(hint);
                setOnClickListener(null);
                setOnTouchListener(MovableFloatingActionButton.this);
                isExpanded = false;
                if (hintImage != null) {
                    layout.removeView(hintImage);
                    hintImage = null;
                    // The pieces were hidden while the hint was shown, so they are made visible
                    // again here.
                    for (PuzzlePiece p : pieces) {
                        p.setAlpha(1f);
                    }
                }
            }
        });
    }

    /**
     * Cycles the canvas background through the gradient pairs and remembers the choice in shared
     * preferences.
     */
    class ColorListener implements View.OnClickListener {

        public void onClick(View v) {
            final Resources res = getResources();
            // Wraps around at the last entry. Example: with five colors and currentColor 4, it
            // becomes -1, index 0 is used, and the stored value is 0.
            if (currentColor == startColors.length - 1) {
                currentColor = -1;
            }
            final int startColor = res.getColor(startColors[currentColor + 1]);
            final int endColor = res.getColor(endColors[currentColor + 1]);
            GradientDrawable grad = new GradientDrawable();
            grad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            // The gradient radius follows Puzzle.imageWidth, so it scales with the puzzle image.
            grad.setGradientRadius(Puzzle.imageWidth * 1.3f);
            grad.setColors(new int[]{startColor, endColor});
            grad.setDither(true);
            canvas.setBackground(grad);
            // The piece strip gets the gradient's start color as a flat background.
            scrollPane.setBackgroundColor(startColor);
            currentColor++;
            Context context = v.getContext();
            SharedPreferences preferences = context.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("color", currentColor);
            editor.apply();
        }
    }

    /**
     * Toggles a full view of the puzzle image over the board, hiding the pieces while it is shown.
     */
    class HintListener implements View.OnClickListener {

        public void onClick(View v) {
            Context context = v.getContext();
            if (hintImage == null) {
                Bitmap bitmap;
                // Status 0 selects a built-in category drawable by name; any other status loads a
                // file from the app's files directory whose name is the URL with slashes replaced
                // by dashes.
                if (Puzzle.status == 0) {
                    int image;
                    switch (Puzzle.URL) {
                        case "landscape": image = R.drawable.landscape; break;
                        case "nature": image = R.drawable.nature; break;
                        case "city": image = R.drawable.city; break;
                        case "people": image = R.drawable.people; break;
                        case "animal": image = R.drawable.animal; break;
                        case "fantasy": image = R.drawable.fantasy; break;
                        case "monument": image = R.drawable.monument; break;
                        case "colors": image = R.drawable.colors; break;
                        default: image = 0; break;
                    }
                    bitmap = BitmapFactory.decodeResource(context.getResources(), image);
                } else {
                    String filename = Puzzle.URL.replace("/", "-");
                    bitmap = BitmapFactory.decodeFile(new File(context.getFilesDir(), filename).getPath());
                }
                // If decoding gives no bitmap, the click changes nothing.
                if (bitmap == null) return;
                // The pieces are made fully transparent so the image can be seen; they stay hidden
                // until the hint is closed here or by collapsing the menu.
                for (PuzzlePiece p : pieces) {
                    p.setAlpha(0f);
                }
                hintImage = new ImageView(context);
                hintImage.setImageBitmap(bitmap);
                layout.addView(hintImage);
                // A bitmap narrower than the screen is scaled up evenly to the screen width.
                // Example: a 540-pixel-wide bitmap on a 1080-pixel screen gets a scale of 2.
                if (bitmap.getWidth() < Puzzle.screenWidth) {
                    hintImage.setScaleX((float) Puzzle.screenWidth / bitmap.getWidth());
                    hintImage.setScaleY((float) Puzzle.screenWidth / bitmap.getWidth());
                } else hintImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The cast requires the layout to give its children RelativeLayout.LayoutParams.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hintImage.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            } else {
                layout.removeView(hintImage);
                hintImage = null;
                for (PuzzlePiece p : pieces) {
                    p.setAlpha(1f);
                }
            }
        }
    }

    /**
     * Leaves the puzzle for the main menu. It stops input, saves the puzzle, shows a splash
     * layout, drops references to views and media, then starts MainMenu and finishes the activity.
     */
    class ExitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Listeners are detached first so no further taps or drags reach the views being torn
            // down.
            setOnTouchListener(null);
            exit.setOnClickListener(null);
            color.setOnClickListener(null);
            music.setOnClickListener(null);
            hint.setOnClickListener(null);
            TransitionManager.endTransitions(canvas);
            Context exitContext = getContext();
            // The context is either the Puzzle activity itself or a ContextWrapper whose base
            // context is that activity.
            Puzzle activity = exitContext instanceof Puzzle ? (Puzzle) exitContext : (Puzzle) ((ContextWrapper) exitContext).getBaseContext();
            activity.savePuzzleData();
            // The "background" preference, defaulting to 1, selects splash layouts 1 to 4; any
            // other value falls back to layout 5.
            int backgroundSettings = activity.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE)
                    .getInt("background", 1);
            activity.setContentView(backgroundSettings == 1 ? R.layout.splash_layout_1 :
                    backgroundSettings == 2 ? R.layout.splash_layout_2
                            : backgroundSettings == 3 ? R.layout.splash_layout_3
                            : backgroundSettings == 4 ? R.layout.splash_layout_4
                            : R.layout.splash_layout_5);
            musicService.jukeBox = null;
            musicService = null;
            if (jukeBox != null) {
                jukeBox.music = null;
                jukeBox = null;
            }
            // The click and alert players are released only when sound is enabled.
            if (MainMenu.soundEnabled) {
                activity.click.release();
                activity.alert.release();
                activity.click = null;
                activity.alert = null;
                TouchListener.click = null;
                TouchListener.alert = null;
            }
            setOnClickListener(null);
            // Each piece's listener has its piece lists cleared before the listener is dropped.
            for (PuzzlePiece p : activity.pieces) {
                p.setOnTouchListener(null);
                p.listener.pieces = null;
                p.listener.piecesInScrollPane = null;
                p.listener.attachedPieces = null;
                p.listener = null;
            }
            // The lists are emptied and the views removed before the activity fields are set to
            // null.
            activity.pieces.clear();
            activity.piecesInScrollPane.clear();
            activity.canvas.removeAllViews();
            activity.scrollPane.removeAllViews();
            activity.banner.setAdListener(null);
            activity.pieces = null;
            activity.piecesInScrollPane = null;
            activity.horizontalScrollView = null;
            activity.verticalScrollView = null;
            activity.canvas = null;
            activity.scrollCanvas = null;
            activity.layout = null;
            activity.scrollPane = null;
            activity.scrollView = null;
            activity.pinchListener = null;
            activity.banner = null;
            activity.floatingButton = null;
            TouchListener.piecesToAnimate = null;
            TouchListener.animator = null;
            canvas = null;
            layout = null;
            scrollPane = null;
            musicService = null;
            Intent intent = new Intent(activity, MainMenu.class);
            activity.startActivity(intent);
            // Passing 0 for both animations makes the switch to MainMenu appear without a
            // transition.
            activity.overridePendingTransition(0, 0);
            // The puzzle data was already saved above, before this flag is turned off and the
            // activity finishes.
            activity.shouldDataBeSaved = false;
            activity.finish();
        }
    }

    class MusicListener implements View.OnClickListener {

        public void onClick(View v) {
            // The jukebox works the music service, so it opens once the service is connected.
            if (musicService == null)
                return;
            // A new JukeBox is built on every click. It is shown first, then linked to the music
            // service in both directions before the current track is set.
            jukeBox = new JukeBox(getContext());
            jukeBox.show();
            jukeBox.music = musicService;
            musicService.jukeBox = jukeBox;
            jukeBox.setCurrentTrack();
            // Dismissing the dialog clears only the service's reference to it, and only if the
            // service still exists.
            jukeBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (musicService != null) {
                        musicService.jukeBox = null;
                    }
                }
            });
        }
    }
}
