/*
 * Base for requests that each own one HttpConnection. Subclasses set up the connection and write
 * the body in execute; callers then read the status, the message and the body through the shared
 * helpers. A null URL leaves the connection unopened until open is called, and the encoding
 * defaults to ISO-8859-1.
 */
package alretor.transfer.clientme.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;

/**
 * Generic HTTP request interface
 * 
 * 
 */

public abstract class HttpRequest {
	// Static members
	private static final SimpleLog log = LogFactory.getLog(HttpRequest.class);

	private HttpConnection connection = null;
	private String encoding = "ISO-8859-1";
	private boolean autoFlush = false;

	public HttpRequest(String url) throws IOException {
		if (url != null) {
			open(url);
		}
	}

	protected void open(String url) throws IOException {
		// The true flag asks the connection to raise timeout exceptions.
		connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
	}

	public final HttpConnection getConnection() {
		return connection;
	}

	public final String getResponseMessage() {
		String message = null;
		try {
			if (connection != null) {
				message = connection.getResponseMessage();
			}
		} catch (IOException e) {
			log.error(e);
		}
		return message;
	}

	/**
	 * Reads in 4 KB chunks until end of stream. An I/O error is logged and the bytes read so far
	 * are returned, so the result is never null but may be empty.
	 */
	public final byte[] readResponse() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			// Read response
			is = connection.openInputStream();
			int ch;
			byte buffer[] = new byte[4 * 1024];
			while ((ch = is.read(buffer)) >= 0) {
				buf.write(buffer, 0, ch);
			}
			buf.flush();
			buf.close();
		} catch (IOException e) {
			log.error(e);
		} finally {
			try {
				if (is != null){
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return buf.toByteArray();
	}

	/**
	 * MIDP rejects header changes once the connection is connected; such failures are only logged.
	 */
	public final void setHeader(String name, String value) {
		try {
			connection.setRequestProperty(name, value);
		} catch (IOException e) {
			log.error(e);
		}
	}

	public final String getEncoding() {
		return this.encoding;
	}

	public final void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public abstract int execute() throws IOException;

	public abstract void reset();

	public final boolean isAutoFlush() {
		return autoFlush;
	}

}
