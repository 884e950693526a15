/*
 * Computes SHA-1 on top of BlockDigest, which packs incoming bytes into 4-byte words and calls
 * processWord for each word. Each word is stored big-endian in the schedule, and once 16 words (64
 * bytes) are stored, processBlock expands them to 80 and runs the four 20-step rounds into the
 * state h1..h5. At the end, BlockDigest pads with 0x80 and zeros only up to a word boundary; the
 * zeros before the length come from the schedule being cleared after every block. processLength
 * then places the 64-bit bit count in words 14 and 15. doFinal writes the five state words as 20
 * big-endian bytes and resets, so an instance can hash again.
 */
package alretor.transfer.clientme.s3;

/**
 * Pure Java implementation of the SHA-1 Secure Hash Algorithm.
 */
public final class Sha1Digest extends BlockDigest {

    /**
     * Chaining state that carries each block's result into the next block and becomes the digest.
     */
    private int h1, h2, h3, h4, h5;
    /**
     * Words 0 to 15 hold the current block's input; words 16 to 79 are filled by the expansion in
     * processBlock.
     */
    private int[] schedule = new int[80];
    /**
     * Count of input words already stored in the current block, from 0 to 15 between calls.
     */
    private int wordIndex;

    /**
     * Standard constructor.
     */
    public Sha1Digest() {
        reset();
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.s3.BlockDigest#getAlgorithmName()
     */
    public final String getAlgorithmName() {
        return "SHA-1";
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.s3.BlockDigest#processWord(byte[], int)
     */
    protected final void processWord(byte[] in, int inOff) {
        // Masking with 0xFF stops sign extension: the byte 0x80 reads as -128, but -128 & 0xFF
        // gives 128.
        schedule[wordIndex++] = (in[inOff] & 0xFF) << 24 | (in[inOff + 1] & 0xFF)
                << 16 | (in[inOff + 2] & 0xFF) << 8 | (in[inOff + 3] & 0xFF);

        if (wordIndex == 16) {
            processBlock();
        }
    }

    /*
     * write an int big-endian into the byte array
     */
    private static void writeInt(int word, byte[] out, int outOff) {
        // Cast to byte, >> and >>> give the same top byte, so all four bytes come out big-endian.
        out[outOff] = (byte) (word >> 24);
        out[outOff + 1] = (byte) (word >>> 16);
        out[outOff + 2] = (byte) (word >>> 8);
        out[outOff + 3] = (byte) word;
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.s3.BlockDigest#processLength(long)
     */
    protected final void processLength(long bitLength) {
        // With 15 words used, the length no longer fits in words 14 and 15, so the block is
        // compressed first. Example: a 56-byte message plus 0x80 and 3 zeros fills 15 words, which
        // forces one extra block, while a 55-byte message fills exactly 14.
        if (wordIndex > 14) {
            processBlock();
        }

        schedule[14] = (int) (bitLength >>> 32);
        schedule[15] = (int) bitLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.s3.BlockDigest#doFinal(byte[], int)
     */
    public final int doFinal(byte[] out, int outOff) {
        // finish pads the input and compresses the last block before the state is read.
        finish();
        writeInt(h1, out, outOff);
        writeInt(h2, out, outOff + 4);
        writeInt(h3, out, outOff + 8);
        writeInt(h4, out, outOff + 12);
        writeInt(h5, out, outOff + 16);
        reset();
        // out must have room for 20 bytes from outOff.
        return 20;
    }

    /**
     * reset the chaining variables
     */
    public final void reset() {
        super.reset();

        // These are the SHA-1 initial hash values, restored on every reset.
        h1 = 0x67452301;

        h2 = 0xEFCDAB89;

        h3 = 0x98BADCFE;

        h4 = 0x10325476;

        h5 = 0xC3D2E1F0;

        wordIndex = 0;
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }

    //
    // Additive constants for the SHA-1 rounds.
    //

    //
    // Round 1 constants
    //
    private static final int Y1 = 0x5a827999;

    //
    // Round 2 constants
    //
    private static final int Y2 = 0x6ed9eba1;

    //
    // Round 3 constants
    //
    private static final int Y3 = 0x8f1bbcdc;

    //
    // Round 4 constants
    //
    private static final int Y4 = 0xca62c1d6;

    /*
     * rotate int x left n bits.
     */
    private static int rotateLeft(int x, int n) {
        // Only called with n = 1, 5 or 30, where both shifts stay within 1 to 31.
        return x << n | x >>> 32 - n;
    }

    /*
     * The SHA-1 round functions - note these functions operate on 3 words to produce 1.
     */
    private static int choose(int u, int v, int w) {
        // Each bit of u selects the matching bit from v when it is 1, or from w when it is 0.
        return u & v | ~u & w;
    }

    private static int parity(int u, int v, int w) {
        return u ^ v ^ w;
    }

    private static int majority(int u, int v, int w) {
        // Each result bit is whichever value at least two of the three inputs share.
        return u & v | u & w | v & w;
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.s3.BlockDigest#processBlock()
     */
    protected final void processBlock() {
        // expand 16 word block into 80 word block.
        for (int j = 16; j <= 79; j++) {
            // Each new word is the XOR of four earlier words, rotated left by 1.
            schedule[j] = rotateLeft(schedule[j - 3] ^ schedule[j - 8] ^ schedule[j - 14]
                    ^ schedule[j - 16], 1);
        }

        //
        // set up working variables.
        //
        int A = h1;
        int B = h2;
        int C = h3;
        int D = h4;
        int E = h5;

        //
        // round 1
        //
        int idx = 0;

        for (int j = 0; j <= 19; j++) {
            // Additions wrap modulo 2^32 through int overflow, as SHA-1 requires.
            int t = rotateLeft(A, 5) + choose(B, C, D) + E + schedule[idx++] + Y1;

            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        //
        // round 2
        //
        for (int j = 20; j <= 39; j++) {
            int t = rotateLeft(A, 5) + parity(B, C, D) + E + schedule[idx++] + Y2;

            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        //
        // round 3
        //
        for (int j = 40; j <= 59; j++) {
            int t = rotateLeft(A, 5) + majority(B, C, D) + E + schedule[idx++] + Y3;

            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        //
        // round 4
        //
        for (int j = 60; j <= 79; j++) {
            int t = rotateLeft(A, 5) + parity(B, C, D) + E + schedule[idx++] + Y4;

            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        // Adds the block's result into the chaining state, again wrapping on overflow.
        h1 += A;
        h2 += B;
        h3 += C;
        h4 += D;
        h5 += E;

        //
        // reset the offset and clean out the word buffer.
        //
        wordIndex = 0;
        // This clearing keeps words between the last input word and word 14 at zero, and the final
        // padding relies on that.
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }
}
