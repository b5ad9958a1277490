/*
 * Encodes a value for a URL query as UTF-8, turning spaces into plus signs. Null gives an empty
 * string, so callers can concatenate without checks.
 */
package com.ixrorio.hsp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

	/**
	 * UTF-8 URL encoding; null gives an empty string.
	 */
	public static String getSafeUrlEncodedString(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
