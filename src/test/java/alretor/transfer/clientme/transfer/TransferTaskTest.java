/*
 * Starts one emulator with FileConnection for the whole class, over a temporary home whose root1
 * folder holds fixed files and folders. Alongside it runs a local HttpServer that parses each POST
 * as multipart and records it with its User-Agent. Uploads go through a FileUploader built by
 * class name and are checked against those records. Other tests count what openFiles collects, or
 * call UploadProgressForm's listener methods directly to check its labels. The static status sets
 * the code of every reply, so a test that changes it restores it.
 */
package alretor.transfer.clientme.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ui;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import alretor.transfer.clientme.Emulator;
import alretor.transfer.clientme.screen.UploadProgressForm;
import alretor.transfer.clientme.util.TransferClient;

/**
 * The HTTP multipart upload, the file collection it rests on and the progress form's labels,
 * in the emulator with a server in the test that reads the multipart body back.
 */
public class TransferTaskTest {
	private static File root;
	private static HttpServer server;
	private static int status = 200;
	private static final List<String> userAgents = new ArrayList<>();
	/**
	 * Filled from the server's thread in request order; tests clear posts before uploading and
	 * read it by index.
	 */
	private static final List<MimeMultipart> posts = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		File home = Files.createTempDirectory("transfer").toFile();
		root = new File(home, ".microemulator/filesystem/root1");
		write("one.txt", "first file\r\n".getBytes());
		// Zero, 0xff, CR, LF and two dashes look like multipart line ends and a boundary start, so
		// this content must pass through unchanged.
		write("two.bin", new byte[] { 0, -1, 13, 10, 45, 45 });
		// Files at one, two and three levels under t give openFiles something new at each folder
		// depth.
		write("t/f1", "1".getBytes());
		write("t/s/f2", "2".getBytes());
		write("t/s/s2/f3", "3".getBytes());
		new File(root, "empty").mkdirs();
		// Port 0 takes any free port; post reads the real one back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			try {
				userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
				// A body that MimeMultipart cannot parse is rethrown as an IOException, and no
				// post is recorded for it.
				posts.add(new MimeMultipart(new ByteArrayDataSource(body, exchange.getRequestHeaders().getFirst("Content-Type"))));
			} catch (Exception e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		// Emulator.start points user.home at this temp home, which is where the emulator's file
		// system finds root1.
		Emulator.start(home, true, "loglevel: INFO");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void write(String path, byte[] data) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** A client with these descriptor parameters, as AppController fills it. */
	private static TransferClient client(String... nameValues) {
		TransferClient client = new TransferClient("alretor/transfer/clientme/util/resources");
		client.setDisplay(Emulator.display());
		for (int i = 0; i < nameValues.length; i += 2) {
			client.getParameters().put(nameValues[i], nameValues[i + 1]);
		}
		return client;
	}

	private static Vector<String> paths(String... names) {
		Vector<String> paths = new Vector<>();
		for (String name : names) {
			paths.addElement("file:///root1/" + name);
		}
		return paths;
	}

	private static UploadProgressForm form(TransferClient client) {
		UploadProgressForm form = new UploadProgressForm(client);
		form.buildUi();
		return form;
	}

	private static String text(UploadProgressForm form, int index) {
		return ((StringItem) form.get(index)).getText();
	}

	/** Uploads these paths through a FileUploader made by class name; returns its progress form. */
	private static UploadProgressForm post(String... paths) {
		// param1/value1 and param2/value2 become the form fields useragent=x and
		// emptydirectory=true, as the posts below show.
		TransferClient client = client("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
				"param1", "useragent", "value1", "x", "param2", "emptydirectory", "value2", "true");
		TransferTask task = client.createTransfer("alretor.transfer.clientme.http.FileUploader");
		UploadProgressForm form = form(client);
		task.addListener(form);
		task.setPaths(paths(paths));
		task.begin();
		// Polls up to 500 times at 20 ms, about 10 seconds, for Back, which the form offers once
		// the upload has ended. On timeout the form is returned as it is.
		for (int i = 0; i < 500 && !Ui.labels(form).contains("Back"); i++) {
			Emulator.pause(20);
		}
		return form;
	}

	/** The part of the form field with this name, or null. */
	private static BodyPart field(MimeMultipart post, String name) throws Exception {
		for (int i = 0; i < post.getCount(); i++) {
			BodyPart part = post.getBodyPart(i);
			// Matches by substring of Content-Disposition. A part with no such header would fail
			// on the [0] index, since getHeader then returns null.
			if (part.getHeader("Content-Disposition")[0].contains("name=\"" + name + "\"")) {
				return part;
			}
		}
		return null;
	}

	private static byte[] content(BodyPart part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.getDataHandler().writeTo(out);
		return out.toByteArray();
	}

	@Test
	public void job11MultipartUploadPostsEachFile() throws Exception {
		posts.clear();
		UploadProgressForm form = post("one.txt", "two.bin");
		assertEquals("Upload done", text(form, 0));
		assertEquals("2 file(s) uploaded", text(form, 3));
		// Each file is sent in its own POST, so two paths make two requests.
		assertEquals(2, posts.size());
		assertEquals("x", userAgents.get(0));
		String[] names = { "one.txt", "two.bin" };
		for (int i = 0; i < 2; i++) {
			MimeMultipart post = posts.get(i);
			assertEquals("x", new String(content(field(post, "useragent"))));
			BodyPart file = field(post, "uploadfile");
			assertEquals(names[i], file.getFileName());
			assertArrayEquals(Files.readAllBytes(new File(root, names[i]).toPath()), content(file));
		}
	}

	@Test
	public void multipartRulesEmptyFolderAndServerError() throws Exception {
		posts.clear();
		// The empty folder still makes a POST, carrying the emptydirectory field but no uploadfile
		// part.
		post("empty/", "one.txt");
		assertEquals(2, posts.size());
		assertEquals(null, field(posts.get(0), "uploadfile"));
		assertEquals("true", new String(content(field(posts.get(0), "emptydirectory"))));

		status = 500;
		try {
			UploadProgressForm form = post("one.txt");
			assertEquals("Upload failed", text(form, 0));
			assertEquals("Reason: Internal Server Error", text(form, 3));
		} finally {
			status = 200;
		}
	}

	private static int openCount(String... nameValues) {
		TransferTask task = client(nameValues).createTransfer("alretor.transfer.clientme.http.FileUploader");
		task.setPaths(paths("t/", "one.txt"));
		return task.openFiles().size();
	}

	@Test
	public void openFilesFollowsFolderDepthAndMaxFiles() {
		// At depth 0 only t/f1 and one.txt count, giving 2; depth 1 adds t/s/f2, and -1 means any
		// depth, adding t/s/s2/f3 for 4.
		assertEquals(2, openCount());
		assertEquals(3, openCount("folderdepth", "1"));
		assertEquals(4, openCount("folderdepth", "-1"));
		assertEquals(4, openCount("folderdepth", "-1", "maxfiles", "4"));
		try {
			// Four files against a limit of 3 throw a TransferException whose detail is the limit.
			openCount("folderdepth", "-1", "maxfiles", "3");
			fail("max files not checked");
		} catch (Exception e) {
			TransferException te = (TransferException) e;
			assertEquals("max files exceeded", te.getMessage());
			assertEquals("3", te.getDetail());
		}
	}

	@Test
	public void progressLabelsFollowTheUpload() throws Exception {
		UploadProgressForm form = form(client());
		form.start(paths("a", "b"));
		assertEquals("Starting upload...", text(form, 0));
		assertEquals("2 file(s) remaining", text(form, 3));
		// 2048 bytes show as 2 KB, and the remaining count drops when a file starts, not when it
		// ends.
		form.startFile(Connector.open("file:///root1/one.txt"), 2048);
		assertEquals("Uploading one.txt", text(form, 0));
		assertEquals("0 of 2 KB", text(form, 2));
		assertEquals("1 file(s) remaining", text(form, 3));
		form.addBytes(1536);
		assertEquals("1 of 2 KB sent", text(form, 2));
		assertEquals("Uploading one.txt", text(form, 0));
		form.addBytes(512);
		// Once the sent bytes reach the file size, 2048 of 2048, the title becomes Completing...
		assertEquals("Completing...", text(form, 0));
		form.finishFile();
		form.startFile(Connector.open("file:///root1/two.bin"), 6);
		// Two starts of two.bin take the remaining count from 1 to 0 and no lower.
		form.startFile(Connector.open("file:///root1/two.bin"), 6);
		assertEquals("0 file(s) remaining", text(form, 3));
		Emulator.pause(20);
		// finished reports the count of the paths it is given, three here, not the number of files
		// started.
		form.finished(paths("a", "b", "c"));
		assertEquals("Upload done", text(form, 0));
		assertEquals("3 file(s) uploaded", text(form, 3));
		assertTrue(text(form, 2).matches("[0-9.]{1,5}( KB/s)"));
		// The rate covers the whole batch: the 2 KB of the first file count, not only the last file.
		assertTrue(text(form, 2), Float.parseFloat(text(form, 2).replace(" KB/s", "")) > 0);
		assertEquals(List.of("Back"), Ui.labels(form));
		// The reason line shows the message, or the detail when one is given.
		form.failed(new TransferException("no route"));
		assertEquals("Reason: no route", text(form, 3));
		form.failed(new TransferException("server error", "Bad Gateway"));
		assertEquals("Reason: Bad Gateway", text(form, 3));
	}

	@Test
	public void progressStreamCountsSingleByteReadsUpToItsLimit() throws Exception {
		UploadProgressForm form = form(client());
		form.startFile(Connector.open("file:///root1/one.txt"), 2048);
		byte[] data = new byte[3072];
		Arrays.fill(data, (byte) 100);
		ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(data), new Vector<>(List.of(form)));
		// The limit stops reads at 2048 of the 3072 bytes. The single-byte reads are reported to
		// the form, which then shows 2 of 2 KB sent.
		in.setLimit(2048);
		int read = 0;
		while (in.read() != -1) {
			read++;
		}
		assertEquals(2048, read);
		assertEquals("2 of 2 KB sent", text(form, 2));
	}
}
