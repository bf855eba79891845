/*
 * Limits a text field to a decimal number with at most a set count of digits before and after the
 * point. filter builds the text that the edit would produce and matches it against a regex. On a
 * mismatch it shows an alert, built from the Activity's string resources, that names both limits,
 * and it blocks the edit; otherwise it returns null and the edit goes through.
 */
package co.galveren.e2care_foodexchange.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;

import co.galveren.e2care_foodexchange.R;

public class DecimalDigitsInputFilter implements InputFilter {

    String mPattern;
    Activity mActivity;
    int mDigitsBefore;
    int mDigitsAfter;

    public DecimalDigitsInputFilter (Activity activity, int digitsBefore, int digitsAfter, boolean nonZero){
        this.mActivity = activity;
        mDigitsBefore = digitsBefore;
        mDigitsAfter = digitsAfter;
        // One leading digit, then up to digitsBefore - 1 more, then an optional point with up to
        // digitsAfter digits. With 3 and 2, "123.45", ".5" and "" match, but "1234" and "1.234" do
        // not. digitsBefore must be at least 1, because 0 gives the invalid bound {0,-1}.
        mPattern = "(([0-9]{1})([0-9]{0," + (mDigitsBefore - 1) + "})?)?(\\.[0-9]{0," + mDigitsAfter + "})?";
    }

    /**
     * The given regex is used as it stands; the digit counts only fill in the alert message, so
     * they should describe that pattern.
     */
    public DecimalDigitsInputFilter (Activity activity, int digitsBefore, int digitsAfter, boolean nonZero, String pattern){
        this.mPattern = pattern;
        this.mActivity = activity;
        this.mDigitsBefore = digitsBefore;
        this.mDigitsAfter = digitsAfter;
    }

    @Override
    public CharSequence filter(
            final CharSequence source,
            final int start,
            final int end,
            final Spanned dest,
            final int dstart,
            final int dend) {

        // Splices the typed text into the current text over the replaced range, e.g. typing 5
        // after "12." gives "12.5", so the whole result is checked, not just the new characters.
        StringBuilder destBuilder = new StringBuilder(dest);
        destBuilder = destBuilder.replace(dstart, dend, source
                .subSequence(start, end).toString());

        if (!destBuilder.toString().matches(mPattern)){

            String message = String.format(mActivity.getResources().getString(R.string.invalid_number_msg), mDigitsBefore, mDigitsAfter);
            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getResources().getString(R.string.invalid_number_title))
                    .setNeutralButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            // A deletion has an empty source, so returning the removed range of dest puts that
            // text back; for an insertion, returning "" drops what was typed.
            if (source.length() == 0){
                return dest.subSequence(dstart, dend);
            }
            else
                return "";
        }
        return null;
    }
}
