/*
 * End-to-end run of the MIDlet in the emulator. startApp writes files under the emulated root1 and
 * an empty bucket folder, starts the HTTP service, launches the app and keeps its main menu. Each
 * test then works the screens through their command labels and checks the texts shown and the
 * bucket on disk. State is static and shared, so later jobs depend on earlier ones, such as the
 * settings saved in job02 and the service restarted in job06.
 */
package alretor.transfer.clientme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ui;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import alretor.transfer.clientme.s3.S3Settings;
import alretor.transfer.clientme.screen.AboutForm;
import alretor.transfer.clientme.screen.ConfirmDialog;
import alretor.transfer.clientme.screen.FileChooser;
import alretor.transfer.clientme.screen.HelpForm;
import alretor.transfer.clientme.screen.MainMenuScreen;
import alretor.transfer.clientme.screen.SplashCanvas;
import alretor.transfer.clientme.screen.UploadProgressForm;
import alretor.transfer.clientme.s3.settings.SettingsForm;
import alretor.transfer.clientme.util.Base64Codec;
import stubs.S3SoapStub;

/**
 * The jobs of the app, each through its screens' own commands, against the S3 stand-in.
 * The methods run in name order on the one running app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {
	private static File root;
	private static File bucket;
	private static HttpServer stub;
	private static int port;
	/**
	 * The key-press thread sets this before job01 reads it.
	 */
	private static boolean keyPressedOnSplash = false;
	private static MainMenuScreen menu;
	/**
	 * This holds the form of the last upload; job06 uses it without calling upload.
	 */
	private static UploadProgressForm progress;

	@BeforeClass
	public static void startApp() throws Exception {
		File home = Files.createTempDirectory("apptest").toFile();
		root = new File(home, ".microemulator/filesystem/root1");
		write("a.txt", "alpha".getBytes());
		// 3001 random bytes from a fixed seed give the same binary file on every run, and job05
		// compares it byte for byte.
		byte[] binary = new byte[3001];
		new Random(7).nextBytes(binary);
		write("b.bin", binary);
		// The & and < in this name check that such characters reach the bucket unchanged.
		write("docs/c&<d>.txt", "gamma".getBytes());
		write("docs/deep/d.txt", "delta".getBytes());
		// These four files are one more than the descriptor's maxfiles: 3, which job10 relies on.
		for (int i = 1; i <= 4; i++) {
			write("many/m" + i + ".txt", ("m" + i).getBytes());
		}
		bucket = new File(home, "s3/mybucket");
		bucket.mkdirs();
		stub = S3SoapStub.start(0, bucket.getParentFile(), Collections.singletonMap("AKID", "secret"));
		// The service URL is built from the port the server actually bound.
		port = stub.getAddress().getPort();
		// The thread is started before the app, and it polls until the MIDlet's display exists.
		pressKeyOnSplashDuringStart();
		// The descriptor holds the service URL Base64-encoded inside brackets; job02 decodes it
		// back.
		String url = new Base64Codec().encode("http://localhost:" + port + "/soap");
		Emulator.start(home, true, "url: [" + url + "]", "logstream: application", "maxfiles: 3");
		menu = Emulator.current(MainMenuScreen.class);
	}

	@AfterClass
	public static void stopStub() {
		stub.stop(0);
	}

	@Before
	public void showMainMenu() {
		// Each test starts from the main menu, even if the test before it stopped on another
		// screen.
		Emulator.display().setCurrent(menu);
		Emulator.current(MainMenuScreen.class);
	}

	/** Presses 5 half a second into the splash, after startApp has built the screens behind it. */
	private static void pressKeyOnSplashDuringStart() {
		new Thread(() -> {
			// Display.getDisplay is left to the app first: a second caller racing it makes a second Display.
			while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
				Emulator.pause(5);
			}
			SplashCanvas splash = Emulator.current(SplashCanvas.class);
			Emulator.pause(500);
			// This records whether the splash was still showing half a second in, which job01
			// asserts; the key press then lets SplashCanvas move on at once.
			keyPressedOnSplash = Emulator.display().getCurrent() == splash;
			Ui.key(splash, Canvas.KEY_NUM5);
		}).start();
	}

	private static void write(String path, byte[] data) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private static String text(Form form, int index) {
		return ((StringItem) form.get(index)).getText();
	}

	private static ChoiceGroup list(FileChooser chooser) {
		return (ChoiceGroup) chooser.get(0);
	}

	private static void tick(FileChooser chooser, String... names) {
		for (String name : names) {
			int i = 0;
			// This searches by the visible name; the assert below fails the test when the entry is
			// missing.
			while (i < list(chooser).size() && !list(chooser).getString(i).equals(name)) {
				i++;
			}
			assertTrue("no entry " + name, i < list(chooser).size());
			list(chooser).setSelectedIndex(i, true);
		}
	}

	/** Opens the chooser at root1 and ticks these entries. */
	private static FileChooser choose(String... names) {
		Ui.press(menu, "Open file");
		FileChooser chooser = Emulator.current(FileChooser.class);
		// A null label means the roots list, since FileChooser labels its list with the folder
		// URL, so Up is pressed until the roots are shown.
		while (list(chooser).getLabel() != null) {
			Ui.press(chooser, "Up");
		}
		// root1/ is ticked and opened, because Open enters the first ticked folder.
		tick(chooser, "root1/");
		Ui.press(chooser, "Open");
		tick(chooser, names);
		return chooser;
	}

	/** Chooses, confirms and waits for the upload to end; returns the progress form. */
	private static UploadProgressForm upload(String... names) {
		if (progress != null) {
			// Marks the labels of the last upload as read; the next end sets them again.
			((StringItem) progress.get(0)).setText("");
		}
		Ui.press(choose(names), "Upload");
		Ui.press(Emulator.current(ConfirmDialog.class), "Yes");
		progress = Emulator.current(UploadProgressForm.class);
		// This waits up to 500 × 20 ms, about 10 s, for a new outcome text and for the Back
		// command.
		for (int i = 0; i < 500 && (text(progress, 0).isEmpty() || !Ui.labels(progress).contains("Back")); i++) {
			Emulator.pause(20);
		}
		// Back must be the only command left once the upload has ended.
		assertEquals(Arrays.asList("Back"), Ui.labels(progress));
		return progress;
	}

	private static void waitFor(javax.microedition.lcdui.Displayable screen, String command) {
		for (int i = 0; i < 500 && !Ui.labels(screen).contains(command); i++) {
			Emulator.pause(20);
		}
		assertTrue(Ui.labels(screen).toString(), Ui.labels(screen).contains(command));
	}

	private static SettingsForm saveSettings(String bucketName, String keyId, String secret, String command) {
		Ui.press(menu, "Settings");
		// Item 0 shows the URL; items 1 to 3 are the bucket, key id and secret fields.
		SettingsForm settings = Emulator.current(SettingsForm.class);
		((TextField) settings.get(1)).setString(bucketName);
		((TextField) settings.get(2)).setString(keyId);
		((TextField) settings.get(3)).setString(secret);
		Ui.press(settings, command);
		return settings;
	}

	@Test
	public void job01StartShowsSplashThenMainMenu() {
		// False here would mean the splash had already left before the key was pressed.
		assertTrue(keyPressedOnSplash);
		assertEquals(Arrays.asList("Open file", "Settings", "About", "Help", "Exit"), Ui.labels(menu));
		assertTrue(text(menu, 0).startsWith("Welcome"));
	}

	@Test
	public void job02SettingsSaveToRecordStore() {
		SettingsForm form = saveSettings("mybucket", "AKID", "secret", "Save");
		assertEquals("Settings saved.", Emulator.current(Alert.class).getString());
		// Any ']' left in the text is skipped by Base64Codec.decode, which ignores characters
		// outside its alphabet.
		assertEquals("http://localhost:" + port + "/soap", new Base64Codec().decode(text(form, 0).replace("[", "")));
		// A fresh S3Settings reads the record store, so these checks show the values were stored
		// and did not just stay on screen.
		S3Settings stored = new S3Settings();
		stored.loadSettings();
		assertEquals("mybucket", stored.getBucket());
		assertEquals("AKID", stored.getAccessKeyId());
		assertEquals("secret", stored.getSecretKey());
		assertEquals("private", stored.getAcl());
	}

	@Test
	public void job03ChooseFilesBrowsesAndAsksToConfirm() {
		FileChooser chooser = choose("docs/");
		Ui.press(chooser, "Open");
		assertEquals("file:///root1/docs/", list(chooser).getLabel());
		tick(chooser, "deep/");
		// The tick on deep/ plays no part in Up. Up moves from docs to root1, and then to the
		// roots, because the slash found is at index 7, which is below the scheme length of 8.
		Ui.press(chooser, "Up");
		assertEquals("file:///root1/", list(chooser).getLabel());
		Ui.press(chooser, "Up");
		assertEquals(null, list(chooser).getLabel());
		tick(chooser, "root1/");
		Ui.press(chooser, "Open");
		tick(chooser, "a.txt", "docs/");
		Ui.press(chooser, "Upload");
		// A folder stays a single entry in the selection, its URL ending in '/'.
		assertEquals(2, chooser.getSelectedFiles().size());
		assertTrue(chooser.getSelectedFiles().containsAll(Arrays.asList("file:///root1/a.txt", "file:///root1/docs/")));
		ConfirmDialog dialog = Emulator.current(ConfirmDialog.class);
		assertEquals("Upload 2 item(s)?", text(dialog, 0));
		Ui.press(dialog, "No");

		// Upload with nothing ticked returns to the main menu.
		Ui.press(choose(), "Upload");
		Emulator.current(MainMenuScreen.class);
	}

	@Test
	public void job04ConfirmNoReturnsToMainMenu() {
		Ui.press(choose("a.txt"), "Upload");
		Ui.press(Emulator.current(ConfirmDialog.class), "No");
		Emulator.current(MainMenuScreen.class);
		// Nothing was sent, so the bucket folder is still empty.
		assertEquals(0, bucket.list().length);
	}

	@Test
	public void job05UploadToS3() throws IOException {
		// docs/ holds a file and a subfolder, but the bucket ends up with only c&<d>.txt from it,
		// so deep/d.txt is not sent.
		upload("a.txt", "b.bin", "docs/");
		// The summary line is passed as the assertion message, so a failed run shows its reason.
		assertEquals(text(progress, 3), "Upload done", text(progress, 0));
		assertEquals("3 file(s) uploaded", text(progress, 3));
		assertTrue(text(progress, 2).endsWith("KB/s"));
		assertEquals(Arrays.asList("a.txt", "b.bin", "c&<d>.txt"), Arrays.asList(bucket.list()).stream().sorted().toList());
		for (String name : new String[] { "a.txt", "b.bin", "docs/c&<d>.txt" }) {
			assertArrayEquals(Files.readAllBytes(new File(root, name).toPath()),
					Files.readAllBytes(new File(bucket, new File(name).getName()).toPath()));
		}
		Ui.press(progress, "Back");
		Emulator.current(MainMenuScreen.class);

		// Back on the settings keeps a wrong secret for this run: the service refuses the signature.
		saveSettings("mybucket", "AKID", "wrong", "Back");
		// Deleting a.txt first lets the check below show that the refused upload wrote nothing.
		new File(bucket, "a.txt").delete();
		upload("a.txt");
		assertEquals("Upload failed", text(progress, 0));
		assertEquals("Reason: Internal Server Error", text(progress, 3));
		assertFalse(new File(bucket, "a.txt").exists());
		// This puts the right secret back so later uploads can succeed.
		saveSettings("mybucket", "AKID", "secret", "Back");
	}

	@Test
	public void job06CancelAndExitDuringUpload() throws IOException {
		// The service is stopped so that a socket which never answers can take its port.
		stub.stop(0);
		try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			Ui.press(choose("a.txt"), "Upload");
			Ui.press(Emulator.current(ConfirmDialog.class), "Yes");
			Emulator.current(UploadProgressForm.class);
			// The connection is accepted and held open without a reply, so the upload is still
			// running while Exit and Cancel are tried.
			try (Socket held = silent.accept()) {
				// This uses the progress field set by an earlier upload call; nothing in this test
				// assigns it.
				Ui.press(progress, "Exit");
				Alert confirm = Emulator.current(Alert.class);
				assertEquals("Leave the application? The upload stops.", confirm.getString());
				// Answering No to the exit prompt must leave the progress form up with the upload
				// still going.
				Ui.press(confirm, "No");
				Emulator.current(UploadProgressForm.class);
				Ui.press(progress, "Cancel");
				// Cancel ends the stalled transfer; the outcome texts come afterwards, so the test
				// waits for Back.
				waitFor(progress, "Back");
				assertEquals("Upload cancelled", text(progress, 0));
				assertEquals("Cancelled by the user", text(progress, 3));
				assertEquals(Arrays.asList("Back"), Ui.labels(progress));
			}
			Ui.press(progress, "Back");
			Emulator.current(MainMenuScreen.class);
		} finally {
			// The service is restarted on the same port in finally, so the URL inside the app
			// stays valid for later jobs even if this test fails.
			stub = S3SoapStub.start(port, bucket.getParentFile(), Collections.singletonMap("AKID", "secret"));
		}
	}

	@Test
	public void job07Help() {
		Ui.press(menu, "Help");
		HelpForm help = Emulator.current(HelpForm.class);
		assertTrue(text(help, 0).startsWith("Uploading files\n1. "));
		Ui.press(help, "Back");
		Emulator.current(MainMenuScreen.class);
	}

	@Test
	public void job08AboutWithDeviceAndLog() {
		Ui.press(menu, "About");
		AboutForm about = Emulator.current(AboutForm.class);
		assertEquals("1.0 FINAL", text(about, 0));
		assertEquals("MicroEmulator-2.0", text(about, 2));
		assertEquals(Arrays.asList("Back", "Device", "Log"), Ui.labels(about));

		Ui.press(about, "Device");
		List categories = Emulator.current(List.class);
		// There are seven property categories, and index 1 opens the optional packages.
		assertEquals(7, categories.size());
		categories.setSelectedIndex(1, true);
		Ui.press(categories, "Details");
		Form properties = Emulator.current(Form.class);
		assertEquals("Optional packages", properties.getTitle());
		assertEquals("1.0", ((StringItem) properties.get(3)).getText());
		Ui.press(properties, "Back");
		Ui.press(Emulator.current(List.class), "Back");
		Emulator.current(AboutForm.class);

		Ui.press(about, "Log");
		TextBox log = Emulator.current(TextBox.class);
		assertTrue(log.getString().contains("BucketUpload 1.0 Build FINAL"));
		Ui.press(log, "Clear");
		// Each step is polled for up to 250 × 20 ms, since the log text may change after the
		// command returns.
		waitForLog(log, "");
		Ui.press(log, "Debug");
		// After Clear, each level switch adds exactly one line, in order, tagged with its own
		// level.
		waitForLog(log, "[DEBUG] alretor.transfer.clientme.util.TransferClient - Log level switched to DEBUG\n");
		Ui.press(log, "Info");
		waitForLog(log, "[DEBUG] alretor.transfer.clientme.util.TransferClient - Log level switched to DEBUG\n"
				+ "[INFO] alretor.transfer.clientme.util.TransferClient - Log level switched to INFO\n");
		Ui.press(log, "Back");
		Ui.press(Emulator.current(AboutForm.class), "Back");
		Emulator.current(MainMenuScreen.class);
	}

	private static void waitForLog(TextBox log, String expected) {
		for (int i = 0; i < 250 && !log.getString().equals(expected); i++) {
			Emulator.pause(20);
		}
		assertEquals(expected, log.getString());
	}

	@Test
	public void job10DescriptorMaxFilesStopsBeforeSending() {
		// many/ has four files against maxfiles: 3, so the upload ends as failed with reason 3 and
		// no file reaches the bucket.
		upload("many/");
		assertEquals("Upload failed", text(progress, 0));
		assertEquals("Reason: 3", text(progress, 3));
		assertFalse(new File(bucket, "m1.txt").exists());
		Ui.press(progress, "Back");
	}

	@Test
	public void job99ExitEndsMidlet() {
		Ui.press(menu, "Exit");
		// Named job99 so that it runs last, since exiting destroys the MIDlet all the other tests
		// share.
		assertTrue(Emulator.destroyed());
	}
}
