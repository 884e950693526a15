package alretor.transfer.clientme.util;

import java.io.InputStream;

/**
 * One DIME record: its data, the data length, the type format and the type and id texts.
 */
public final class DimeRecord {

	final InputStream data;
	final long length;
	final ChangeKind typeFormat;
	final byte[] type;
	final byte[] id;

	/**
	 * A null type or id is written as an empty one.
	 */
	public DimeRecord(InputStream data, long length, ChangeKind typeFormat, String type, String id) {
		this.data = data;
		this.length = length;
		this.typeFormat = typeFormat;
		this.type = type == null ? new byte[0] : type.getBytes();
		this.id = id == null ? new byte[0] : id.getBytes();
	}
}
