package com.zennelio.miya.uitls.emoji;

/**
 * Unicode emoji in message text: texts may carry them as literal "\\uXXXX" escapes, which parse
 * turns back into characters; containsEmoji tells whether a text holds any.
 */
public final class EmojiUtil {

	private EmojiUtil() {
	}

	/**
	 * Replaces the literal escapes "\\uXXXX" in text with their characters; null gives "".
	 */
	public static String parse(String text) {
		if (text == null) {
			return "";
		}
		if (text.indexOf("\\u") < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, i + 6)) {
				sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int start, int end) {
		if (end > s.length()) {
			return false;
		}
		for (int i = start; i < end; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether text holds an emoji character (pictographs outside the basic plane, the symbol and
	 * dingbat blocks, or the emoji joiner and variation selector).
	 */
	public static boolean containsEmoji(String text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			if (isEmoji(cp)) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	static boolean isEmoji(int cp) {
		return cp >= 0x1F000 || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF)
				|| cp == 0x200D || cp == 0xFE0F || cp == 0x3030 || cp == 0x303D;
	}
}
