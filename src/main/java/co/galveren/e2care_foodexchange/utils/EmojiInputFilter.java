/*
 * Rejects an edit when any inserted char is a surrogate half or an OTHER_SYMBOL char, such as
 * emoji. Returning "" drops the whole insertion, and null keeps it unchanged.
 */
package co.galveren.e2care_foodexchange.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class EmojiInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        for (int i = start; i < end; i++) {
            int type = Character.getType(source.charAt(i));

            if (type == Character.SURROGATE
                    || type == Character.OTHER_SYMBOL) {
                return "";
            }
        }

        return null;
    }
}
