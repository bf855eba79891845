package co.galveren.e2care_foodexchange.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * The screen's width (x) and height (y) in density-independent pixels.
     */
    public static Point getScreenDimensionsInDIP(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density));
    }
}
