// Stand-in for Play Core 1.x ReviewInfo (not served here): carries nothing.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
