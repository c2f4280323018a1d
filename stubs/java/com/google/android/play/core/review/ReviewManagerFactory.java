// Stand-in for Play Core 1.x ReviewManagerFactory (not served here): makes a ReviewManager.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
