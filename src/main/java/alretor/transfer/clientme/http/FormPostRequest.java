/*
 * Sends a POST whose body is the params table encoded as application/x-www-form-urlencoded and
 * returns the HTTP status code. The body is built in memory so that Content-Length is known before
 * the output stream is opened.
 */
package alretor.transfer.clientme.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Generic Form POST Request
 * 
 * 
 */

public class FormPostRequest extends HttpRequest {

	private Hashtable params = null;

	public FormPostRequest(String url) throws IOException {
		super(url);
		params = new Hashtable();
		if (getConnection() != null) {
			getConnection().setRequestMethod(HttpConnection.POST);
		}
	}

	/**
	 * Reopening also switches the new connection to POST.
	 */
	public final void open(String url) throws IOException {
		super.open(url);
		this.getConnection().setRequestMethod(HttpConnection.POST);
	}

	public int execute() throws IOException {
		if (!params.isEmpty()) {
			// Form post request
			setHeader("Content-Type", "application/x-www-form-urlencoded");
		}
		if (!params.isEmpty()) {
			// Two entries give key1=value1&key2=value2 in Hashtable enumeration order, which is
			// unspecified; values pass through UrlEncoder with the request encoding, keys are
			// written as they are.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			OutputStreamWriter writer = null;
			if (this.getEncoding() == null) {
				writer = new OutputStreamWriter(content);
			} else {
				writer = new OutputStreamWriter(content, getEncoding());
			}
			// Add post params
			String s = "";
			StringBuffer buffer = new StringBuffer();
			Enumeration e = params.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = (String) params.get(key);
				buffer.append(s).append(key).append("=").append(UrlEncoder.encode(value, getEncoding()));
				s = "&";
			}
			writer.write(buffer.toString());
			writer.flush();
			getConnection().setRequestProperty("Content-Length", String.valueOf(content.size()));
			if (!params.isEmpty()) {
				OutputStream os = getConnection().openOutputStream();
				try {
					byte[] buf = content.toByteArray();
					os.write(buf, 0, buf.length);
					if (isAutoFlush()) {
						os.flush();
					}
				} finally {
					os.close();
				}
			}
		}
		// With no params nothing is written, and the status of a POST without a body is returned.
		return getConnection().getResponseCode();
	}

	/**
	 * Clears the params so the object can be reused; the connection stays open.
	 */
	public void reset() {
		params.clear();
	}

}
