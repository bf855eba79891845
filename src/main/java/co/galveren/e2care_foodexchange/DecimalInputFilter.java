/*
 * Limits decimal places by checking edits against the first '.' or ',' in the existing text. A
 * second separator is refused, other edits ending at or before the separator pass, and input after
 * it is refused once decimalDigits digits follow.
 */
package co.galveren.e2care_foodexchange;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter 
{
	private final int decimalDigits;

	public DecimalInputFilter(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		int dotPos = -1;
		int len = dest.length();
		for (int i = 0; i < len; i++) {
			char c = dest.charAt(i);
			if (c == '.' || c == ',') {
				dotPos = i;
				break;
			}
		}
		if (dotPos >= 0) {

			// protects against many dots
			if (source.equals(".") || source.equals(","))  {
				return "";
			}
			if (dend <= dotPos) {
				return null;
			}
			// With 2 digits allowed, "3.1" gives 3 - 1 = 2 and is accepted, while "3.14" gives 3
			// and is refused.
			if (len - dotPos > decimalDigits) {
				return "";
			}
		}
		return null;
	}

}
