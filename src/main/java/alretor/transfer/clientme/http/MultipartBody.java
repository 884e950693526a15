package alretor.transfer.clientme.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body: a boundary line, the part's headers, a blank line, the
 * data and a line end. The body ends with the closing boundary.
 */
public abstract class MultipartBody {
	private static final String CRLF = "\r\n";
	private static final String BOUNDARY = "----------------alretorMultipart7d93a1c5";

	private final String name;
	private final String encoding;

	protected MultipartBody(String name, String encoding) {
		this.name = name;
		this.encoding = encoding;
	}

	public static String getBoundary() {
		return BOUNDARY;
	}

	/**
	 * Header lines after the Content-Disposition name, each ending in CRLF.
	 */
	protected abstract String getHeaders();

	protected abstract long dataLength();

	protected abstract void writeData(OutputStream out) throws IOException;

	private byte[] head() {
		return UrlEncoder.toBytes("--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + name + "\""
				+ getHeaders() + CRLF, encoding);
	}

	private static byte[] tail() {
		return UrlEncoder.toAsciiBytes("--" + BOUNDARY + "--" + CRLF);
	}

	/**
	 * The number of bytes that writeTo writes for these parts.
	 */
	public static long totalLength(MultipartBody[] parts) {
		long length = tail().length;
		for (int i = 0; i < parts.length; i++) {
			length += parts[i].head().length + parts[i].dataLength() + CRLF.length();
		}
		return length;
	}

	public static void writeTo(OutputStream out, MultipartBody[] parts) throws IOException {
		for (int i = 0; i < parts.length; i++) {
			out.write(parts[i].head());
			parts[i].writeData(out);
			out.write(UrlEncoder.toAsciiBytes(CRLF));
		}
		out.write(tail());
	}
}
