/*
 * Shows a dimmed full-screen overlay that walks the player through a three-step tutorial on top of
 * the game layout. The constructor attaches the overlay, cuts a white bitmap to the outline of the
 * given piece, and places that piece, a finger, an arrow and a caption. It then fades the overlay
 * in, and only after that does it install itself as touch listener. Each later touch raises
 * counter: the first touch shows a pinch-and-zoom image, the second fans out floating buttons, and
 * the third fades the caption and tears everything down. A failed build and the last step share
 * the same teardown, which clears ScrollPaneTouchListener.tutorial and shows puzzle.floatingButton
 * again.
 */
package com.elrilio.games.puzzle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class Tutorial extends RelativeLayout implements View.OnTouchListener {
	ImageView finger, arrow;
	ImageView puzzlePiece, zoom;
	/**
	 * Vertical shift that depends on the piece's top offset. It is longOffset - shortOffset for a
	 * short top, longOffset for a flat top, and otherwise stays at 0. For example, with longOffset
	 * 20 and shortOffset 8 it is 12.
	 */
	int topMargin;
	/**
	 * Supplied by the caller and used only in step two to place the fanned buttons and the finger.
	 */
	int floatingButtonMargin, floatingButtonSize;
	RelativeLayout mainLayout;
	TextView text;
	FloatingActionButton optionsButton, exit, color, hint, music;
	/**
	 * Number of touches handled so far. Values 1 to 3 select a step; later touches, such as taps
	 * during the final fade, raise it with no effect.
	 */
	int counter;

	/**
	 * Builds a bare layout with no children, no background and no touch listener.
	 */
	public Tutorial(Context context) {
		super(context);
	}

	/**
	 * row and col are the grid's row and column counts, not an index. piece supplies the size,
	 * offsets, rotation and grid position used for the outline.
	 */
	public Tutorial(Context context, RelativeLayout mainLayout, PuzzlePiece
			piece, int row, int col, int floatingButtonMargin, int floatingButtonSize) {
		super(context);
		this.floatingButtonMargin = floatingButtonMargin;
		this.floatingButtonSize = floatingButtonSize;
		this.mainLayout = mainLayout;

		Resources resources = getResources();
		// Filling the parent lets the translucent background dim the whole game layout.
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setBackgroundColor(resources.getColor(R.color.transparent_black));
		// The overlay is attached before its children are built, so the catch block can always
		// detach it again.
		this.mainLayout.addView(this);

		try {
			// The bitmap covers the piece's full size including its knob offsets; the path below
			// cuts it down to the piece shape.
			Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources,
					R.drawable.white), piece.width, piece.height, true);

			// Only exact values of 90, 180 and 270 remap the border flags; any other angle leaves
			// them as computed from the grid position.
			int rotation = (int)piece.getRotation();

			int offsetTop = piece.offset[Puzzle.TOP];
			int offsetBottom = piece.offset[Puzzle.BOTTOM];
			int offsetLeft = piece.offset[Puzzle.LEFT];
			int offsetRight = piece.offset[Puzzle.RIGHT];

			boolean firstRow = true, lastRow = true, firstColumn = true, lastColumn = true;
			// border pieces have no curvature for the corresponding side
			if (piece.row != 0) firstRow = false;
			// col and row are counts, so the last column index is col - 1 and the last row index
			// is row - 1.
			if (piece.col != col - 1) lastColumn = false;
			if (piece.row != row - 1) lastRow = false;
			if (piece.col != 0) firstColumn = false;

			// rotation of piece 0, 90, 180, or 270 degrees, if necessary
			if (rotation == 90) {
				// The temporaries keep the original flags, because each assignment below reads a
				// flag that an earlier one overwrites. At 90 degrees the right side takes the old
				// top flag, the top takes the old left, the left takes the old bottom and the
				// bottom takes the old right.
				boolean lastColumnTemp = lastColumn;
				boolean firstRowTemp = firstRow;
				boolean firstColumnTemp = firstColumn;
				boolean lastRowTemp = lastRow;

				lastColumn = firstRowTemp;
				firstRow = firstColumnTemp;
				firstColumn = lastRowTemp;
				lastRow = lastColumnTemp;
			} else if (rotation == 180) {
				// At 180 degrees opposite sides swap: right with left, top with bottom.
				boolean lastColumnTemp = lastColumn;
				boolean firstRowTemp = firstRow;
				boolean firstColumnTemp = firstColumn;
				boolean lastRowTemp = lastRow;

				lastColumn = firstColumnTemp;
				firstRow = lastRowTemp;
				firstColumn = lastColumnTemp;
				lastRow = firstRowTemp;
			} else if (rotation == 270) {
				// At 270 degrees the right side takes the old bottom flag, the top takes the old
				// right, the left takes the old top and the bottom takes the old left.
				boolean lastColumnTemp = lastColumn;
				boolean firstRowTemp = firstRow;
				boolean firstColumnTemp = firstColumn;
				boolean lastRowTemp = lastRow;

				lastColumn = lastRowTemp;
				firstRow = lastColumnTemp;
				firstColumn = firstRowTemp;
				lastRow = firstColumnTemp;
			}

			// The body's top-left corner inside the bitmap sits past the left and top knob
			// offsets.
			float x1 = offsetLeft;
			float y1 = offsetTop;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float cX, cY;
			// Curve constants are fractions of basicLength. For basicLength 100 they come to top ≈
			// 39.4, down 10, width3 ≈ 7.5, width6 ≈ 45.0 and width12 40.
			float top = PuzzlePiece.basicLength / 2.54f;
			float down = PuzzlePiece.basicLength / 10.0f;
			float width3 = PuzzlePiece.basicLength / 13.33f;
			float width6 = PuzzlePiece.basicLength / 2.22f;
			float width12 = PuzzlePiece.basicLength / 2.5f;

			// The bitmap must carry alpha so the wipe below can leave transparent pixels outside
			// the outline.
			bitmap.setHasAlpha(true);

			Path path = new Path();

			path.moveTo(x1, y1);

			if (firstRow) path.lineTo((bitmap.getWidth() - offsetRight), 0.0f);
			else {
				// knobs bulge outwards for long offsets, inwards otherwise
				int sign = offsetTop == PuzzlePiece.longOffset ? 1 : -1;
				// A knobbed edge is three cubic segments: a shoulder, the knob, then a shoulder.
				// The knob's control points sit width12 past the edge, on the side chosen by sign.
				cX = x1 + down;
				cY = y1 + sign * width3;
				path.cubicTo(cX, cY, x1 + width6, y1 + sign * width3, x1 + top, y1);
				cX = x1 + width3;
				cY = y1 - sign * width12;
				path.cubicTo(cX, cY, (width - offsetRight) - width3,
						y1 - sign * width12, (width - offsetRight) - top, y1);
				cX = (width - offsetRight) - width6;
				cY = y1 + sign * width3;
				path.cubicTo(cX, cY, (width - offsetRight) - down, y1 + sign * width3,
						(width - offsetRight), y1);
			}

			if (lastColumn) path.lineTo((bitmap.getWidth() - offsetRight), (bitmap.getHeight() - offsetBottom));
			else {
				// The right edge follows the same three-segment pattern running downwards. Its
				// knob lies at x plus sign times width12, so a long right offset bulges to the
				// right.
				int sign = offsetRight == PuzzlePiece.longOffset ? 1 : -1;
				cX = (width - offsetRight) - sign * width3;
				cY = y1 + down;
				path.cubicTo(cX, cY, (width - offsetRight) - sign * width3, y1 + width6,
						(width - offsetRight), y1 + top);
				cX = (width - offsetRight) + sign * width12;
				cY = y1 + width3;
				path.cubicTo(cX, cY, (width - offsetRight) + sign * width12,
						(height - offsetBottom) - width3, (width - offsetRight),
						(height - offsetBottom) - top);
				cX = (width - offsetRight) - sign * width3;
				cY = (height - offsetBottom) - width6;
				path.cubicTo(cX, cY, (width - offsetRight) - sign * width3, (height -
						offsetBottom) - down, (width - offsetRight), (height - offsetBottom));
			}

			if (lastRow) path.lineTo(x1, (bitmap.getHeight() - offsetBottom));
			else {
				// The bottom edge runs from right to left, so the shoulder order is mirrored
				// compared with the top edge.
				int sign = offsetBottom == PuzzlePiece.longOffset ? 1 : -1;
				cX = (width - offsetRight) - down;
				cY = (height - offsetBottom) - sign * width3;
				path.cubicTo(cX, cY, (width - offsetRight) - width6, (height -
						offsetBottom) - sign * width3, (width - offsetRight) - top, (height - offsetBottom));
				cX = (width - offsetRight) - width3;
				cY = (height - offsetBottom) + sign * width12;
				path.cubicTo(cX, cY, x1 + width3,
						(height - offsetBottom) + sign * width12, x1 + top, (height - offsetBottom));
				cX = x1 + width6;
				cY = (height - offsetBottom) - sign * width3;
				path.cubicTo(cX, cY, x1 + down, (height - offsetBottom) - sign * width3, x1, (height - offsetBottom));
			}

			if (firstColumn) path.close();
			else {
				// The left edge runs from bottom to top and ends exactly at (x1, y1), which joins
				// the outline without an explicit close.
				int sign = offsetLeft == PuzzlePiece.longOffset ? 1 : -1;
				cX = x1 + sign * width3;
				cY = (height - offsetBottom) - down;
				path.cubicTo(cX, cY, x1 + sign * width3,
						(height - offsetBottom) - width6, x1, (height - offsetBottom) - top);
				cX = x1 - sign * width12;
				cY = (height - offsetBottom) - width3;
				path.cubicTo(cX, cY, x1 - width12 * sign, y1 + width3, x1, y1 + top);
				cX = x1 + sign * width3;
				cY = y1 + width6;
				path.cubicTo(cX, cY, x1 + width3 * sign, y1 + down, x1, y1);
			}

			Paint paint = new Paint();
			// With an inverse fill the paint covers everything outside the outline. SRC_OUT keeps
			// source only where the destination is transparent; since the white bitmap is opaque,
			// the outside becomes transparent and a white silhouette of the piece remains.
			PorterDuffXfermode wipe = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
			paint.setXfermode(wipe);
			paint.setAntiAlias(true);
			Canvas canvas = new Canvas(bitmap);
			path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			canvas.drawPath(path, paint);

			puzzlePiece = new ImageView(context);
			puzzlePiece.setImageBitmap(bitmap);
			addView(puzzlePiece);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
					puzzlePiece.getLayoutParams();

			// A long top offset matches neither branch, so topMargin keeps its default of 0.
			if (piece.offset[Puzzle.TOP] == PuzzlePiece.shortOffset)
				topMargin = PuzzlePiece.longOffset - PuzzlePiece.shortOffset;
			else if (piece.offset[Puzzle.TOP] == 0) topMargin = PuzzlePiece.longOffset;

			// The piece sits a fifteenth of basicLength below Puzzle.screenHeight plus topMargin,
			// and a fifth of basicLength from the left.
			layoutParams.topMargin = Puzzle.screenHeight + topMargin +
					Math.round(PuzzlePiece.basicLength / 15.0f);
			layoutParams.leftMargin = Math.round(PuzzlePiece.basicLength / 5.0f);
			puzzlePiece.setLayoutParams(layoutParams);

			finger = new ImageView(context);
			finger.setImageDrawable(ResourcesCompat.getDrawable(resources,
					R.drawable.tutorial_finger_h, null));
			addView(finger);

			layoutParams = (RelativeLayout.LayoutParams)finger.getLayoutParams();
			float size = resources.getDimension(R.dimen.icons_big);
			int iconSize = Math.round(size);
			layoutParams.width = iconSize;
			layoutParams.height = iconSize;
			layoutParams.topMargin = Puzzle.screenHeight + PuzzlePiece.basicLength -
					Math.round(iconSize / 1.5f);
			// The finger goes to the right of the piece, at 1.7 × basicLength / 5 plus the bitmap
			// width. For basicLength 100 and width 140 that is 174.
			layoutParams.leftMargin = Math.round(PuzzlePiece.basicLength / 5.0f * 1.7f + width);
			finger.setLayoutParams(layoutParams);

			arrow = new ImageView(context);
			arrow.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.tutorial_arrow,
					null));
			addView(arrow);

			layoutParams = (RelativeLayout.LayoutParams)arrow.getLayoutParams();
			size = resources.getDimension(R.dimen.icons_big) * 1.2f;
			iconSize = Math.round(size);
			layoutParams.width = iconSize;
			layoutParams.height = iconSize;
			// The arrow's bottom lands shortOffset above the piece's top edge, so it points down
			// at the piece.
			layoutParams.topMargin = Puzzle.screenHeight + topMargin + Math.round(PuzzlePiece.basicLength / 15.0f) -
					iconSize - PuzzlePiece.shortOffset;
			layoutParams.leftMargin = Math.round(x1 + PuzzlePiece.basicLength / 6.0f +
					PuzzlePiece.basicLength / 2.0f);
			arrow.setLayoutParams(layoutParams);

			text = new TextView(context);
			text.setText(resources.getString(R.string.drag_pieces));
			text.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.dialog_background_4, null));
			text.setTextColor(resources.getColor(R.color.black));
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.track_text));
			int padding = (int)resources.getDimension(R.dimen.margins_4);
			text.setPadding(padding, padding, padding, padding);
			addView(text);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// iconSize here is the arrow's enlarged size (1.2 × icons_big), so the caption sits
			// 2.5 arrow heights above the arrow's reference line.
			params.topMargin = Puzzle.screenHeight + topMargin + Math.round(PuzzlePiece.basicLength / 15.0f) -
					PuzzlePiece.shortOffset - Math.round(iconSize * 2.5f);
			params.leftMargin = PuzzlePiece.basicLength / 2;
			params.rightMargin = PuzzlePiece.basicLength / 3;
			text.setLayoutParams(params);

			// The fade starts before the listener is added, but its end callback still fires
			// later. Touches are wired only at that end, so taps during the fade-in don't advance
			// the steps.
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
			fadeIn.setDuration(300);
			fadeIn.start();
			fadeIn.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					setOnTouchListener(Tutorial.this);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
		} catch (Throwable t) {
			// The context may be a wrapper, so it is unwrapped one level to reach the Puzzle
			// activity; any other context type fails the cast.
			Puzzle puzzle = (Puzzle)(context instanceof Puzzle ? context : ((ContextWrapper)
					context).getBaseContext());
			// This teardown matches the end of step three. It detaches the overlay, drops every
			// view reference, and restores normal play input and the floating button.
			setOnTouchListener(null);
			removeAllViews();
			this.mainLayout.removeView(this);
			this.mainLayout = null;
			finger = null;
			arrow = null;
			puzzlePiece = null;
			zoom = null;
			text = null;
			optionsButton = null;
			exit = null;
			color = null;
			hint = null;
			music = null;
			ScrollPaneTouchListener.tutorial = false;
			puzzle.floatingButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// A second finger going down is ignored, so a pinch gesture is not counted as an extra
		// step.
		if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
			return false;

		final Context context = view.getContext();
		final Resources resources = getResources();

		counter++;
		if (counter == 1) {
			// Step one swaps the drag demo for the pinch-and-zoom image and keeps the caption in
			// place.
			removeView(puzzlePiece);
			removeView(arrow);
			removeView(finger);

			zoom = new ImageView(context);
			zoom.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.pinch_and_zoom,
					null));
			addView(zoom);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
					zoom.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			int iconSize = Math.round(resources.getDimension(R.dimen.icons_big) * 1.5f);
			layoutParams.width = iconSize;
			layoutParams.height = iconSize;
			// The vertical margin is half the caption's reference height, using 3.5 zoom icon
			// sizes. With ALIGN_PARENT_RIGHT, a right margin of (screenWidth - iconSize) / 2
			// centres the icon; for 1080 and 150 that is 465.
			layoutParams.topMargin = (Puzzle.screenHeight + topMargin + Math.round(PuzzlePiece.basicLength / 15.0f) -
					PuzzlePiece.shortOffset - Math.round(iconSize * 3.5f)) / 2;
			layoutParams.rightMargin = (Puzzle.screenWidth - iconSize) / 2;
			zoom.setLayoutParams(layoutParams);

			text.setText(resources.getString(R.string.pinch_and_zoom));
		} else if (counter == 2) {
			removeView(zoom);

			// Step two shows copies of the options menu. The options button gets a fixed 16 dp
			// shift, and the four others grow from scale 0 while moving out.
			optionsButton = new FloatingActionButton(context);
			addView(optionsButton);

			optionsButton.setImageResource(R.drawable.options);

			float density = resources.getDisplayMetrics().density;
			float shift = 16 * density;
			optionsButton.setTranslationX(shift);
			optionsButton.setTranslationY(shift);

			exit = new FloatingActionButton(context);
			addView(exit);

			exit.setImageResource(R.drawable.home);

			color = new FloatingActionButton(context);
			addView(color);

			color.setImageResource(R.drawable.color);

			music = new FloatingActionButton(context);
			addView(music);

			music.setImageResource(R.drawable.music);

			hint = new FloatingActionButton(context);
			addView(hint);

			hint.setImageResource(R.drawable.hint);
			hint.setBackgroundTintList(ColorStateList.valueOf(Color.YELLOW));

			AnimatorSet set = new AnimatorSet();

			// All four buttons end on a circle of radius 2.5 button sizes from the margin point.
			// Exit ends along x, hint along y, color at 60 degrees and music at 30 degrees. For
			// size 56 (r = 140), color ends near (70, 121.2) and music near (121.2, 70) past the
			// margin.
			ObjectAnimator moveExit = ObjectAnimator.ofFloat(exit,
					View.TRANSLATION_X, floatingButtonMargin, floatingButtonMargin +
					floatingButtonSize * 2.5f * 1);
			// Exit keeps its y and hint keeps its x at the margin, so each moves along a single
			// axis.
			exit.setTranslationY(floatingButtonMargin);
			ObjectAnimator scaleExitX = ObjectAnimator.ofFloat(exit,
					View.SCALE_X, 0.0f, 1.0f);
			ObjectAnimator scaleExitY = ObjectAnimator.ofFloat(exit,
					View.SCALE_Y, 0.0f, 1.0f);

			hint.setTranslationX(floatingButtonMargin);
			ObjectAnimator moveHint = ObjectAnimator.ofFloat(hint,
					View.TRANSLATION_Y, floatingButtonMargin, floatingButtonMargin +
					floatingButtonSize * 2.5f * 1);
			ObjectAnimator scaleHintX = ObjectAnimator.ofFloat(hint,
					View.SCALE_X, 0.0f, 1.0f);
			ObjectAnimator scaleHintY = ObjectAnimator.ofFloat(hint,
					View.SCALE_Y, 0.0f, 1.0f);

			ObjectAnimator moveColorX = ObjectAnimator.ofFloat(color,
					View.TRANSLATION_X, floatingButtonMargin, floatingButtonMargin +
					floatingButtonSize * 2.5f / 2.0f * 1);
			ObjectAnimator moveColorY = ObjectAnimator.ofFloat(color,
					View.TRANSLATION_Y, floatingButtonMargin, floatingButtonMargin +
					floatingButtonSize * 2.5f / 2.0f * (float)Math.sqrt(3.0f) * 1);
			ObjectAnimator scaleColorX = ObjectAnimator.ofFloat(color,
					View.SCALE_X, 0.0f, 1.0f);
			ObjectAnimator scaleColorY = ObjectAnimator.ofFloat(color,
					View.SCALE_Y, 0.0f, 1.0f);

			ObjectAnimator moveMusicX = ObjectAnimator.ofFloat(music,
					View.TRANSLATION_X, floatingButtonMargin, floatingButtonMargin +
					floatingButtonSize * 2.5f / 2.0f * (float)Math.sqrt(3.0f) * 1);
			ObjectAnimator moveMusicY = ObjectAnimator.ofFloat(music,
					View.TRANSLATION_Y, floatingButtonMargin, floatingButtonMargin +
					floatingButtonSize * 2.5f / 2.0f * 1);
			ObjectAnimator scaleMusicX = ObjectAnimator.ofFloat(music,
					View.SCALE_X, 0.0f, 1.0f);
			ObjectAnimator scaleMusicY = ObjectAnimator.ofFloat(music,
					View.SCALE_Y, 0.0f, 1.0f);

			// No duration is set, so the set runs every animator together with the platform
			// default duration.
			set.playTogether(moveExit, scaleExitX, scaleExitY, moveHint, scaleHintX, scaleHintY,
					moveColorX, moveColorY, scaleColorX, scaleColorY, moveMusicX, moveMusicY,
					scaleMusicX, scaleMusicY);
			set.start();

			finger = new ImageView(context);
			finger.setImageDrawable(ResourcesCompat.getDrawable(resources,
					R.drawable.tutorial_finger_d, null));
			addView(finger);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
					finger.getLayoutParams();
			float size = resources.getDimension(R.dimen.icons_big);
			int iconSize = Math.round(size);
			layoutParams.width = iconSize;
			layoutParams.height = iconSize;
			// The finger sits 3.5 button sizes down and 1.25 sizes across from the margin, just
			// beyond the fan.
			layoutParams.topMargin = Math.round(floatingButtonMargin +
					floatingButtonSize * 3.5f * 1);
			layoutParams.leftMargin = Math.round(floatingButtonMargin +
					floatingButtonSize * 2.5f / 2.0f * 1);
			RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)
					text.getLayoutParams();
			finger.setLayoutParams(layoutParams);
			// The caption moves down only if it would overlap the finger, leaving a margins_3 gap
			// below the finger.
			if (textParams.topMargin < layoutParams.topMargin + iconSize +
					resources.getDimension(R.dimen.margins_3))
				textParams.topMargin = layoutParams.topMargin + iconSize +
						Math.round(resources.getDimension(R.dimen.margins_3));

			text.setText(resources.getString(R.string.see_image));
		} else if (counter == 3) {
			// Step three removes the demo buttons and finger and leaves only the enlarged, centred
			// closing caption.
			removeView(optionsButton);
			removeView(exit);
			removeView(hint);
			removeView(music);
			removeView(color);
			removeView(finger);

			text.setText(R.string.enjoy);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.price_text));

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
					text.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// The caption fades out after half a second over 1.5 seconds; the overlay is torn down
			// once the fade ends.
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(text, "alpha", 1.0f, 0.0f);
			fadeOut.setStartDelay(500);
			fadeOut.setDuration(1500);
			fadeOut.start();
			fadeOut.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// The context comes from the touched view, because the overlay's own
					// references are cleared a few lines below.
					Context context = view.getContext();
					final Puzzle puzzle = (Puzzle)(context instanceof Puzzle ? context :
							((ContextWrapper)context).getBaseContext());
					setOnTouchListener(null);
					removeAllViews();
					mainLayout.removeView(Tutorial.this);
					mainLayout = null;
					finger = null;
					arrow = null;
					puzzlePiece = null;
					zoom = null;
					text = null;
					optionsButton = null;
					exit = null;
					color = null;
					hint = null;
					music = null;
					// Clearing the tutorial flag and showing the floating button wait another half
					// second after the overlay is removed.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ScrollPaneTouchListener.tutorial = false;
							puzzle.floatingButton.setVisibility(View.VISIBLE);
						}
					}, 500);
					// Stores "tutorial" as false in the "elrilio.games.puzzle" preferences. Only a
					// completed third step writes this.
					SharedPreferences preferences = puzzle.getSharedPreferences
							("elrilio.games.puzzle", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("tutorial", false);
					editor.apply();
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
		}

		// Every event is left unconsumed, whichever step ran.
		return false;
	}
}
