/*
 * A plain form field whose value is converted to bytes once, so dataLength and writeData always
 * work from the same array.
 */
package alretor.transfer.clientme.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A form field, its value in the given encoding.
 */
public final class FormPart extends MultipartBody {
	private final byte[] value;

	public FormPart(String name, String value, String encoding) {
		super(name, encoding);
		this.value = UrlEncoder.toBytes(value, encoding);
	}

	/**
	 * This only ends the Content-Disposition line; MultipartBody then adds the blank line before
	 * the value.
	 */
	protected final String getHeaders() {
		return "\r\n";
	}

	protected final long dataLength() {
		return value.length;
	}

	protected final void writeData(OutputStream out) throws IOException {
		out.write(value);
	}
}
