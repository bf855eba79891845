package co.galveren.e2care_foodexchange.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * EditText输入范围控制类
 */
public class MinMaxInputFilter implements InputFilter {
    private int min, max;

    public MinMaxInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public MinMaxInputFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Remove the span being replaced from the current text.
            String remaining = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            // Insert the new characters at the cursor so the whole resulting value is checked, not
            // only the typed part.
            int input = Integer.parseInt(remaining.substring(0, dstart) + source.toString() + remaining.substring(dstart, remaining.length()));
            if (isInRange(min, max, input)) return null;
            // A value below the range is kept while more digits can still bring it into range,
            // for example 4 on the way to 45 with bounds 10 and 50, but not 6.
            for (long low = input * 10L, high = low + 9; input > 0 && low <= Math.max(min, max); low *= 10, high = high * 10 + 9) {
                if (high >= Math.min(min, max)) return null;
            }
        } catch (NumberFormatException nfe) {
        }
        // An empty or non-numeric result, or one that no further digits bring into range, is
        // rejected.
        return "";
    }

    private boolean isInRange(int bound1, int bound2, int value) {
        // Bounds are inclusive and may be given in either order.
        return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
    }
}
