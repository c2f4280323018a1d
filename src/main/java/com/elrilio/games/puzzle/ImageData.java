/*
 * Serializable record of one puzzle image: id, URL, status, category, orientation flag and best
 * result, plus a description only the seven-argument constructor sets; all fields are
 * package-visible and mutable.
 */
package com.elrilio.games.puzzle;

import java.io.Serializable;

class ImageData implements Serializable {
    int id, status, category, bestResult;
    String URL, description;
    boolean orientation;

    ImageData(int id, String URL, int status, int category, boolean orientation, int bestResult){
        this.id = id;
        this.URL = URL;
        this.status = status;
        this.category = category;
        this.orientation = orientation;
        this.bestResult = bestResult;
    }

    ImageData(int id, String URL, int status, int category, boolean orientation, int bestResult, String description){
        this(id, URL, status, category, orientation, bestResult);
        this.description = description;
    }
}
