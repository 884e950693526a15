package alretor.transfer.clientme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ui;

import org.junit.Test;

import alretor.transfer.clientme.screen.AboutForm;
import alretor.transfer.clientme.screen.MainMenuScreen;

/**
 * Started without the FileConnection API, the main menu says so and offers no Open file. No key is
 * pressed on the splash, so it stays up for its shortest time and About offers only Back.
 */
public class NoFileConnectionTest {

	@Test
	public void mainMenuWithoutFileConnection() throws Exception {
		long start = System.currentTimeMillis();
		Emulator.start(Files.createTempDirectory("nofc").toFile(), false, "loglevel: INFO");
		MainMenuScreen menu = Emulator.current(MainMenuScreen.class);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(Arrays.asList("Settings", "About", "Help", "Exit"), Ui.labels(menu));
		assertEquals("This phone has no FileConnection API (JSR-75): files cannot be uploaded.",
				((StringItem) menu.get(0)).getText());
		Ui.press(menu, "About");
		assertEquals(Arrays.asList("Back"), Ui.labels(Emulator.current(AboutForm.class)));
	}
}
