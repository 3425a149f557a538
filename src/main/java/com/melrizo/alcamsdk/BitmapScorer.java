package com.melrizo.alcamsdk;

import android.graphics.Bitmap;

/**
 * Interface with a method to find a score for a Bitmap.
 */
public interface BitmapScorer {
    /**
     * Returns an int score for the given Bitmap.
     */
    int score(Bitmap bm);
}
