/*
 * Writes MultipartBody parts to memory and checks that totalLength predicts the written size. It
 * then parses the bytes with JavaMail's MimeMultipart, using the boundary MultipartBody reports,
 * so the framing is judged by a reader independent of the writer.
 */
package alretor.transfer.clientme.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Test;

/**
 * The multipart body: its announced length and what a standard parser reads from it.
 */
public class MultipartBodyTest {

	private static byte[] write(MultipartBody[] parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MultipartBody.writeTo(out, parts);
		assertEquals(MultipartBody.totalLength(parts), out.size());
		return out.toByteArray();
	}

	@Test
	public void bodyLengthAndParts() throws Exception {
		// Zero parts only exercises the length check; its output is not parsed.
		write(new MultipartBody[0]);
		// The form value holds non-ASCII text encoded as UTF-8. The file part's UploadFile holds
		// only nulls and -1, and for it the parser is expected to find file name noname, type
		// application/octet-stream and no content.
		MultipartBody[] parts = { new FormPart("note", "d\u00e9j\u00e0 \u20ac", "UTF-8"), new FormPart("empty", "", "ISO-8859-1"),
				new FilePart("uploadfile", new UploadFile(null, null, null, -1), null, "UTF-8") };
		MimeMultipart body = new MimeMultipart(
				new ByteArrayDataSource(write(parts), "multipart/form-data; boundary=" + MultipartBody.getBoundary()));
		assertEquals(3, body.getCount());
		assertEquals("form-data; name=\"note\"", body.getBodyPart(0).getHeader("Content-Disposition")[0]);
		assertEquals("d\u00e9j\u00e0 \u20ac", new String(content(body.getBodyPart(0)), StandardCharsets.UTF_8));
		assertEquals(0, content(body.getBodyPart(1)).length);
		BodyPart file = body.getBodyPart(2);
		assertEquals("noname", file.getFileName());
		assertEquals("application/octet-stream", file.getContentType());
		assertEquals(0, content(file).length);
	}

	private static byte[] content(BodyPart part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.getDataHandler().writeTo(out);
		return out.toByteArray();
	}
}
