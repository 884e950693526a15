package alretor.transfer.clientme.screen;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;
import alretor.transfer.clientme.util.TransferClient;

/**
 * File chooser: lists the file system roots, then the folders and files of the folder opened.
 * Each entry can be ticked; folders also open. Upload makes the ticked entries the selection.
 */
public final class FileChooser extends BaseForm implements CommandListener, ItemCommandListener {
	private static final SimpleLog log = LogFactory.getLog(FileChooser.class);
	private static final String scheme = "file:///";

	private Command openCommand = null;
	private Command upCommand = null;
	private Command selectCommand = null;
	private Command backCommand = null;
	/** URL of the folder shown, null while the roots are shown. */
	private String folder = null;
	/** URL of each entry, in the order of the form's items. */
	private Vector entries = new Vector();
	private Vector selectedFiles = null;

	public FileChooser(TransferClient context) {
		super(context.getResourceValue("browser.title"), context);
	}

	public final void init() {
		openCommand = new Command(context.getResourceValue("browser.open"), Command.ITEM, 0);
		upCommand = new Command(context.getResourceValue("browser.up"), Command.ITEM, 1);
		selectCommand = new Command(context.getResourceValue("browser.select"), Command.OK, 0);
		backCommand = new Command(context.getResourceValue("browser.back"), Command.BACK, 0);
		addCommand(selectCommand);
		addCommand(upCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Lists the folder shown, or the roots, with nothing ticked.
	 */
	public final void reload() {
		deleteAll();
		entries.removeAllElements();
		FileConnection fc = null;
		try {
			Enumeration names;
			if (folder == null) {
				names = FileSystemRegistry.listRoots();
			} else {
				fc = (FileConnection) Connector.open(folder, Connector.READ);
				names = fc.list();
			}
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				ChoiceGroup entry = new ChoiceGroup(null, Choice.MULTIPLE);
				entry.append(name, null);
				if (name.endsWith("/")) {
					entry.addCommand(openCommand);
					entry.setItemCommandListener(this);
				}
				append(entry);
				entries.addElement((folder == null ? scheme : folder) + name);
			}
		} catch (IOException e) {
			log.error("Cannot list " + folder, e);
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (IOException e) {
				log.warn(e);
			}
		}
	}

	/**
	 * URLs of the entries ticked when Upload was chosen; empty after Back.
	 */
	public final Vector getSelectedFiles() {
		return selectedFiles;
	}

	public final void commandAction(Command c, Item item) {
		for (int i = 0; i < size(); i++) {
			if (get(i) == item) {
				folder = (String) entries.elementAt(i);
				reload();
				return;
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == upCommand) {
			if (folder != null) {
				// "file:///root1/sub/" goes to "file:///root1/", a root to the list of roots.
				int slash = folder.lastIndexOf('/', folder.length() - 2);
				folder = (slash < scheme.length()) ? null : folder.substring(0, slash + 1);
				reload();
			}
			return;
		}
		selectedFiles = new Vector();
		if (c == selectCommand) {
			for (int i = 0; i < size(); i++) {
				if (((ChoiceGroup) get(i)).isSelected(0)) {
					selectedFiles.addElement(entries.elementAt(i));
				}
			}
		}
		dispatchEvent(new NavigationTarget(this, null, NavigationTarget.browserClosedAction));
	}
}
