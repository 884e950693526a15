package alretor.transfer.clientme.util;

import java.io.InputStream;

/**
 * Buffers of PropertyTable.load: the bytes read from the stream and the logical line being built.
 */
final class LineReader {

	char[] lineBuf = new char[1024];
	byte[] inByteBuf = new byte[8192];
	int inOff = 0;
	int inLimit = 0;
	InputStream inStream;

	LineReader(PropertyTable table, InputStream inStream) {
		this.inStream = inStream;
	}
}
