package alretor.transfer.clientme.s3;

/**
 * Base implementation of message digests that process their input in 32-bit words.
 */
public abstract class BlockDigest {

    /**
     * Holds the bytes of a word that is not yet complete.
     */
    private byte[] buffer = new byte[4];

    private int bufferOffset = 0;

    private long byteCount;

    /**
     * Standard constructor
     */
    protected BlockDigest() {
        this.byteCount = 0L;
    }

    /**
     * update the message digest with a single byte.
     * 
     * @param in
     *            the input byte to be entered.
     */
    private void updateByte(byte in) {
        buffer[bufferOffset++] = in;
        if (bufferOffset == buffer.length) {
            processWord(buffer, 0);
            bufferOffset = 0;
        }
        byteCount += 1;
    }

    /**
     * Update the message digest with a block of bytes.
     * 
     * @param in
     *            the byte array containing the data.
     * @param inOff
     *            the offset into the byte array where the data starts.
     * @param len
     *            the length of the data.
     */
    public final void update(byte[] in, int inOff, int len) {
        // fill the current word
        while (bufferOffset != 0 && len > 0) {
            updateByte(in[inOff]);
            inOff++;
            len--;

        }

        // process whole words
        while (len > buffer.length) {
            processWord(in, inOff);
            inOff += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }

        // load in the remainder
        while (len > 0) {
            updateByte(in[inOff]);
            inOff++;
            len--;
        }
    }

    /**
     * closes the digest by padding it out
     */
    public final void finish() {
        // Taken before padding, because updateByte() also counts the pad bytes; e.g. 3 bytes give
        // 24.
        long bitLength = (byteCount << 3);

        //
        // add the pad bytes.
        //
        updateByte((byte) 128);

        while (bufferOffset != 0) {
            updateByte((byte) 0);
        }

        // The length has to be in words 14 and 15 before the final block is hashed.
        processLength(bitLength);

        processBlock();

    }

    /**
     * reset the initial vectors to start a new hash.
     * 
     */
    public void reset() {
        byteCount = 0;

        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) 0;
        }
    }

    /**
     * Process one 32-bit word of input.
     */
    protected abstract void processWord(byte[] in, int inOff);

    /**
     * Store the message length in bits.
     */
    protected abstract void processLength(long bitLength);

    /**
     * Process a complete block of words.
     */
    protected abstract void processBlock();

    /**
     * Finish the digest and write it to the output array.
     * 
     * @return the number of bytes written
     */
    public abstract int doFinal(byte[] out, int outOff);

    /**
     * Return the algorithm name
     * 
     * @return the algorithm name
     */
    public abstract String getAlgorithmName();
}
