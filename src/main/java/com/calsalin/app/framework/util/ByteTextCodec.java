/*
 * Converts between byte arrays and text in one of two forms chosen by mode, so text must be
 * decoded with the same mode it was encoded with.
 */
package com.calsalin.app.framework.util;

import android.util.Base64;

/**
 * Turns cipher bytes into text and back: mode 0 is Base64, any other mode is lower-case hex.
 */
public class ByteTextCodec {

	public static String encode(byte[] data, int mode) {
		if (mode == 0) {
			return Base64.encodeToString(data, Base64.NO_WRAP);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff makes negative bytes print as two digits, so -1 becomes ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] decode(String text, int mode) {
		if (mode == 0) {
			return Base64.decode(text, Base64.NO_WRAP);
		}
		// Each pair of hex digits gives one byte, and an odd final character is not read.
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
