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

import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;
import alretor.transfer.clientme.util.TransferClient;

/**
 * File chooser: lists the file system roots, then the folders and files of the folder opened.
 * Open enters the first ticked folder; Upload makes the ticked entries the selection.
 */
public final class FileChooser extends BaseForm implements CommandListener {
	private static final SimpleLog log = LogFactory.getLog(FileChooser.class);
	private static final String scheme = "file:///";

	private Command openCommand = null;
	private Command upCommand = null;
	private Command selectCommand = null;
	private Command backCommand = null;
	/** URL of the folder shown, null while the roots are shown. */
	private String folder = null;
	/** URL of each entry, in the order of the list. */
	private Vector entries = new Vector();
	private ChoiceGroup list = null;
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
		addCommand(openCommand);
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
			list = new ChoiceGroup(folder, Choice.MULTIPLE);
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				list.append(name, null);
				entries.addElement((folder == null ? scheme : folder) + name);
			}
			append(list);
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
		Vector ticked = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			if (list.isSelected(i)) {
				ticked.addElement(entries.elementAt(i));
			}
		}
		if (c == openCommand) {
			for (int i = 0; i < ticked.size(); i++) {
				if (((String) ticked.elementAt(i)).endsWith("/")) {
					folder = (String) ticked.elementAt(i);
					reload();
					return;
				}
			}
			return;
		}
		selectedFiles = (c == selectCommand) ? ticked : new Vector();
		dispatchEvent(new NavigationTarget(this, null, NavigationTarget.browserClosedAction));
	}
}
