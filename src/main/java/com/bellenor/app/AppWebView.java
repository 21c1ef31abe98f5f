/*
 * Tracks whether vertical scrolling has been clamped at the top edge. The flag is set here and
 * never cleared automatically, so callers reset it per gesture and read it afterwards.
 */
package com.bellenor.app;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that remembers whether the current gesture pulled past the top edge.
 */
public class AppWebView extends WebView {

    /** Set once the content was over-scrolled at the top. */
    private boolean overTop;

    public AppWebView(final Context context) {
        super(context);
    }

    public boolean isOverTop() {
        return overTop;
    }

    /** Clears the flag, e.g. at the start of a new gesture. */
    public void resetOverTop() {
        overTop = false;
    }

    @Override
    protected void onOverScrolled(final int x, final int y,
        final boolean clampedX, final boolean clampedY) {
        super.onOverScrolled(x, y, clampedX, clampedY);
        // A clamped vertical scroll at y of zero or less means the top edge was hit.
        if (clampedY && y <= 0) {
            overTop = true;
        }
    }
}
