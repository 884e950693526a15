package javax.microedition.lcdui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Test helper in the lcdui package: uses a screen's own commands as the user would.
 */
public final class Ui {

	private Ui() {
	}

	/** Labels of the commands a screen offers. */
	public static Vector labels(Displayable d) {
		Vector labels = new Vector();
		for (Enumeration e = d.getCommands().elements(); e.hasMoreElements();) {
			labels.addElement(((Command) e.nextElement()).getLabel());
		}
		return labels;
	}

	/** Chooses the command with this label on the screen. */
	public static void press(Displayable d, String label) {
		for (Enumeration e = d.getCommands().elements(); e.hasMoreElements();) {
			Command c = (Command) e.nextElement();
			if (c.getLabel().equals(label)) {
				d.getCommandListener().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle() + ": " + labels(d));
	}

	/** Chooses the command with this label on an item. */
	public static void press(Item item, String label) {
		for (Enumeration e = item.commands.elements(); e.hasMoreElements();) {
			Command c = (Command) e.nextElement();
			if (c.getLabel().equals(label)) {
				item.commandListener.commandAction(c, item);
				return;
			}
		}
		throw new AssertionError("no item command " + label);
	}

	public static void key(Canvas canvas, int keyCode) {
		canvas.keyPressed(keyCode);
	}
}
