/*
 * Lets the user import a gallery photo as a puzzle picture: pick an image, pan it inside a fixed
 * crop window of 3:2 (landscape) or 2:3 (portrait) proportions, then pay 3 coins to save the
 * cropped result. The path runs pickPhoto, onActivityResult, then setHorizontalLayout or
 * setVerticalLayout, which inflate the cropper screen and, once the views have been measured, size
 * the picture and hand its pan limits to a ZoomLayout. changeOrientation rebuilds the cropper the
 * other way round. importPhoto or cancelImport ends the flow through restoreLayout and loadList.
 * The fields bitmap, ratio, layout and vertical carry the crop state between these steps.
 */
package com.elrilio.games.puzzle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Builds on CategoryMenu, whose sharedPreferences, coins, adapter, loadList, addCoins and listener
 * fields are used throughout; onCreate must run the superclass first so that adapter and the
 * gallery views exist.
 */
public class UserPicturesMenu extends CategoryMenu {

    /**
     * Full-resolution image decoded from the picked URI; importPhoto crops from it, so it must
     * stay set until the import finishes or is cancelled.
     */
    Bitmap bitmap;
    /**
     * Height divided by width of bitmap, for example 3000/4000 = 0.75; every sizing branch below
     * compares it with 2/3, 1.5 or the screen's own height/width ratio.
     */
    float ratio;
    /**
     * ZoomLayout of the cropper screen currently in use; restoreLayout does not reassign it, so
     * importPhoto can still read the last pan and zoom after the gallery screen is back.
     */
    ZoomLayout layout;
    /**
     * True when the portrait (2:3) crop is shown; importPhoto uses it to choose the aspect
     * correction and output size, and changeOrientation uses it to pick the other layout.
     */
    boolean vertical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the gallery adapter the handler used when a stored user picture is deleted.
        adapter.deletePictureListener=new DeletePictureListener();

        findViewById(R.id.photos).setOnTouchListener(iconListener);

    }

    public void pickPhoto(View view) {


        // Request code 1 is sent, but onActivityResult does not check it; any result delivered to
        // this activity is treated as a picked image.
        Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Any exception thrown while launching the picker is swallowed, so the gallery simply
        // stays as it was.
        try {startActivityForResult(intent, 1);}
        catch (Exception ignored) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing intent goes straight back to the gallery through
        // cancelImport.
        if (resultCode==RESULT_OK && data!=null) {
            Uri uri=data.getData();
            try {bitmap=MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);}
            catch (Exception e) {cancelImport(null); return;}
            if (bitmap==null) {cancelImport(null); return;}
            // Chooses the starting crop from the image shape: 4000x3000 gives 0.75, which is ≤ 1,
            // so the landscape crop; 3000x4000 gives 1.33, so the portrait crop.
            ratio=(float)bitmap.getHeight()/bitmap.getWidth();
            if (ratio<=1f) setHorizontalLayout();
            else setVerticalLayout();
        }
        else cancelImport(null);
    }

    /**
     * Shows the cropper with a full-width 3:2 window centred vertically. The picture fills the
     * screen width when it is at least that tall, and pans vertically; otherwise it fills the
     * window height and pans horizontally.
     */
    void setHorizontalLayout() {

        setContentView(R.layout.picture_cropper);
        setBackground(findViewById(R.id.layout), false);

        final ImageView imageView=findViewById(R.id.picture);
        imageView.setImageBitmap(bitmap);
        // Sizing is deferred with post so that it runs after layout, when the views report real
        // sizes; if they still report zero, the import is abandoned.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    imageView.setVisibility(View.VISIBLE);
                    float originalImageWidth = bitmap.getWidth();
                    float originalImageHeight = bitmap.getHeight();
                    layout = findViewById(R.id.zoom_layout);
                    final HorizontalScrollView hScrollView = findViewById(R.id.h_scroll_view);
                    final ScrollView vScrollView = findViewById(R.id.v_scroll_view);
                    int layoutWidth = layout.getWidth();
                    int layoutHeight = layout.getHeight();
                    if (layoutWidth == 0 || layoutHeight == 0) {
                        bitmap = null;
                        cancelImport(null);
                        return;
                    }
                    int scaledWidth;
                    int scaledHeight;
                    float width = layoutWidth;
                    // Height of the picture when it is stretched to the full layout width; it is
                    // replaced in the wide-image branch.
                    scaledHeight = Math.round(width * ratio);
                    // A ratio of at least 2/3 means the image is at least as tall, relative to its
                    // width, as the 3:2 window, so it can fill the width and be panned vertically.
                    if (ratio >= 2f / 3f) {
                        float displayRatio = (float) layoutHeight / layoutWidth;

                        // Detaches the picture from the horizontal scroller so that it can be
                        // re-parented below.
                        while (imageView.getParent() != null)
                            hScrollView.removeView(imageView);
                        // An image taller than the screen itself goes into the vertical ScrollView
                        // so that its overflow can be scrolled.
                        if (ratio > displayRatio) {
                            vScrollView.removeView(hScrollView);
                            vScrollView.addView(imageView);
                            imageView.setAdjustViewBounds(true);
                            // to distinguish it from the situation where imageView's height is too big but ratio of original image is lower than ratio of displayed scaled image
                            layout.isVeryLong = true;
                        }
                        else {
                            // Otherwise the picture sits directly in the ZoomLayout;
                            // adjustViewBounds is turned on only when the bitmap is narrower than
                            // the screen, so that upscaling keeps the aspect ratio.
                            layout.removeView(vScrollView);
                            layout.addView(imageView);
                            if (originalImageWidth < width)
                                imageView.setAdjustViewBounds(true);
                        }
                        imageView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        scaledWidth = layoutWidth;
                    }
                    else {
                        // Wider than 3:2: the horizontal scroller moves directly into the
                        // ZoomLayout, and the picture's height is fixed to the window height.
                        while (hScrollView.getParent() != null)
                            vScrollView.removeView(hScrollView);
                        layout.removeView(vScrollView);
                        layout.addView(hScrollView);
                        // Example: layoutWidth 1080 and ratio 0.5 give scaledHeight 720 and
                        // scaledWidth 1440.
                        scaledHeight = Math.round(width/1.5f);
                        scaledWidth = Math.round(scaledHeight / ratio);
                        imageView.getLayoutParams().height = scaledHeight;
                        // Symmetric pan limits for the centred picture: (1440 − 1080) / 2 = 180 to
                        // the left and −180 to the right.
                        layout.maxLeftTranslation = (scaledWidth - layoutWidth) / 2;
                        layout.maxRightTranslation = -layout.maxLeftTranslation;
                        hScrollView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        // When the bitmap is shorter than the window, so it must be upscaled, the
                        // limits become one-sided: 0 to the left and 1080 − 1440 = −360 to the
                        // right, with canOnlyMoveLeft set and the pivot at the centre.
                        if (originalImageHeight < scaledHeight) {
                            imageView.setAdjustViewBounds(true);
                            layout.maxRightTranslation = layoutWidth - scaledWidth;
                            layout.maxLeftTranslation = 0;
                            layout.canOnlyMoveLeft = true;
                            imageView.setPivotX(width / 2f);
                            imageView.setPivotY(scaledHeight / 2f);
                        }
                        // Scrolls the horizontal scroller so that the visible part lines up with
                        // the chosen left limit.
                        hScrollView.scrollTo((imageView.getWidth() - scaledWidth) / 2 + layout.maxLeftTranslation, 0);
                    }
                    // Top of the crop window, which keeps the window centred: on a 1080x1920
                    // layout the window is 720 tall, so minVLocation is 600 and maxVLocation is
                    // 1320.
                    float cropTop = (layoutHeight - width / 1.5f) / 2f;
                    int minVLocation = Math.round(cropTop);
                    int maxVLocation = Math.round(cropTop + width / 1.5f);
                    Rect backgroundRect = new Rect(0, minVLocation, layoutWidth, maxVLocation);
                    // First overlay: a full-screen alpha-only bitmap with a 1px stroked outline of
                    // the crop window.
                    Bitmap backgroundBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ALPHA_8);
                    Canvas canvas = new Canvas(backgroundBitmap);
                    Paint workPaint = new Paint();
                    workPaint.setStrokeWidth(1f);
                    workPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(backgroundRect, workPaint);
                    ImageView overlay = new ImageView(UserPicturesMenu.this);
                    overlay.setImageBitmap(backgroundBitmap);
                    layout.addView(overlay);
                    workPaint = new Paint();
                    workPaint.setColor(getResources().getColor(R.color.colorPrimary));
                    // Shade above the window, half transparent; a minVLocation of zero or less,
                    // when the layout is shorter than the window, makes createBitmap throw, and
                    // the catch below cancels the import.
                    backgroundBitmap = Bitmap.createBitmap(layoutWidth, minVLocation, Bitmap.Config.ALPHA_8);
                    canvas = new Canvas(backgroundBitmap);
                    backgroundRect = new Rect(0, 0, layoutWidth, minVLocation);
                    canvas.drawRect(backgroundRect, workPaint);
                    overlay = new ImageView(UserPicturesMenu.this);
                    overlay.setImageBitmap(backgroundBitmap);
                    layout.addView(overlay);
                    overlay.setAlpha(0.5f);
                    // Shade below the window, drawn on a full-size bitmap from maxVLocation to the
                    // bottom.
                    backgroundBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ALPHA_8);
                    canvas = new Canvas(backgroundBitmap);
                    backgroundRect = new Rect(0, maxVLocation, layoutWidth, layoutHeight);
                    canvas.drawRect(backgroundRect, workPaint);
                    ImageView lowerShade = new ImageView(UserPicturesMenu.this);
                    lowerShade.setImageBitmap(backgroundBitmap);
                    layout.addView(lowerShade);
                    lowerShade.setAlpha(0.5f);
                    layout.picture = imageView;
                    // Vertical pan limit. If the image is taller than the screen it is half the
                    // overflow past the window; otherwise, for ratio above 2/3, it is the gap
                    // between the centred image top and the window top. With 1080x1920 and ratio
                    // 0.75, scaledHeight is 810, giving 600 − 555 = 45.
                    if (ratio > layoutHeight / width)
                        layout.maxTopTranslation = Math.round((scaledHeight - width / 1.5f) / 2f);
                    else if (ratio > 2f / 3f)
                        layout.maxTopTranslation = minVLocation - (layoutHeight - scaledHeight) / 2;
                    // The bottom limit mirrors the top limit, and the starting position is seeded
                    // from the top and left limits.
                    layout.maxBottomTranslation = -layout.maxTopTranslation;
                    layout.imageWidth = scaledWidth;
                    layout.imageHeight = scaledHeight;
                    layout.layoutWidth = layoutWidth;
                    layout.minVLocation = minVLocation;
                    layout.maxVLocation = maxVLocation;
                    layout.imageTopLocation = layout.maxTopTranslation;
                    layout.imageLeftLocation = layout.maxLeftTranslation;
                    // Marks the landscape crop as current for importPhoto and changeOrientation.
                    vertical = false;
                }
                catch (Exception e) {cancelImport(null);}
            }
        });
    }

    /**
     * Portrait counterpart of setHorizontalLayout, with a 2:3 window whose height is 1.5 times the
     * screen width. Screens too short for that window are handed to
     * setVerticalLayoutWithSpaceAtSides.
     */
    void setVerticalLayout() {

        setContentView(R.layout.picture_cropper);
        setBackground(findViewById(R.id.layout), true);

        final ImageView imageView=findViewById(R.id.picture);
        imageView.setImageBitmap(bitmap);
        imageView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    imageView.setVisibility(View.VISIBLE);
                    float originalWidth = bitmap.getWidth();
                    float originalHeight = bitmap.getHeight();
                    layout = findViewById(R.id.zoom_layout);
                    final HorizontalScrollView hScrollView = findViewById(R.id.h_scroll_view);
                    final ScrollView vScrollView = findViewById(R.id.v_scroll_view);
                    int layoutWidth = layout.getWidth();
                    int layoutHeight = layout.getHeight();
                    if (layoutWidth == 0 || layoutHeight == 0) {
                        bitmap = null;
                        cancelImport(null);
                        return;
                    }
                    int scaledWidth;
                    int scaledHeight;
                    float displayRatio = (float) layoutHeight / layoutWidth;
                    // On a screen whose height/width ratio is below 1.5, a full-width 2:3 window
                    // would not fit vertically; for example, 1600x2000 gives 1.25, so the window
                    // is fitted to the height instead.
                    if (displayRatio < 1.5f) {
                        setVerticalLayoutWithSpaceAtSides(imageView, originalWidth, originalHeight, hScrollView, vScrollView);
                        return;
                    }
                    float width = layoutWidth;
                    scaledHeight = Math.round(width * ratio);
                    // A ratio of at least 1.5 means the image is at least as tall, relative to its
                    // width, as the window: it fills the width and pans vertically. Otherwise it
                    // fills the window height of width × 1.5 and pans horizontally.
                    if (ratio >= 1.5f) {
                        while (imageView.getParent() != null)
                            hScrollView.removeView(imageView);
                        // The same choice as in the landscape layout: taller than the screen
                        // scrolls inside the vertical ScrollView, otherwise the picture is placed
                        // directly in the ZoomLayout.
                        if (ratio > displayRatio) {
                            vScrollView.removeView(hScrollView);
                            vScrollView.addView(imageView);
                            imageView.setAdjustViewBounds(true);
                            layout.isVeryLong = true;
                        }
                        else {
                            while (hScrollView.getParent() != null)
                                vScrollView.removeView(hScrollView);
                            layout.addView(imageView);
                            if (originalWidth < width)
                                imageView.setAdjustViewBounds(true);
                        }
                        imageView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        scaledWidth = layoutWidth;
                    }
                    else {
                        vScrollView.removeView(hScrollView);
                        layout.removeView(vScrollView);
                        layout.addView(hScrollView);
                        // Example: width 1080 and ratio 1.2 give scaledHeight 1620 and scaledWidth
                        // 1350, so the left limit is (1350 − 1080) / 2 = 135.
                        scaledHeight = Math.round(width*1.5f);
                        scaledWidth = Math.round(scaledHeight / ratio);
                        imageView.getLayoutParams().height = scaledHeight;
                        layout.maxLeftTranslation = (scaledWidth - layoutWidth) / 2;
                        layout.maxRightTranslation = -layout.maxLeftTranslation;
                        hScrollView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        if (originalHeight < scaledHeight) {
                            imageView.setAdjustViewBounds(true);
                            layout.maxRightTranslation = layoutWidth - scaledWidth;
                            layout.maxLeftTranslation = 0;
                            layout.canOnlyMoveLeft = true;
                            imageView.setPivotX(width / 2f);
                            imageView.setPivotY(scaledHeight / 2f);
                        }
                        hScrollView.scrollTo((imageView.getWidth() - scaledWidth) / 2 + layout.maxLeftTranslation, 0);
                    }
                    // Window top for 1080x1920: (1920 − 1620) / 2 = 150, so the window spans 150
                    // to 1770; maxVLocation is built from the rounded top.
                    float cropLocation = (layoutHeight - width * 1.5f) / 2f;
                    int minVLocation = Math.round(cropLocation);
                    int maxVLocation = Math.round(minVLocation + width * 1.5f);
                    Rect backgroundRect = new Rect(0, minVLocation, layoutWidth, maxVLocation);
                    Bitmap backgroundBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ALPHA_8);
                    Canvas canvas = new Canvas(backgroundBitmap);
                    Paint workPaint = new Paint();
                    workPaint.setStrokeWidth(1f);
                    workPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(backgroundRect, workPaint);
                    ImageView overlay = new ImageView(UserPicturesMenu.this);
                    overlay.setImageBitmap(backgroundBitmap);
                    layout.addView(overlay);
                    workPaint = new Paint();
                    workPaint.setColor(getResources().getColor(R.color.colorPrimary));
                    backgroundBitmap = Bitmap.createBitmap(layoutWidth, minVLocation, Bitmap.Config.ALPHA_8);
                    canvas = new Canvas(backgroundBitmap);
                    backgroundRect = new Rect(0, 0, layoutWidth, minVLocation);
                    canvas.drawRect(backgroundRect, workPaint);
                    overlay = new ImageView(UserPicturesMenu.this);
                    overlay.setImageBitmap(backgroundBitmap);
                    layout.addView(overlay);
                    overlay.setAlpha(0.5f);
                    backgroundBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ALPHA_8);
                    canvas = new Canvas(backgroundBitmap);
                    backgroundRect = new Rect(0, maxVLocation, layoutWidth, layoutHeight);
                    canvas.drawRect(backgroundRect, workPaint);
                    ImageView lowerShade = new ImageView(UserPicturesMenu.this);
                    lowerShade.setImageBitmap(backgroundBitmap);
                    layout.addView(lowerShade);
                    lowerShade.setAlpha(0.5f);
                    // For an image taller than the screen the limit is half the overflow past the
                    // window; for ratios between 1.5 and the screen ratio it is the window top
                    // minus the centred image top.
                    if (ratio > displayRatio)
                        layout.maxTopTranslation = Math.round((scaledHeight - width * 1.5f) / 2f);
                    else if (ratio > 1.5f)
                        layout.maxTopTranslation = minVLocation - (layoutHeight - scaledHeight) / 2;
                    layout.minVLocation = minVLocation;
                    layout.maxVLocation = maxVLocation;
                    layout.picture = imageView;
                    layout.maxBottomTranslation = -layout.maxTopTranslation;
                    layout.imageWidth = scaledWidth;
                    layout.imageHeight = scaledHeight;
                    layout.layoutWidth = layoutWidth;
                    layout.imageTopLocation = layout.maxTopTranslation;
                    layout.imageLeftLocation = layout.maxLeftTranslation;
                    vertical = true;
                }
                catch (Exception e) {cancelImport(null);}
            }
        });
    }

    /**
     * Portrait crop for short screens: the 2:3 window spans the full height, with width
     * height/1.5, centred between shaded side strips. It is called from inside setVerticalLayout's
     * posted try block, so anything thrown here also cancels the import.
     */
    void setVerticalLayoutWithSpaceAtSides(ImageView imageView, float originalWidth, float originalHeight, HorizontalScrollView hScrollView, ScrollView vScrollView) {
        int layoutWidth = layout.getWidth();
        int layoutHeight = layout.getHeight();
        if (layoutWidth == 0 || layoutHeight == 0) {
            bitmap = null;
            cancelImport(null);
            return;
        }
        int scaledWidth;
        int scaledHeight;
        float width = layoutWidth;
        float height = layoutHeight;
        // Width of each side strip: for 1600x2000 the window is 1333.3 wide, so minHLocation is
        // 133 and maxHLocation is 1466.
        float horizontalSpaceWidth = (width - height / 1.5f) / 2f;
        int minHLocation = Math.round(horizontalSpaceWidth);
        int maxHLocation = Math.round(minHLocation + height / 1.5f);
        // An image at least 2:3 tall is sized to the window width (1600 − 266 = 1334), centred,
        // and scrolled vertically; its top limit is half of its height beyond the screen.
        if (ratio >= 1.5f) {
            scaledWidth = layoutWidth - minHLocation * 2;
            scaledHeight = Math.round(scaledWidth * ratio);
            while (imageView.getParent() != null)
                hScrollView.removeView(imageView);
            while (hScrollView.getParent() != null)
                vScrollView.removeView(hScrollView);
            vScrollView.addView(imageView);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            params.width = scaledWidth;
            params.gravity = Gravity.CENTER;
            layout.maxTopTranslation = (scaledHeight - layoutHeight) / 2;
        }
        else {
            scaledHeight = layoutHeight;
            // Otherwise the image fills the screen height; the left limit adds the strip width, so
            // an edge can travel as far as the window edge. For example, ratio 1.0 gives
            // scaledWidth 2000 and a limit of 200 + 133 = 333.
            scaledWidth = Math.round(height / ratio);
            layout.maxLeftTranslation = (scaledWidth - layoutWidth) / 2 + minHLocation;
            layout.maxRightTranslation = -layout.maxLeftTranslation;
            // An image taller than the screen ratio but below 1.5 is centred directly in the
            // ZoomLayout, bounded by its aspect ratio.
            if (ratio > layoutHeight / width) {
                while (imageView.getParent() != null)
                    hScrollView.removeView(imageView);
                layout.removeView(vScrollView);
                layout.addView(imageView);
                imageView.setAdjustViewBounds(true);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            else {
                while (hScrollView.getParent() != null)
                    vScrollView.removeView(hScrollView);
                layout.removeView(vScrollView);
                layout.addView(hScrollView);
                imageView.getLayoutParams().height = layoutHeight;
                hScrollView.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                // A bitmap shorter than the screen is upscaled, and its pan range runs one way
                // only, from minHLocation to layoutWidth − scaledWidth − minHLocation; otherwise
                // the scroller is aligned with the left limit minus the strip width.
                if (originalHeight < layoutHeight) {
                    imageView.setAdjustViewBounds(true);
                    layout.maxRightTranslation = layoutWidth - scaledWidth - minHLocation;
                    layout.maxLeftTranslation = minHLocation;
                    layout.canOnlyMoveLeft = true;
                    imageView.setPivotX(width / 2f);
                    imageView.setPivotY(height / 2f);
                }
                else hScrollView.scrollTo((imageView.getWidth() - scaledWidth) / 2 + layout.maxLeftTranslation - minHLocation, 0);
            }
        }
        // Overlays as in the other layouts, but the outline is vertical and the shades cover the
        // left strip and the part to the right of maxHLocation.
        Rect backgroundRect = new Rect(minHLocation, 0, maxHLocation, layoutHeight);
        Bitmap backgroundBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(backgroundBitmap);
        Paint workPaint = new Paint();
        workPaint.setStrokeWidth(1f);
        workPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(backgroundRect, workPaint);
        ImageView overlay = new ImageView(this);
        overlay.setImageBitmap(backgroundBitmap);
        layout.addView(overlay);
        workPaint = new Paint();
        workPaint.setColor(getResources().getColor(R.color.colorPrimary));
        backgroundBitmap = Bitmap.createBitmap(minHLocation, layoutHeight, Bitmap.Config.ALPHA_8);
        canvas = new Canvas(backgroundBitmap);
        backgroundRect = new Rect(0, 0, minHLocation, layoutHeight);
        canvas.drawRect(backgroundRect, workPaint);
        overlay = new ImageView(this);
        overlay.setImageBitmap(backgroundBitmap);
        layout.addView(overlay);
        overlay.setAlpha(0.5f);
        backgroundBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ALPHA_8);
        canvas = new Canvas(backgroundBitmap);
        backgroundRect = new Rect(maxHLocation, 0, layoutWidth, layoutHeight);
        canvas.drawRect(backgroundRect, workPaint);
        ImageView lowerShade = new ImageView(this);
        lowerShade.setImageBitmap(backgroundBitmap);
        layout.addView(lowerShade);
        lowerShade.setAlpha(0.5f);
        layout.picture = imageView;
        // The vertical window bounds cover the whole height; the horizontal bounds are stored
        // symmetrically as minHLocation and layoutWidth − minHLocation, rather than the rounded
        // maxHLocation.
        layout.minVLocation = 0;
        layout.maxVLocation = layoutHeight;
        layout.minHLocation = minHLocation;
        layout.maxHLocation = layoutWidth - minHLocation;
        // Tells ZoomLayout that the window is narrower than the screen, so it uses the horizontal
        // bounds as well.
        layout.hasSpaceAtSides = true;
        layout.maxBottomTranslation = -layout.maxTopTranslation;
        layout.imageWidth = scaledWidth;
        layout.imageHeight = scaledHeight;
        layout.layoutWidth = layoutWidth;
        layout.imageTopLocation = layout.maxTopTranslation;
        layout.imageLeftLocation = layout.maxLeftTranslation;
        vertical = true;
    }

    /**
     * Rebuilds the whole cropper in the other orientation from the same bitmap and ratio, so the
     * current pan and zoom are discarded.
     */
    public void changeOrientation (View view) {
        if (vertical) setHorizontalLayout();
        else setVerticalLayout();
    }

    /**
     * Styles the screen from the "background" preference (1–5); other values leave the existing
     * drawables. verticalCrop only chooses the label of the orientation button, which offers the
     * opposite crop.
     */
    void setBackground (View backgroundView, boolean verticalCrop) {

        Button button1 = findViewById(R.id.button1);
        final Button button2 = findViewById(R.id.button2);
        final Button button3 = findViewById(R.id.button3);
        Resources resources = getResources();

        // button1 is null-checked so this also serves screens without the cropper buttons; button2
        // and button3 are used whenever button1 is found.
        if (button1!=null) {
            button1.setText(getString(verticalCrop?R.string.crop_horizontal:R.string.crop_vertical));
            final Drawable coin = resources.getDrawable(R.drawable.coin_3);
            // The coin icon is 40% of button2's minimum height and 1.5 times as wide as it is
            // tall, placed to the right of the text.
            int coinSide = (int)(button2.getMinimumHeight() * 0.4);
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Screen width in dp; below 360 the shorter labels and tighter padding are used.
            float dp = metrics.widthPixels / metrics.density;
            if (dp >= 360) {
                button2.setPaddingRelative(10, 0, 30, 0);
            }
            else {
                button1.setText(getString(verticalCrop ? R.string.crop_horizontal_small : R.string.crop_vertical_small));
                button2.setPaddingRelative(5, 0, 10, 0);
                button2.setText(getString(R.string.crop_import_small));
            }
            coin.setBounds(0, 0, (int)(coinSide*1.5), coinSide);
            button2.setCompoundDrawables(null, null, coin, null);
            // Checked after button3 has been laid out: if its text wraps, the coin on button2
            // moves below the text.
            button3.post(new Runnable() {
                @Override
                public void run() {
                    if (button3.getLineCount()>1) button2.setCompoundDrawables(null,null,null,coin);
                }
            });
        }
        int background=sharedPreferences.getInt("background",1);
        switch (background) {
            case 1:
                backgroundView.setBackground(resources.getDrawable(R.drawable.background1));
                if (button1!=null) {
                    button1.setBackground(resources.getDrawable(R.drawable.button_background_1));
                    button2.setBackground(resources.getDrawable(R.drawable.button_background_1));
                    button3.setBackground(resources.getDrawable(R.drawable.button_background_1));
                }
                break;
            case 2:
                backgroundView.setBackground(resources.getDrawable(R.drawable.background2));
                if (button1!=null) {
                    button1.setBackground(resources.getDrawable(R.drawable.button_background_2));
                    button2.setBackground(resources.getDrawable(R.drawable.button_background_2));
                    button3.setBackground(resources.getDrawable(R.drawable.button_background_2));
                }
                break;
            case 3:
                backgroundView.setBackground(resources.getDrawable(R.drawable.background3));
                if (button1!=null) {
                    button1.setBackground(resources.getDrawable(R.drawable.button_background_3));
                    button2.setBackground(resources.getDrawable(R.drawable.button_background_3));
                    button3.setBackground(resources.getDrawable(R.drawable.button_background_3));
                }
                break;
            case 4:
                backgroundView.setBackground(resources.getDrawable(R.drawable.background4));
                if (button1!=null) {
                    button1.setBackground(resources.getDrawable(R.drawable.button_background_4));
                    button2.setBackground(resources.getDrawable(R.drawable.button_background_4));
                    button3.setBackground(resources.getDrawable(R.drawable.button_background_4));
                }
                break;
            case 5:
                backgroundView.setBackground(resources.getDrawable(R.drawable.background5));
                if (button1!=null) {
                    button1.setBackground(resources.getDrawable(R.drawable.button_background_5));
                    button2.setBackground(resources.getDrawable(R.drawable.button_background_5));
                    button3.setBackground(resources.getDrawable(R.drawable.button_background_5));
                }
                break;
        }
    }

    /**
     * Crops the panned region, scales it down, saves it as a JPEG in app storage and lists it
     * first among the user pictures, charging 3 coins only when the list has been saved.
     */
    public void importPhoto (View view) {
        // Without 3 coins the user stays on the cropper screen and only a dialog is shown.
        if (coins<3) {new AlertDialog(this, getString(R.string.not_enough_coins)).show(); return;}
        // The gallery is restored first; layout still points to the cropper's ZoomLayout, so its
        // crop state can be read below.
        restoreLayout();
        // The scale converts displayed pixels to bitmap pixels, for example 4000 / 1080 ≈ 3.7; the
        // result is used as x, y, width and height for createBitmap.
        int [] croppingArea=layout.getCroppingArea(((float)this.bitmap.getWidth()/layout.imageWidth), vertical);
        // Rounding can leave the area one pixel off the required proportions. Portrait needs width
        // = height / 1.5 (1200 tall with 799 wide gives a difference of 1, so the width becomes
        // 800); landscape needs width = height × 1.5.
        if (vertical) {
            if (croppingArea[3]/1.5 - croppingArea[2] >= 1) croppingArea[2]++;
            else if (croppingArea[3]/1.5 - croppingArea[2] <= -1) croppingArea[3]++;
        } else {
            if (croppingArea[3]*1.5 - croppingArea[2] >= 1) croppingArea[2]++;
            else if (croppingArea[3]*1.5 - croppingArea[2] <= -1) croppingArea[3]++;
        }
        // Shrinks the width or height so the area stays inside the bitmap: x = 10 and width 3995
        // on a 4000-wide bitmap becomes 3990.
        if (croppingArea[0] + croppingArea[2] > this.bitmap.getWidth())
            croppingArea[2] += this.bitmap.getWidth() - croppingArea[0] - croppingArea[2];
        if (croppingArea[1] + croppingArea[3] > this.bitmap.getHeight())
            croppingArea[3] += this.bitmap.getHeight() - croppingArea[1] - croppingArea[3];
        Bitmap cropped = Bitmap.createBitmap(this.bitmap, croppingArea[0], croppingArea[1], croppingArea[2], croppingArea[3]);
        // Crops larger than 1200x800 (landscape) or 800x1200 (portrait) are scaled to exactly that
        // size; smaller crops keep their size.
        if (cropped.getWidth()>1200 && !vertical)
            cropped= Bitmap.createScaledBitmap(cropped, 1200, 800, true);
        if (cropped.getWidth()>800 && vertical)
            cropped= Bitmap.createScaledBitmap(cropped, 800, 1200, true);
        // The counter is saved before the files are written, so each attempt uses a new number and
        // file name, even one that later fails.
        int imported = sharedPreferences.getInt("imported_photos", 0) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("imported_photos", imported);
        editor.apply();
        String path = "user_picture_" + imported;
        File file = new File(getFilesDir(), path);
        // If the JPEG cannot be written, the outer catch only shows a toast: no list entry is
        // made, no coins are taken and loadList is not called.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Saved as JPEG at quality 100.
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
            ImageData imageData;
            // If the list file cannot be read or written, this catch tells the user and deletes the
            // JPEG; no entry is added and no coins are taken. Coins are charged only after the list
            // is rewritten. It is written beside the list and then put in its place, so a failed
            // write keeps the earlier entries.
            try {
                File listFile = new File(getFilesDir(), "user_pictures");
                FileInputStream fileInputStream = new FileInputStream(listFile);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                @SuppressWarnings("unchecked") ArrayList<ImageData> pictures = (ArrayList<ImageData>) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
                imageData = new ImageData(imported, path, STORED, USER, vertical, 0);
                // The new entry is inserted at index 0, so the newest import is listed first.
                pictures.add(0,imageData);
                File written = new File(getFilesDir(), "user_pictures.new");
                fileOutputStream = new FileOutputStream(written);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(pictures);
                objectOutputStream.close();
                fileOutputStream.close();
                written.renameTo(listFile);
                addCoins(-3);
            } catch (Exception e) {
                file.delete();
                Toast.makeText(this, getString(R.string.upload_failed),Toast.LENGTH_SHORT).show();
            }
            // Reloads the gallery after either outcome of the list update.
            loadList();
        }
        catch (Exception e) {Toast.makeText(this, getString(R.string.upload_failed),Toast.LENGTH_SHORT).show();}
    }

    /**
     * Also used as a click handler; internal callers pass null. It returns to the gallery without
     * touching bitmap.
     */
    public void cancelImport (View view) {
        restoreLayout();
        loadList();
    }

    /**
     * Inflates the gallery screen again and wires up its icons, coin counter, reward button and
     * theme fonts, as needed after each cropper session.
     */
    @SuppressWarnings("all")
    void restoreLayout() {

        setContentView(R.layout.your_gallery);
        Resources resources = getResources();
        // Passing true only changes labels if the gallery layout has the cropper buttons.
        setBackground(findViewById(R.id.background), true);

        ImageView imageView = findViewById(R.id.jukebox);
        // The jukebox shows the muted icon when the "music" preference is false; it defaults to
        // true.
        if (!sharedPreferences.getBoolean("music", true))
            imageView.setImageDrawable(resources.getDrawable(R.drawable.no_note));
        imageView.setOnClickListener(jukeboxListener);
        imageView.setOnTouchListener(iconListener);

        imageView = findViewById(R.id.options);
        imageView.setOnClickListener(optionsListener);
        imageView.setOnTouchListener(iconListener);

        imageView = findViewById(R.id.info);
        imageView.setOnClickListener(infoListener);
        imageView.setOnTouchListener(iconListener);

        imageView = findViewById(R.id.coin);
        imageView.setOnClickListener(coinsListener);
        imageView.setOnTouchListener(iconListener);

        findViewById(R.id.photos).setOnTouchListener(iconListener);

        ((TextView)findViewById(R.id.coins)).setText(coins+" ");
        // A stored "coin_width" widens the coin counter; −1 means no width has been stored.
        int newWidth = sharedPreferences.getInt("coin_width", -1);
        if (newWidth!=-1) {
            LinearLayout.LayoutParams params;
            RelativeLayout coinsLayout=findViewById(R.id.coins_layout);
            params=(LinearLayout.LayoutParams)coinsLayout.getLayoutParams();
            params.width=newWidth;
            coinsLayout.setLayoutParams(params);
        }
        // The new ad view copies the visibility of the previous button before adButton is
        // repointed, so this order must stay.
        findViewById(R.id.ad).setVisibility(adButton.getVisibility());
        adButton = findViewById(R.id.ad);
        adButton.setOnClickListener(adListener);
        // Shows the dark reward image while pressed and restores it on release, unless an ad is
        // showing.
        adButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isAdShowing) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: adButton.setImageDrawable(getResources().getDrawable(R.drawable.reward_dark)); break;
                    case MotionEvent.ACTION_UP: adButton.setImageDrawable(getResources().getDrawable(R.drawable.reward)); break;
                }
                // Returning false leaves the event unconsumed, so the click listener still
                // receives it.
                return false;
            }
        });

        Typeface typeface = null;
        int titleSize = 0;
        int itemSize = 0;
        // The same "background" preference picks the font and the title and item sizes.
        int background=sharedPreferences.getInt("background",1);
        switch (background) {
            case 1:
                typeface = ResourcesCompat.getFont(this, R.font.mandalika);
                itemSize = (int)resources.getDimension(R.dimen.font_1);
                titleSize = (int)resources.getDimension(R.dimen.font_big_1);
                break;
            case 2:
                typeface = ResourcesCompat.getFont(this, R.font.toon_town);
                itemSize = (int)resources.getDimension(R.dimen.font_2);
                titleSize = (int)resources.getDimension(R.dimen.font_big_2);
                break;
            case 3:
                typeface = ResourcesCompat.getFont(this, R.font.eurofighter);
                itemSize = (int)resources.getDimension(R.dimen.font_3);
                titleSize = (int)resources.getDimension(R.dimen.font_big_3);
                break;
            case 4:
                typeface = ResourcesCompat.getFont(this, R.font.edosz);
                itemSize = (int)resources.getDimension(R.dimen.font_4);
                titleSize = (int)resources.getDimension(R.dimen.font_big_4);
                break;
            case 5:
                typeface = ResourcesCompat.getFont(this, R.font.due);
                itemSize = (int)resources.getDimension(R.dimen.font_5);
                titleSize = (int)resources.getDimension(R.dimen.font_big_5);
                break;
        }

        TextView title = findViewById(R.id.title);
        title.setTypeface(typeface);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

        TextView import_photo = findViewById(R.id.import_photo);
        import_photo.setTypeface(typeface);
        import_photo.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
    }
}
