/*
 * Serialises DIME records: a 12-byte header, then the id and type each padded to four bytes, then
 * exactly length data bytes from the record's stream, padded the same way. first is cleared after
 * each record, so only the first record through this stream gets Message Begin.
 */
package alretor.transfer.clientme.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes DIME records, each whole in one record (no chunks), to a stream.
 */
public final class DimeOutputStream {

	private static final int VERSION = 1;
	private static final int MESSAGE_BEGIN = 0x04;
	private static final int MESSAGE_END = 0x02;

	private final OutputStream out;
	private boolean first = true;

	public DimeOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * The first record written starts the message; the one written with last ends it.
	 */
	public final void writeRecord(DimeRecord record, boolean last) throws IOException {
		byte[] header = new byte[12];
		// The version sits above the flags: 1 << 3 = 0x08, so a single record written with last
		// set has 0x0E.
		header[0] = (byte) (VERSION << 3 | (first ? MESSAGE_BEGIN : 0) | (last ? MESSAGE_END : 0));
		header[1] = (byte) (record.typeFormat.getValue() << 4);
		// Bytes 2 and 3, the options length, stay 0.
		header[4] = (byte) (record.id.length >> 8);
		header[5] = (byte) record.id.length;
		header[6] = (byte) (record.type.length >> 8);
		header[7] = (byte) record.type.length;
		header[8] = (byte) (record.length >> 24);
		header[9] = (byte) (record.length >> 16);
		header[10] = (byte) (record.length >> 8);
		header[11] = (byte) record.length;
		out.write(header);
		writePadded(record.id);
		writePadded(record.type);
		byte[] buffer = new byte[4096];
		long left = record.length;
		while(left > 0) {
			// It reads at most what is still owed, so bytes past length in the stream are left
			// unread.
			int read = record.data.read(buffer, 0, (int) Math.min(buffer.length, left));
			if(read < 0) {
				throw new EOFException("DIME data shorter than " + record.length);
			}
			out.write(buffer, 0, read);
			left -= read;
		}
		pad(record.length);
		first = false;
	}

	private void writePadded(byte[] field) throws IOException {
		out.write(field);
		pad(field.length);
	}

	private void pad(long length) throws IOException {
		// This adds zeros up to the next multiple of four: a length of 5 gets 3 zero bytes, and 8
		// gets none.
		for(long i = length; i % 4 != 0; i++) {
			out.write(0);
		}
	}
}
