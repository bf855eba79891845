package co.galveren.e2care_foodexchange;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a field to a plain decimal number with at most maxIntegerDigits digits before the point
 * and maxDecimalDigits after it. With (5, 2), "12345.67", "12." and ".5" pass, "123456" and
 * "1.234" are refused. An edit that would break the rule is dropped.
 */
public class NumberInputFilter implements InputFilter {
    private final String mPattern;

    public NumberInputFilter(int maxIntegerDigits, int maxDecimalDigits) {
        mPattern = "[0-9]{0," + maxIntegerDigits + "}(\\.[0-9]{0," + maxDecimalDigits + "})?";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Checks the whole text as it would read after this edit.
        StringBuilder result = new StringBuilder(dest);
        result.replace(dstart, dend, source.subSequence(start, end).toString());

        if (result.toString().matches(mPattern)) {
            return null;
        }
        // A refused deletion keeps the removed text; a refused insertion adds nothing.
        if (source.length() == 0) {
            return dest.subSequence(dstart, dend);
        }
        return "";
    }
}
