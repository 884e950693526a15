package alretor.transfer.clientme.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file field: the file's name and content type, then its data.
 */
public final class FilePart extends MultipartBody {
	private final UploadFile file;
	private final String contentType;
	private InputStream stream = null;
	private boolean cancelled = false;

	/**
	 * A null content type sends the file as application/octet-stream.
	 */
	public FilePart(String name, UploadFile file, String contentType, String encoding) {
		super(name, encoding);
		this.file = file;
		this.contentType = (contentType == null) ? "application/octet-stream" : contentType;
	}

	protected final String getHeaders() {
		return "; filename=\"" + file.getName() + "\"\r\nContent-Type: " + contentType + "\r\n";
	}

	protected final long dataLength() {
		return file.size();
	}

	protected final void writeData(OutputStream out) throws IOException {
		stream = file.openStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = stream.read(buffer, 0, buffer.length)) != -1) {
				if (cancelled) {
					throw new IOException("Upload cancelled");
				}
				out.write(buffer, 0, read);
			}
		} finally {
			stream.close();
		}
	}

	/**
	 * Stops the part being written: the next read ends it with an IOException.
	 */
	public final void cancel() throws IOException {
		cancelled = true;
		if (stream != null) {
			stream.close();
		}
	}
}
