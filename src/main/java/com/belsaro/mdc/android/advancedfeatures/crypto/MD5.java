package com.belsaro.mdc.android.advancedfeatures.crypto;

import com.belsaro.mdc.android.log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 digest as text: 32 lower-case hex digits, zero-padded (e.g. "" gives
 * "d41d8cd98f00b204e9800998ecf8427e"). Used to derive the password of a social (Google,
 * Facebook) account from its e-mail, so the same e-mail always gives the same password.
 */
public final class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private MD5() {
	}

	/**
	 * The digest of the UTF-8 bytes of s; a null s gives "". Throws nothing.
	 */
	public static String toMD5(String s) {
		if (s == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
				out[i * 2 + 1] = HEX[digest[i] & 0x0F];
			}
			return new String(out);
		} catch (Exception e) {
			Logger.e(e);
			return "";
		}
	}
}
