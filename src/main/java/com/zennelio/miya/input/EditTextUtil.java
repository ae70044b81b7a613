package com.zennelio.miya.input;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.zennelio.miya.uitls.emoji.EmojiUtil;

/**
 * Input setup of profile and group text fields.
 */
public final class EditTextUtil {

	private EditTextUtil() {
	}

	/**
	 * Makes edit drop emoji characters that are typed or pasted; its other filters stay.
	 */
	public static void setEmojiFilter(EditText edit) {
		InputFilter[] old = edit.getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String input = source.subSequence(start, end).toString();
				if (!EmojiUtil.containsEmoji(input)) {
					return null;
				}
				StringBuilder sb = new StringBuilder(input.length());
				for (int i = 0; i < input.length();) {
					int cp = input.codePointAt(i);
					if (!EmojiUtil.containsEmoji(new String(Character.toChars(cp)))) {
						sb.appendCodePoint(cp);
					}
					i += Character.charCount(cp);
				}
				return sb.toString();
			}
		};
		edit.setFilters(filters);
	}

	/**
	 * Name and description fields: both refuse emoji.
	 */
	public static void setupInput(EditText name, EditText description) {
		setEmojiFilter(name);
		setEmojiFilter(description);
	}
}
