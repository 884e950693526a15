package alretor.transfer.clientme;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts ClientMidlet in MicroEmulator's Headless inside this JVM, as the host does.
 */
public final class Emulator {

	private static MIDlet midlet;

	private Emulator() {
	}

	/** Starts the app with these descriptor lines, files under home, and FileConnection when asked. */
	public static MIDlet start(File home, boolean fileConnection, String... jadLines) throws IOException {
		System.setProperty("user.home", home.getAbsolutePath());
		File jad = new File(home, "test.jad");
		Files.write(jad.toPath(), String.join("\n", jadLines).concat("\n").getBytes(StandardCharsets.UTF_8));
		String[] args = fileConnection
				? new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "memory", "--appclassloader", "system",
						ClientMidlet.class.getName(), "--propertiesjad", jad.getPath() }
				: new String[] { "--rms", "memory", "--appclassloader", "system", ClientMidlet.class.getName(), "--propertiesjad",
						jad.getPath() };
		System.setProperty("java.awt.headless", "true");
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	public static Display display() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	/** Whether the started MIDlet has ended. */
	public static boolean destroyed() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Waits for a screen of this type to be current, and returns it. */
	public static <T> T current(Class<T> type) {
		long end = System.currentTimeMillis() + 10000;
		Displayable d = display().getCurrent();
		while (!type.isInstance(d) && System.currentTimeMillis() < end) {
			pause(20);
			d = display().getCurrent();
		}
		if (!type.isInstance(d)) {
			throw new AssertionError("expected " + type.getSimpleName() + " but " + d + " is shown");
		}
		return type.cast(d);
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
