/*
 * Compares the app's Hmac over its own Sha1Digest with fixed expected digests, and with the JDK's
 * HmacSHA1 across many message lengths. It then checks that S3Settings.sign returns the Base64 of
 * that MAC keyed by the secret key.
 */
package alretor.transfer.clientme.s3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * HMAC-SHA1 over Sha1Digest, and the S3 signature built on it.
 */
public class SigningTest {

	/**
	 * Calls Hmac in the order it needs: init with the key, then update, then doFinal into a buffer
	 * of getMacSize bytes.
	 */
	private static byte[] hmac(byte[] key, byte[] message) {
		Hmac hmac = new Hmac(new Sha1Digest());
		hmac.init(key);
		hmac.update(message, 0, message.length);
		byte[] out = new byte[hmac.getMacSize()];
		hmac.doFinal(out, 0);
		return out;
	}

	private static byte[] expected(byte[] key, byte[] message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(message);
	}

	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	@Test
	public void hmacSha1MatchesKnownValues() throws Exception {
		byte[] key = new byte[20];
		Arrays.fill(key, (byte) 0x0b);
		assertArrayEquals(hex("b617318655057264e28bc0b6fb378c8ef146be00"), hmac(key, "Hi There".getBytes()));
		assertArrayEquals(hex("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"),
				hmac("Jefe".getBytes(), "what do ya want for nothing?".getBytes()));
		// 80 bytes is longer than the 64-byte SHA-1 block, so this key is hashed before use.
		byte[] longKey = new byte[80];
		Arrays.fill(longKey, (byte) 0xaa);
		assertArrayEquals(hex("aa4ae5e15272d00e95705637ce8a3b55ed402112"),
				hmac(longKey, "Test Using Larger Than Block-Size Key - Hash Key First".getBytes()));
		// Every message length across the 55, 56 and 64 byte padding edges, for short and 64-byte keys.
		byte[] message = new byte[130];
		for (int i = 0; i < message.length; i++) {
			// Consecutive bytes differ by 7, so a dropped or reordered byte changes the MAC.
			message[i] = (byte) (i * 7 + 1);
		}
		for (int length = 0; length <= message.length; length++) {
			byte[] part = Arrays.copyOf(message, length);
			assertArrayEquals("length " + length, expected(key, part), hmac(key, part));
			// A 64-byte key fills exactly one block, the longest key used without hashing.
			assertArrayEquals("length " + length, expected(Arrays.copyOf(message, 64), part), hmac(Arrays.copyOf(message, 64), part));
		}
	}

	@Test
	public void signIsBase64HmacOfTheSecret() throws Exception {
		S3Settings settings = new S3Settings();
		// With no secret key set, sign returns null.
		assertNull(settings.sign("AmazonS3PutObject2026-12-17T22:41:41.000Z"));
		settings.setSecretKey("wJiejBTlvKCXP/J8GAMUQ");
		String text = "AmazonS3PutObject2026-12-17T22:41:41.000Z";
		String expected = Base64.getEncoder().encodeToString(
				expected("wJiejBTlvKCXP/J8GAMUQ".getBytes(StandardCharsets.UTF_8), text.getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, settings.sign(text));
		// The second call must match the first, which fails if one signing leaves state behind for
		// the next.
		assertEquals(expected, settings.sign(text));
	}
}
