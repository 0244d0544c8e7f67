package util;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * Density-independent pixels to pixels on this screen.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
