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
            String temp = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            // Insert the new characters at the cursor so the whole resulting value is checked, not
            // only the typed part.
            int input = Integer.parseInt(temp.substring(0, dstart) + source.toString() + temp.substring(dstart, temp.length()));
            if (isInRange(min, max, input)) return null;
        } catch (NumberFormatException nfe) {
        }
        // An empty or non-numeric result is rejected.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // Bounds are inclusive and may be given in either order.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
