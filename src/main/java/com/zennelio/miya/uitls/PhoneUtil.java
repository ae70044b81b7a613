package com.zennelio.miya.uitls;

import java.util.regex.Pattern;

public final class PhoneUtil {

	private static final Pattern MOBILE = Pattern.compile("1[3-9][0-9]{9}");

	private PhoneUtil() {
	}

	/**
	 * Whether phone is a mainland China mobile number: 11 digits starting with 13 to 19.
	 */
	public static boolean isPhone(String phone) {
		return phone != null && MOBILE.matcher(phone.trim()).matches();
	}
}
