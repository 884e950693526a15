package alretor.transfer.clientme.s3;

import java.util.Hashtable;

/**
 * Hash Message Authentication Code. 
 */
public final class Hmac {
	private BlockDigest digest;
	private int digestSize;
	private int blockSize = 64;
	private byte[] inputPad;
	private byte[] outputPad;

	// These are the standard byte-size of algorithms
	private static Hashtable blockSizes = new Hashtable();
	static {
		// The value is the SHA-1 block size in bytes, used as blockSize. It is not the 20-byte
		// output size.
		blockSizes.put("SHA-1", new Integer(64));
	}

	public Hmac(BlockDigest digest) {
		this.digest = digest;
		// Fixed at the SHA-1 output length. The constructor accepts only digests named SHA-1.
		this.digestSize = 20;

		Integer length = (Integer) blockSizes.get(digest.getAlgorithmName());
		if (length == null) {
			throw new IllegalArgumentException("unknown digest passed");
		}

		this.blockSize = length.intValue();
		this.inputPad = new byte[this.blockSize];
		this.outputPad = new byte[this.blockSize];
	}

	public final void init(byte[] key) {
		digest.reset();
		// Keys longer than 64 bytes are hashed down to 20 bytes and followed by zeros. Shorter
		// keys are zero-padded, so a 10-byte key leaves bytes 10 to 63 as zero.
		if (key.length > this.blockSize) {
			digest.update(key, 0, key.length);
			digest.doFinal(this.inputPad, 0);
			for (int i = digestSize; i < inputPad.length; i++) {
				inputPad[i] = 0;
			}
		} else {
			System.arraycopy(key, 0, inputPad, 0, key.length);
			for (int i = key.length; i < inputPad.length; i++) {
				inputPad[i] = 0;
			}
		}

		// Copied before the 0x36 XOR so both pads start from the same padded key.
		outputPad = new byte[inputPad.length];
		System.arraycopy(inputPad, 0, outputPad, 0, inputPad.length);

		for (int i = 0; i < inputPad.length; i++) {
			inputPad[i] ^= (byte) 0x36;
		}

		for (int i = 0; i < outputPad.length; i++) {
			outputPad[i] ^= (byte) 0x5c;
		}

		// Starts the inner hash so update continues it.
		digest.update(inputPad, 0, inputPad.length);
	}

	/**
	 * Return the HMAC digest size in bytes.
	 * 
	 * @return the digest size of the HMAC digest
	 */
	public final int getMacSize() {
		return digestSize;
	}

	/**
	 * Add bytes to the internal digest, always read from the start of in.
	 * 
	 * @param in
	 *            the bytes to be added
	 * @param inOff
	 *            not used
	 * @param len
	 *            the length of supplied data in in
	 */
	public final void update(byte[] in, int inOff, int len) {
		digest.update(in, 0, len);
	}

	/**
	 * @param out
	 *            output array to write the bytes to, from index 0
	 * @param outOffset
	 *            not used
	 * @return the number of bytes written
	 */
	public final int doFinal(byte[] out, int outOffset) {
		// Computes H(outputPad || H(inputPad || message)).
		byte[] tmp = new byte[this.digestSize];
		digest.doFinal(tmp, 0);

		digest.update(outputPad, 0, outputPad.length);
		digest.update(tmp, 0, tmp.length);
		digest.doFinal(out, 0);

		// Re-primes the inner hash so another message can be signed with the same key without
		// calling init.
		digest.reset();
		digest.update(inputPad, 0, inputPad.length);
		return this.digestSize;
	}
}
