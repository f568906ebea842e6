package io.jf.stp.util;

import android.content.res.Resources;

public class Util {
    /**
     * Converts dp to pixels with the system display metrics, so no context is needed, e.g. 8 dp
     * at density 2.0 gives 16 px.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
