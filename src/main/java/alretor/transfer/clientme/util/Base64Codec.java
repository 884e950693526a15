/*
 * Base64 encoder and decoder. encode packs each three bytes into a 24-bit number and emits four
 * alphabet characters, padding a short last group with '='. decode gathers six bits per character
 * and writes a byte each time eight bits are available.
 */
package alretor.transfer.clientme.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 encoding (RFC 2045 alphabet, no line breaks). Strings are taken and given as UTF-8.
 */
public final class Base64Codec {

	private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public final String encode(byte[] data) {
		// This is the exact output size: 5 bytes give (5+2)/3*4 = 8 characters.
		StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
		for(int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if(i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if(i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			out.append(alphabet.charAt(n >> 18 & 63)).append(alphabet.charAt(n >> 12 & 63));
			// A last group of one byte, such as 0x4D, makes n = 0x4D0000, which gives 'T', 'Q' and
			// two '=' signs.
			out.append(i + 1 < data.length ? alphabet.charAt(n >> 6 & 63) : '=');
			out.append(i + 2 < data.length ? alphabet.charAt(n & 63) : '=');
		}
		return out.toString();
	}

	public final String encode(String value) {
		try {
			return encode(value.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e) {
			return encode(value.getBytes());
		}
	}

	/**
	 * Characters outside the alphabet are skipped, and decoding stops at the first '='.
	 */
	public final String decode(String value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0;
		int count = 0;
		for(int i = 0; i < value.length() && value.charAt(i) != '='; i++) {
			int digit = alphabet.indexOf(value.charAt(i));
			if(digit >= 0) {
				bits = bits << 6 | digit;
				count += 6;
				// For "TQ" the 12 bits yield one byte, 0x4D, and the 4 spare bits are dropped when
				// the loop ends.
				if(count >= 8) {
					count -= 8;
					out.write(bits >> count & 0xff);
				}
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch(UnsupportedEncodingException e) {
			return new String(out.toByteArray());
		}
	}
}
