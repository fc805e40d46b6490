package did.chicapps.onedirection;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    // the width in pixels that a grid's span count is chosen for: the display's portrait width
    public static int getReferenceWidth(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // A 1080x1920 display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // whether the display is now wider than its portrait width, so that more columns fit
    public static boolean shouldScaleColumns(Context ctx) {
        // False in portrait and on a square display.
        return ctx.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(ctx);
    }
}
