/*
 * Yes/no prompt. buildLayout must run before setMessage, since it creates the text item. Each
 * command records the answer and then tells the listeners, who read it through getResult.
 */
package alretor.transfer.clientme.screen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Yes/no question; the answer is read through getResult once dialogClosedAction is dispatched.
 */
public final class ConfirmDialog extends BaseForm implements CommandListener {
	public static final int RESULT_YES = 1;

	private StringItem messageItem = null;
	private Command yesCommand = null;
	private Command noCommand = null;
	/**
	 * This stays 0 until a command arrives, so reading it early looks like No.
	 */
	private int result = 0;

	public ConfirmDialog(String title, TransferClient context) {
		super(title, context);
	}

	public final void buildLayout() {
		messageItem = new StringItem(null, "");
		append(messageItem);
		yesCommand = new Command(context.getResourceValue("dialog.yes"), Command.OK, 0);
		noCommand = new Command(context.getResourceValue("dialog.no"), Command.CANCEL, 0);
		addCommand(yesCommand);
		addCommand(noCommand);
		setCommandListener(this);
	}

	public final void setMessage(String message) {
		messageItem.setText(message);
	}

	public final int getResult() {
		return result;
	}

	public final void commandAction(Command c, Displayable d) {
		// Any command other than Yes counts as No. The result is set before dispatching, so
		// listeners read the new answer.
		result = (c == yesCommand) ? RESULT_YES : 0;
		dispatchEvent(new NavigationTarget(this, null, NavigationTarget.dialogClosedAction));
	}
}
