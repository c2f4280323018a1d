/*
 * Serializable record of one puzzle's saved state: the piece count, which pieces sit in the scroll
 * pane or on the canvas with their coordinates, and each piece's edge bumps, attachments,
 * movability, rotation and margin limits, plus the rotation and orientation flags. The constructor
 * stores each array reference as given, so later changes to those arrays show through.
 */
package com.elrilio.games.puzzle;

import java.io.Serializable;

class PuzzleData implements Serializable {
    int nPieces;
    int[] piecesInScrollPaneIndexes; // piecesInScrollPane[i] = index
    int[] piecesOnCanvasIndexes; // piecesOnCanvas[i] = index
    float[] piecesOnCanvasX;
    float[] piecesOnCanvasY;
    boolean[] topBumps;
    boolean[] rightBumps;
    boolean[] bottomBumps;
    boolean[] leftBumps;
    int[][] attachedPieces;
    boolean[] movable;
    boolean canRotate;
    int[] rotation;
    int[] compensation;
    int[] minLeftMargin;
    int[] maxLeftMargin;
    int[] minTopMargin;
    int[] maxTopMargin;
    boolean vertical;
    boolean rotated;

    /**
     * Parameter order is minLeftMargin, minTopMargin, maxLeftMargin, maxTopMargin, unlike the
     * field order, so callers must pass the margins in this sequence.
     */
    PuzzleData(int nPieces, int[] piecesInScrollPaneIndexes, int[] piecesOnCanvasIndexes,
               float[] piecesOnCanvasX, float[] piecesOnCanvasY, boolean[] topBumps,
               boolean[] rightBumps, boolean[] bottomBumps, boolean[] leftBumps,
               int[][] attachedPieces, boolean[] movable, boolean canRotate, int[] rotation,
               int[] compensation, int[] minLeftMargin, int[] minTopMargin, int[] maxLeftMargin,
               int[] maxTopMargin, boolean vertical, boolean rotated) {
        this.nPieces = nPieces;
        this.piecesInScrollPaneIndexes = piecesInScrollPaneIndexes;
        this.piecesOnCanvasIndexes = piecesOnCanvasIndexes;
        this.piecesOnCanvasX = piecesOnCanvasX;
        this.piecesOnCanvasY = piecesOnCanvasY;
        this.topBumps = topBumps;
        this.rightBumps = rightBumps;
        this.bottomBumps = bottomBumps;
        this.leftBumps = leftBumps;
        this.attachedPieces = attachedPieces;
        this.movable = movable;
        this.canRotate = canRotate;
        this.rotation = rotation;
        this.compensation = compensation;
        this.minLeftMargin = minLeftMargin;
        this.maxLeftMargin = maxLeftMargin;
        this.minTopMargin = minTopMargin;
        this.maxTopMargin = maxTopMargin;
        this.vertical = vertical;
        this.rotated = rotated;
    }
}
