package com.ellevik.newplayer.encoding;

import java.nio.charset.Charset;

/**
 * Tags written in an 8-bit Cyrillic code page (windows-1251) are read by the media scanner as
 * ISO-8859-1, so their letters come out as U+0080..U+00FF. These helpers turn such text back.
 */
public final class EncodingUtils {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Charset CP1251 = Charset.forName("windows-1251");

	private EncodingUtils() { }

	/**
	 * Decodes src as windows-1251 when it looks like misread Cyrillic: every char fits in one
	 * byte and chars from U+0080..U+00FF outnumber the ASCII letters. Otherwise src itself comes
	 * back (the same instance), so callers can tell whether anything changed. The last two
	 * arguments are not used.
	 */
	public static String checkAndDecodeIfNeeded(String src, String scratch, byte[] scratchBuf) {
		if (src == null)
			return null;
		int high = 0;
		int ascii = 0;
		for (int i = 0; i < src.length(); i++) {
			final char c = src.charAt(i);
			if (c > 0xFF)
				return src;
			if (c >= 0x80)
				high++;
			else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
				ascii++;
		}
		if (high == 0 || high <= ascii)
			return src;
		return new String(src.getBytes(LATIN1), CP1251);
	}

	/**
	 * The raw tag bytes read in the named charset; null for null.
	 */
	public static String decode(String charsetName, byte[] raw) {
		if (raw == null)
			return null;
		return new String(raw, Charset.forName(charsetName));
	}
}
