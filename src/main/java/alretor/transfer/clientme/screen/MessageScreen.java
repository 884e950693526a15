/*
 * Shows a single text message over whatever screen was current and returns to that screen on Back.
 * buildContent must run before setText or show; show records the current displayable in previous,
 * and Back restores it.
 */
package alretor.transfer.clientme.screen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Uses a dialog to display messages
 * 
 * 
 */

public class MessageScreen extends BaseForm implements CommandListener {
	private Command backCommand = null;
	private StringItem textItem = null;
	private Displayable previous = null;

	public MessageScreen(String title, TransferClient context) {
		super(title, context);
	}

	public void buildContent() {
		previous = null;
		textItem = new StringItem(null, "");
		append(textItem);
		backCommand = new Command(super.context.getResourceValue("dialog.back"), Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Sets the message; buildContent must have run.
	 */
	public final void setText(String text) {
		textItem.setText(text);
	}

	public final void show() {
		// Must be read before setCurrent(this) replaces it.
		previous = super.context.getDisplay().getCurrent();
		super.context.getDisplay().setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			super.context.getDisplay().setCurrent(previous);
		}
	}
}
