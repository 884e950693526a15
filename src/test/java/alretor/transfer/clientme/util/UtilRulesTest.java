/*
 * Checks, without the emulator, helpers the transfers rest on: MessageFormatter and
 * PropertyTable's properties-file parsing. It also covers Base64Codec, and the DIME bytes
 * DimeOutputStream writes against the size DimeSoapConnection predicts. Last, it checks how
 * createTransfer reads descriptor parameters over resource defaults.
 */
package alretor.transfer.clientme.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import alretor.transfer.clientme.s3.DimeSoapConnection;
import alretor.transfer.clientme.s3.S3SOAPTransfer;
import alretor.transfer.clientme.transfer.TransferTask;

/**
 * Rules the jobs rest on: message patterns, properties files, Base64, DIME records and the
 * descriptor settings a task is built from.
 */
public class UtilRulesTest {

	@Test
	public void messageFormatterReplacesSingleDigitPlaceholders() {
		assertEquals("3 of 5", MessageFormatter.format("{0} of {1}", new Object[] { "3", "5" }));
		assertEquals("b a", MessageFormatter.format("{1} {0}", new Object[] { "a", "b" }));
		// Only {0} to {9} are replaced, and only when an argument exists: {1} has none here, and
		// {10} stays as text.
		assertEquals("a {1} {10}", MessageFormatter.format("{0} {1} {10}", new Object[] { "a" }));
		// Inserted text is not scanned again, so an argument of {1} stays literal.
		assertEquals("{1} x", MessageFormatter.format("{0} {1}", new Object[] { "{1}", "x" }));
		assertEquals("{0}", MessageFormatter.format("{0}", null));
	}

	@Test
	public void propertyTableLoadsPropertiesFormat() throws Exception {
		String text = "# comment\n! other comment\n\nkey1=value1\nkey2 : value2\nkey3 value3\n"
				+ "  key4 = spaced  \nmulti = first \\\n        second\\\r\nthird\n"
				+ "esc\\=key = tab\\there \\u0041\\\\\nempty\ncrlf=a\r\nlast=end";
		PropertyTable table = new PropertyTable();
		table.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("value1", table.getString("key1"));
		assertEquals("value2", table.getString("key2"));
		assertEquals("value3", table.getString("key3"));
		assertEquals("spaced  ", table.getString("key4"));
		// A continuation drops the leading blanks of the next line, so the parts join without
		// them.
		assertEquals("first secondthird", table.getString("multi"));
		assertEquals("tab\there A\\", table.getString("esc=key"));
		assertEquals("", table.getString("empty"));
		assertEquals("a", table.getString("crlf"));
		assertEquals("end", table.getString("last"));
		// Nine keys: the comment and blank lines add none.
		assertEquals(9, table.size());
	}

	@Test
	public void base64EncodesAndDecodes() {
		Base64Codec codec = new Base64Codec();
		String[] plain = { "", "f", "fo", "foo", "foob", "fooba", "foobar" };
		String[] coded = { "", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy" };
		for (int i = 0; i < plain.length; i++) {
			assertEquals(coded[i], codec.encode(plain[i]));
			assertEquals(plain[i], codec.decode(coded[i]));
		}
		// These bytes produce the + and / characters and one pad.
		assertEquals("+/8=", codec.encode(new byte[] { (byte) 0xfb, (byte) 0xff }));
		// CR and LF inside the encoded text are skipped.
		assertEquals("foobar", codec.decode("Zm9v\r\nYmFy"));
		assertEquals("d\u00e9j\u00e0 \u20ac", codec.decode(codec.encode("d\u00e9j\u00e0 \u20ac")));
	}

	@Test
	public void dimeRecordsHaveTheSizeTheConnectionAnnounces() throws Exception {
		Method dimeSize = DimeSoapConnection.class.getDeclaredMethod("dimeSize", long.class, long.class, byte[].class,
				byte[].class);
		dimeSize.setAccessible(true);
		// Lengths 0 to 9 hit every remainder mod 4, so each amount of padding is checked.
		for (int length = 0; length <= 9; length++) {
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) (i + 1);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DimeOutputStream dime = new DimeOutputStream(out);
			dime.writeRecord(new DimeRecord(new ByteArrayInputStream(data), length, ChangeKind.MEDIA_TYPE, "text/xml", null), false);
			int first = out.size();
			dime.writeRecord(new DimeRecord(new ByteArrayInputStream(data), length, ChangeKind.MEDIA_TYPE,
					"application/octet-stream", null), true);
			byte[] bytes = out.toByteArray();
			// The predicted size of the first record must equal the bytes written for it, and that
			// of the last record the rest.
			assertEquals(dimeSize.invoke(null, Integer.MAX_VALUE, length, new byte[0], "text/xml".getBytes()), (long) first);
			assertEquals(dimeSize.invoke(null, Integer.MAX_VALUE, length, new byte[0], "application/octet-stream".getBytes()),
					(long) bytes.length - first);

			// 0x0c is DIME version 1 with the message-begin flag, and 0x10 is the media-type
			// TYPE_T. Then come zero options and id lengths, type length 8 and a four-byte data
			// length.
			assertArrayEquals(new byte[] { 0x0c, 0x10, 0, 0, 0, 0, 0, 8, 0, 0, 0, (byte) length }, slice(bytes, 0, 12));
			assertEquals("text/xml", new String(slice(bytes, 12, 8), StandardCharsets.US_ASCII));
			assertArrayEquals(data, slice(bytes, 20, length));
			// Data is padded with zeros to a multiple of 4: length 5 gets 3 bytes, length 8 gets
			// none.
			assertArrayEquals(new byte[(4 - length % 4) % 4], slice(bytes, 20 + length, first - 20 - length));
			// 0x0a is version 1 with the message-end flag; type length 24 is that of
			// application/octet-stream.
			assertArrayEquals(new byte[] { 0x0a, 0x10, 0, 0, 0, 0, 0, 24, 0, 0, 0, (byte) length }, slice(bytes, first, 12));
		}
	}

	private static byte[] slice(byte[] bytes, int from, int length) {
		byte[] part = new byte[length];
		System.arraycopy(bytes, from, part, 0, length);
		return part;
	}

	private static TransferClient client() {
		return new TransferClient("alretor/transfer/clientme/util/resources");
	}

	private static TransferTask task(String... nameValues) {
		TransferClient client = client();
		for (int i = 0; i < nameValues.length; i += 2) {
			client.getParameters().put(nameValues[i], nameValues[i + 1]);
		}
		return client.createTransfer("alretor.transfer.clientme.http.FileUploader");
	}

	@Test
	public void createTransferTakesDescriptorValuesOverResources() {
		assertTrue(client().createTransfer("alretor.transfer.clientme.s3.S3SOAPTransfer") instanceof S3SOAPTransfer);
		assertEquals("https://s3.amazonaws.com/soap", task().getTargets().elementAt(0));
		assertEquals("http://example.org/p", task("url", "http://example.org/p").getTargets().elementAt(0));
		// A value in square brackets is decoded as Base64, as the expected URL shows, unless
		// base64 is off.
		assertEquals("http://example.org/p", task("url", "[aHR0cDovL2V4YW1wbGUub3JnL3A=]").getTargets().elementAt(0));
		assertEquals("[aHR0cDovL2V4YW1wbGUub3JnL3A=]",
				task("url", "[aHR0cDovL2V4YW1wbGUub3JnL3A=]", "base64", "off").getTargets().elementAt(0));
		// target wins over url.
		assertEquals("http://t", task("url", "http://u", "target", "[aHR0cDovL3Q=]").getTargets().elementAt(0));
		assertEquals("file:///root1/a", task("source", "file:///root1/a").getPaths().elementAt(0));

		assertEquals(0, task().getMaxDepth());
		assertEquals(2, task("folderdepth", "2").getMaxDepth());
		// A folderdepth that is not a number gives -1, meaning any depth.
		assertEquals(-1, task("folderdepth", "deep").getMaxDepth());

		// Pairs join by number: param2 lacks value2 and value3 lacks param3, so both are dropped.
		// Numbers need not be contiguous, as param8 shows.
		TransferTask task = task("param1", "useragent", "value1", "x", "param2", "alone", "value3", "lost",
				"param8", "p8", "value8", "v8", "paramfile", "file", "encoding", "UTF-8");
		assertEquals(2, task.getProperties().size());
		assertEquals("x", task.getProperties().get("useragent"));
		assertEquals("v8", task.getProperties().get("p8"));
		assertEquals("file", task.getFieldName());
		assertEquals("UTF-8", task.getEncoding());
		assertEquals("uploadfile", task().getFieldName());
	}
}
