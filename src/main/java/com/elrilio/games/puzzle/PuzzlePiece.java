/*
 * An image view for a single puzzle piece. It keeps the piece's outline paths, grid row and
 * column, layout offsets and touch listeners, draws a two-tone border along its outline, and sorts
 * by grid position. The border paints and the shift matrix are static and shared by every piece,
 * so they must be set before any piece calls setBorderAndDraw.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import androidx.appcompat.widget.AppCompatImageView;

public class PuzzlePiece extends AppCompatImageView implements Comparable<PuzzlePiece> {
	
	static Paint darkerBorderPaint;
	static Paint lighterBorderPaint;
	static int longOffset;
	static int shortOffset;
	static int basicLength;
	static Matrix matrix;
	
	Path path;
	Canvas canvas;
	Path fourSidesPath;
	Path threeSidesNoLeftPath;
	Path threeSidesNoBottomPath;
	Path twoSidesPath;
	int width;
	int height;
	int[] offset = new int[4];
	int row;
	int col;
	int index;
	int x;
	int y;
	int horizontalCompensation;
	int rotationLeft;
	int rotationTop;
	float newLeftMargin;
	float newTopMargin;
	TouchListener listener;
	ScrollPaneTouchListener scrollListener;
	boolean movable = true;
	boolean isOnCanvas;

	public PuzzlePiece(Context context) {
		
		super(context);
	}

	/**
	 * Needs path and the shared matrix to be set. It first clears everything outside the outline:
	 * SRC_OUT paint with the INVERSE_EVEN_ODD fill. It then restores EVEN_ODD so the borders
	 * follow the outline itself. The lighter border is drawn on a copy of path moved by the
	 * matrix, and the darker border on top at the original position.
	 */
	void setBorderAndDraw() {
		
		canvas = new Canvas();
		
		Paint paint = new Paint();
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
	    paint.setAntiAlias(true);
	    path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
	    canvas.drawPath(path, paint);
	    path.setFillType(Path.FillType.EVEN_ODD);
	    
	    Path shiftedPath = new Path();
	    path.transform(matrix, shiftedPath);
	    canvas.drawPath(shiftedPath, lighterBorderPaint);
	    canvas.drawPath(path, darkerBorderPaint);
	}
	
	/**
	 * Sorts pieces row by row, then by column. A higher row, or the same row with a higher column,
	 * compares greater. Every other case returns -1, including an equal row and column, so 0 is
	 * never returned.
	 */
	@Override
	public int compareTo(PuzzlePiece other) {
		
		if(row > other.row) {
			
			return 1;
		}
		else if(row == other.row && col > other.col) {
			
			return 1;
		}
		else {
			
			return -1;
		}
	}
}
