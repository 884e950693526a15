/*
 * Shows an about screen with the app version, homepage, device platform and total memory, and a
 * back command that sends a dialog-closed event to listeners. Two optional commands open secondary
 * screens: a list of device property categories and a text box holding the log. Those screens are
 * built on first use and cached in fields. They all name this form as their command listener, so
 * one commandAction routes every command, mostly by starting a thread. The static helpers take the
 * form as an argument so those thread classes can reach its private state. buildScreen must run
 * before setDeviceCommandsVisible, because it creates the commands that method adds.
 */
package alretor.transfer.clientme.screen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import alretor.transfer.clientme.util.TransferClient;

/**
 * About box form.
 */
public final class AboutForm extends BaseForm implements CommandListener
{
	/** Property item categories. */
	private final String[] categoryNames = { 
    	"CLDC&MIDP", 
        "Optional packages", 
        "MMAPI", 
    	"FileConnection API", 
    	"WMA", 
    	"SATSA", 
    	"Other"};
    
    /** System properties. */
    private final String[] systemPropertyKeys = new String[] { 
        "microedition.profiles", 
        "microedition.configuration", 
        "microedition.locale", 
        "microedition.platform", 
        "microedition.encoding", 
        "microedition.encodingClass", 
        "microedition.commports", 
        "microedition.hostname",
        "microedition.jtwi.version",
        "microedition.http_proxy"};

    /** Optional packages. */
    private final String[] optionalPackageKeys = new String[] { 
        "microedition.media.version", 
        "microedition.pim.version",
        "microedition.io.file.FileConnection.version",
        "microedition.m3g.version",
        "microedition.location.version",
        "microedition.global.version",
        "microedition.chapi.version",
        "microedition.sip.version"};
    
    /** Audio properties. */
    private final String[] audioPropertyKeys = new String[] {
        "supports.mixing",
        "supports.audio.capture",
        "supports.video.capture",
        "supports.recording",
    	"audio.encodings",
        "video.encodings",		
        "video.snapshot.encodings",
        "streamable.contents"
    };
    
    /** File connection access. */
    private final String[] filePropertyKeys = new String[] { 
    	"fileconn.dir.photos",
        "fileconn.dir.videos",
        "fileconn.dir.tones",
        "fileconn.dir.memorycard",
        "fileconn.dir.private",
        "fileconn.dir.photos.name", 
        "fileconn.dir.videos.name", 
        "fileconn.dir.tones.name", 
        "fileconn.dir.memorycard.name",
        "file.separator" };
    
    /** SMS properties. */
    private final String[] smsPropertyKeys = new String[] { 
    	"wireless.messaging.sms.smsc" };
    
    /** Smart card properties. */
    private final String[] smartCardPropertyKeys = new String[] { 
    	"microedition.smartcardslots" };
    
    /** Nokia properties. */
    private final String[] nokiaPropertyKeys = new String[] { 
    	"com.nokia.mid.dateformat", 
    	"com.nokia.mid.timeformat", 
    	"com.nokia.network.access",
    	"com.nokia.mid.imei"};
    
	/** System property list form. */
	private PropertiesScreen systemPropertyList;
	/** Optional packages list form. */
	private PropertiesScreen optionalPackageList;
	/** Audio property list form. */
	private PropertiesScreen audioPropertyList;
	/** File property list form. */
	private PropertiesScreen filePropertyList;
	/** SMS property list form. */
	private PropertiesScreen smsPropertyList;
	/** Smart card property list form. */
	private PropertiesScreen smartCardPropertyList;
	/** Nokia property list form. */
	private PropertiesScreen nokiaPropertyList;

	/** Log display form. */
	private TextBox logBox = null;
	/** Device properties. */
	private List deviceList = null;
	/** Memory info. */
	private StringItem memoryItem = null;
	
	/** Back command. */
	private Command backCommand = null;
	/** Log command. */
	private Command logCommand = null;
	/** Device command. */
	private Command deviceCommand = null;
	/** Device details command. */
	private Command deviceDetailsCommand = null;
	/** Device back command. */
	private Command deviceBackCommand = null;
	/** Log back command. */
	private Command logBackCommand = null;
	/** Log clear command. */
	private Command logClearCommand = null;
	/** Log info command. */
	private Command logInfoCommand = null;
	/** Log debug command. */
	private Command logDebugCommand = null;
		
	/**
	 * Define new about form.
	 * @param context Device context.
	 */
	public AboutForm(TransferClient context)
	{
		// Build form title.
		super(context.getResourceValue("about.title"), context);
	}
	
	/**
	 * Build about screen display.
	 */
	public final void buildScreen()
	{
		// All three commands are created here, but only back is added below; device and log are
		// added or removed later by setDeviceCommandsVisible.
		this.backCommand = new Command(this.context.getResourceValue("about.back"), Command.BACK, 0);
		this.deviceCommand = new Command(this.context.getResourceValue("about.device"), Command.ITEM, 0);
		this.logCommand = new Command(this.context.getResourceValue("about.log"), Command.ITEM, 1);
		
		// The name and version are fixed text, not read from the resources or the midlet
		// attributes.
		StringItem versionItem = new StringItem("BucketUpload", "1.0 FINAL");
		versionItem.setFont(this.context.getFont());
		StringItem homeItem = new StringItem(this.context.getResourceValue("about.homepage"), "http://www.vendor.example");
		homeItem.setFont(this.context.getFont());
		StringItem deviceItem = new StringItem(this.context.getResourceValue("about.device.id"), 
				System.getProperty("microedition.platform"));
		deviceItem.setFont(this.context.getFont());
		
		// Shows Runtime.totalMemory() in bytes as a plain number, so a heap of 2097152 bytes reads
		// "2097152"; refreshMemory rewrites the same item.
		this.memoryItem = new StringItem(this.context.getResourceValue("about.device.memory"), 
                String.valueOf(Runtime.getRuntime().totalMemory()));
		this.memoryItem.setFont(this.context.getFont());
		
		// Items are shown in the order they are appended.
		append(versionItem);
		append(homeItem);
		append(deviceItem);
		append(this.memoryItem);
		
		addCommand(this.backCommand);
		// The device list and log box built later also set this form as their listener, so their
		// commands arrive at commandAction too.
		setCommandListener(this);
	}
	
	/**
	 * Display device information commands.
     * @param visible Whether the commands are shown.
	 */
	public final void setDeviceCommandsVisible(boolean visible)
	{
        // Both commands always change together; the controller passes splash.isAborted() here
        // after buildScreen has run.
        if (visible)
        {
		    addCommand(this.deviceCommand);
		    addCommand(this.logCommand);
        }
        else
        {
		    removeCommand(this.deviceCommand);
		    removeCommand(this.logCommand);
        }
	}
        
    /** Reload memory display. */
    public final void refreshMemory()
    {
        // memoryItem stays null until buildScreen runs, so a refresh before that does nothing.
        if (this.memoryItem != null)
        {
            this.memoryItem.setText(
                String.valueOf(Runtime.getRuntime().totalMemory()));
        }
    }
        
    /**
     * Handle command actions.
     * @param cmd selected command.
     * @param src screen displaing the selected command.
     */    
    public final void commandAction(Command cmd, Displayable src)
    {
		// Back does not switch screens itself; the controller receives the dialog-closed event and
		// chooses the next screen.
		if (cmd == this.backCommand)
		{
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.dialogClosedAction));		
			return;
		}
		
    	// Each of these commands is handled by starting a new thread rather than doing the work
    	// inside this callback; DeviceListThread, for example, just calls showDeviceList.
    	if (cmd == this.logCommand)
    	{
    		new MidletThread(this).start();
    		return;
    	}
    	
		if (cmd == this.deviceCommand)
		{
			new DeviceListThread(this).start();
			return;
		}
		
		// The details command is also the device list's select command, so choosing an item lands
		// here; the selected index is read from the list and passed to the thread.
		if (cmd == this.deviceDetailsCommand)
		{
			int deviceIndex = this.deviceList.getSelectedIndex();
			new IndexedThread(this, deviceIndex).start();
			return;
		}
		
    	if (cmd == this.logInfoCommand)
    	{
    		new StartupThread(this).start();
    		return;
    	}
    	
    	if (cmd == this.logDebugCommand)
    	{
    		new DebugStartThread(this).start();
    		return;
    	}
    	
    	// LogClearThread resets the log stream and refreshes the text box, but only when a log
    	// stream exists.
    	if (cmd == this.logClearCommand)
    	{
    		new LogClearThread(this).start();
    		return;
    	}
    	
    	// Both back commands return straight to this form without an event, and the cached log box
    	// and device list are kept for the next visit.
    	if (cmd == this.logBackCommand)
    	{
    		this.context.getDisplay().setCurrent(this);
    		return;
    	}

		if (cmd == this.deviceBackCommand)
		{
    		this.context.getDisplay().setCurrent(this);
			return;
		}
    }
    
    /**
     * Show startup log.
     * @param form About form.
     */
    static void showLogScreen(final AboutForm form)
    {
		// The log box and its four commands are built only on the first call; later calls reuse
		// them and only reload the text.
		if (null == form.logBox)
		{
			// 512 is only the starting capacity; updateLogText resizes the box to the log's
			// length.
			form.logBox = new TextBox(form.context.getResourceValue("about.log"), "", 512, TextField.ANY);
			form.logBackCommand = new Command(form.context.getResourceValue("about.log.back"), Command.BACK, 0);
			
			form.logInfoCommand = new Command(form.context.getResourceValue("about.log.level.info"), Command.ITEM, 0);
			form.logDebugCommand = new Command(form.context.getResourceValue("about.log.level.debug"), Command.ITEM, 1);
			form.logClearCommand = new Command(form.context.getResourceValue("about.log.clear"), Command.ITEM, 2);
			
			form.logBox.addCommand(form.logBackCommand);
			form.logBox.addCommand(form.logInfoCommand);
			form.logBox.addCommand(form.logDebugCommand);
			form.logBox.addCommand(form.logClearCommand);
			// This form is the listener, so the log-level, clear and back commands are handled in
			// commandAction.
			form.logBox.setCommandListener(form);
		}
		// Load log content.
		form.updateLogText();
		// The box is made current only after its text is loaded.
		form.context.getDisplay().setCurrent(form.logBox);
    }
    
    /**
     * Display log text.
     *
     */
    private void updateLogText()
    {
    	// This resource text is shown when no log stream is configured.
    	String str = this.context.getResourceValue("about.log.disabled");		
		if (this.context.getLogStream() != null)
		{
			str = this.context.getLogStream().toString();
		}
    	// The maximum size follows the text length so the whole log fits; a 1300-character log
    	// gives a maximum of 1300. An empty text falls back to 512, because MIDP rejects a maximum
    	// size of zero.
    	int strlength = str.length();
    	if (strlength <= 0)
    	{
    		strlength = 512;
    	}
    	// The size must be set before the text, because a TextBox throws IllegalArgumentException
    	// when given text longer than its maximum size.
    	this.logBox.setMaxSize(strlength);
		this.logBox.setString(str);    	
    }
    
	/**
	 * Display list of device properties.
     * @param form About form.
	 */
	static void showDeviceList(final AboutForm form)
	{
		// The list and its two commands are created once, on the first call, and then cached.
		if (form.deviceList == null)
		{
			// An IMPLICIT list with one entry per category name and no images; list positions
			// match the indexes checked in showPropertyCategory.
			form.deviceList = new List(form.context.getResourceValue("about.device"), List.IMPLICIT, form.categoryNames, null);
			form.deviceBackCommand = new Command(form.context.getResourceValue("about.device.back"), Command.BACK, 0);
			form.deviceDetailsCommand = new Command(form.context.getResourceValue("about.device.details"), Command.BACK, 0);
			form.deviceList.addCommand(form.deviceBackCommand);
			form.deviceList.addCommand(form.deviceDetailsCommand);
			// Making details the select command means selecting an item fires deviceDetailsCommand
			// rather than the list's default select command.
			form.deviceList.setSelectCommand(form.deviceDetailsCommand);
			form.deviceList.setCommandListener(form);
		}
		form.context.getDisplay().setCurrent(form.deviceList);
	}
			
	/**
	 * Display the properties of one category.
     * @param form About form.
     * @param selectedIndex Selected item index.
	 */
	static void showPropertyCategory(final AboutForm form, int selectedIndex)
	{
		// Index 0 to 6 follows the order of categoryNames; index 3, for example, opens
		// "FileConnection API" with filePropertyKeys. Any other index, such as -1 from an empty
		// selection, shows nothing.
		if (selectedIndex == 0)
		{
			if (form.systemPropertyList == null)
			{
				// Each category screen is built on its first request with the category name and
				// its key array, then cached. buildContent must run once, before the first show.
				form.systemPropertyList = 
					new PropertiesScreen(form, form.categoryNames[selectedIndex], form.context, form.systemPropertyKeys);
				form.systemPropertyList.buildContent();
			}
			form.systemPropertyList.show();
		}
		if (selectedIndex == 1)
		{
			if (form.optionalPackageList == null)
			{
				form.optionalPackageList = 
					new PropertiesScreen(form, form.categoryNames[selectedIndex], form.context, form.optionalPackageKeys);
				form.optionalPackageList.buildContent();
			}
			form.optionalPackageList.show();
		}
		if (selectedIndex == 2)
		{
			if (form.audioPropertyList == null)
			{
				form.audioPropertyList = 
					new PropertiesScreen(form, form.categoryNames[selectedIndex], form.context, form.audioPropertyKeys);
				form.audioPropertyList.buildContent();
			}
			form.audioPropertyList.show();
		}
		if (selectedIndex == 3)
		{
			if (form.filePropertyList == null)
			{
				form.filePropertyList = 
					new PropertiesScreen(form, form.categoryNames[selectedIndex], form.context, form.filePropertyKeys);
				form.filePropertyList.buildContent();
			}
			form.filePropertyList.show();
		}
		if (selectedIndex == 4)
		{
			if (form.smsPropertyList == null)
			{
				form.smsPropertyList = 
					new PropertiesScreen(form, form.categoryNames[selectedIndex], form.context, form.smsPropertyKeys);
				form.smsPropertyList.buildContent();
			}
			form.smsPropertyList.show();
		}
		if (selectedIndex == 5)
		{
			if (form.smartCardPropertyList == null)
			{
				form.smartCardPropertyList = 
					new PropertiesScreen(form, form.categoryNames[selectedIndex], form.context, form.smartCardPropertyKeys);
				form.smartCardPropertyList.buildContent();
			}
			form.smartCardPropertyList.show();
		}
		if (selectedIndex == 6)
		{
			if (form.nokiaPropertyList == null)
			{
				form.nokiaPropertyList = 
					new PropertiesScreen(form, form.categoryNames[selectedIndex], form.context, form.nokiaPropertyKeys);
				form.nokiaPropertyList.buildContent();
			}
			form.nokiaPropertyList.show();
		}
	}

	/**
	 * Refresh log display.
     * @param form About form.
	 */
	static void refreshLog(final AboutForm form)
	{
		// This lets thread classes such as LogClearThread reload the log text; it expects
		// showLogScreen to have created logBox already.
		form.updateLogText();
	}
	
}
