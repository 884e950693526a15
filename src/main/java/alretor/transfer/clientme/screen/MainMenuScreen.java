/*
 * Builds the main menu form from resource strings and turns each command into a NavigationTarget
 * event carrying the matching action. setFileSupported must be called before buildContent, which
 * reads the flag: when it is false, an error message replaces the welcome text and the open-file
 * command is left off. Help, about and settings commands exist only when their resource key
 * returns a label.
 */
package alretor.transfer.clientme.screen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Main application menu
 * 
 * 
 */

public final class MainMenuScreen extends BaseForm implements CommandListener {
	private Command exitCommand = null;
	private Command openFileCommand = null;
	private Command helpCommand = null; // user manual
	private Command aboutCommand = null;
	private Command settingsCommand = null;
	private boolean fileSupported = true;

	
	public MainMenuScreen(String title, TransferClient context) {
		super(title, context);
	}
	
	public final void buildContent() {
		// Priorities are open and settings 0, about 1, help 2 and exit 3; in MIDP a lower value
		// marks a more important command.
		openFileCommand = new Command(getContext().getResourceValue("main.menu.file.open"), Command.ITEM, 0);
		exitCommand = new Command(getContext().getResourceValue("main.menu.exit"), Command.EXIT, 3);
		StringItem item = new StringItem(null, getContext().getResourceValue("main.welcome"));
		item.setLayout(Item.LAYOUT_DEFAULT | Item.LAYOUT_CENTER);
		addCommand(exitCommand);
		if (this.fileSupported) {
			append(item);
			addCommand(openFileCommand);
		} else {
			StringItem errorMessage = new StringItem(null, getContext().getResourceValue("main.error.fileconnection"));
			errorMessage.setLayout(Item.LAYOUT_DEFAULT | Item.LAYOUT_CENTER);
			append(errorMessage);
		}
		
		// help menu
		String helpLabel = null;
		if ((helpLabel = getContext().getResourceValue("main.menu.help")) != null) {
			helpCommand = new Command(helpLabel, Command.ITEM, 2);
			addCommand(helpCommand);
		}

		String aboutLabel = null;
		if ((aboutLabel = getContext().getResourceValue("main.menu.about")) != null) {
			aboutCommand = new Command(aboutLabel, Command.ITEM, 1);
			addCommand(aboutCommand);
		}

		String settingsLabel = null;
		if ((settingsLabel = getContext().getResourceValue("main.menu.settings")) != null) {
			settingsCommand = new Command(settingsLabel, Command.ITEM, 0);
			addCommand(settingsCommand);
		}
		
		setCommandListener(this);
	}
	
	public final void setFileSupported(boolean fileSupported) {
		this.fileSupported = fileSupported;
	}
	
	/**
	 * Commands are matched by identity. A command that was never built stays null and cannot
	 * match, and an unknown command is ignored.
	 */
	public final void commandAction(Command c, Displayable d) {

		if (c == exitCommand) {
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.exitAction));
			return;
		}
		if (c == openFileCommand) {
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.openBrowserAction));
			return;
		}
		if (c == settingsCommand) {
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.openOptionsAction));
			return;
		}
		if (c == helpCommand) {
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.openHelpAction));
			return;
		}
		if (c == aboutCommand) {
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.openAboutAction));
		}
	}




}
