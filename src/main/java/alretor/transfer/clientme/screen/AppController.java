/*
 * Holds every screen of the application and routes navigation between them. startApp copies the
 * midlet attributes into the shared context and sets up logging. It then shows a splash screen
 * while it builds the main menu and the other forms, and registers itself as listener on each one.
 * The upload screens, settings and transfer task are built only when the file connection API is
 * present. handleNavigation picks a branch by which screen sent the event and by its action
 * string. The upload flow runs from the file browser to a confirm dialog, then to the progress
 * form with the task started, and finally back to the main menu.
 */
package alretor.transfer.clientme.screen;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import alretor.transfer.clientme.s3.S3SOAPTransfer;
import alretor.transfer.clientme.s3.S3Settings;
import alretor.transfer.clientme.s3.settings.SettingsForm;
import alretor.transfer.clientme.transfer.TransferTask;
import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.MessageFormatter;
import alretor.transfer.clientme.util.SimpleLog;
import alretor.transfer.clientme.util.TransferClient;

/**
 * Application control class.
 */
public class AppController
{
	/** Log object. */
	private static final SimpleLog log = LogFactory.getLog(AppController.class);

	/** The midlet. */
	private MIDlet midlet = null;
	/** Current display object. */
	private Display display = null;
	/** Device context. */
	private TransferClient context = null;
	/** Main menu screen. */
	private MainMenuScreen mainMenu = null;
	/** File browser screen. */
	private FileChooser fileBrowser = null;
	/** Upload progress screen. */
	private UploadProgressForm progressForm = null;
	/** Settings form. */
	private SettingsForm settingsForm = null;
	/** Help form. */
	private HelpForm helpForm = null;
	/** About form. */
	private AboutForm aboutForm = null;
	/** Confirm dialog. */
	private ConfirmDialog confirmForm = null;
	/** Upload task. */
	private TransferTask uploadTask = null;
	/** Application settings. */
	private S3Settings settings = null;
    
	/**
	 * Application controller. 
	 */
	public AppController()
	{
		// Only the context is built here with its resource path; every screen waits for startApp,
		// which supplies the midlet and display.
		this.context = new TransferClient("alretor/transfer/clientme/util/resources");
	}
		
	/**
	 * Launch midlet application. 
	 * @param midletObj Midlet object.
	 */
	public final void startApp(MIDlet midletObj) 
	{
		this.midlet = midletObj;
		// The display is looked up from the midlet passed in, so startApp must run before any
		// screen is shown.
		this.display = Display.getDisplay(this.midlet);
                
                // Only names listed in TransferClient.paramNames are copied, and a missing
                // attribute (null) leaves the table unchanged for that name.
                Hashtable contextParams = this.context.getParameters();
        // Copy midlet parameters to device context.
		for (int i = 0; i < TransferClient.paramNames.length; i++)
    	{
    		String parameterValue = this.midlet.getAppProperty(TransferClient.paramNames[i]);
    		if (null != parameterValue)
    		{
    			contextParams.put(TransferClient.paramNames[i], parameterValue);
    		}
    	}
                
		// Initialize debug stream.
	    String logAttr = this.context.getParameter("logstream");
	    // The log output is set before the log level and before the first log.info call, so the
	    // version line goes to the configured stream.
	    this.context.setLogOutput(logAttr);
                  // Set log level.
	    String levelAttr = this.context.getParameter("loglevel");
		TransferClient.setLogLevel(levelAttr);
		this.context.setDisplay(this.display);
				
		// Output version info.
		log.info(TransferClient.getVersion());
				
                // The main menu is created before the splash because the splash receives it as the
                // screen that follows.
                this.mainMenu = new MainMenuScreen("BucketUpload 1.0", context);
                
				// Display splash screen.
				SplashCanvas splash = new SplashCanvas(context, 2000L, 10000L, mainMenu);
				this.context.getDisplay().setCurrent(splash);
				// Build main menu.
				boolean uploadFileAllowed = TransferClient.hasFileConnectionApi();
				this.mainMenu.addListener(this);
				this.mainMenu.setFileSupported(uploadFileAllowed);
				this.mainMenu.buildContent();
				
		// Initialize file browser.
		if (uploadFileAllowed)
		{
			// Stored settings are loaded first, then the "url" parameter overrides the URL.
			this.settings = new S3Settings();
			this.settings.loadSettings();
			this.settings.setUrl(this.context.getParameter("url"));
			this.fileBrowser = new FileChooser(this.context);
			this.fileBrowser.addListener(this);
			this.fileBrowser.init();
			this.progressForm = new UploadProgressForm(this.context);
			this.progressForm.addListener(this);
			this.progressForm.buildUi();
			this.confirmForm = new ConfirmDialog("", this.context);
			this.confirmForm.addListener(this);
			this.confirmForm.buildLayout();
			this.settingsForm = new SettingsForm(this.context);
			this.settingsForm.setSettings(this.settings);
			this.settingsForm.addListener(this);
			this.settingsForm.buildForm();
                        // The task is created from a class name; the later cast to S3SOAPTransfer
                        // relies on that name.
                        this.uploadTask = this.context.createTransfer("alretor.transfer.clientme.s3.S3SOAPTransfer");
			// The progress form holds the task and also listens to it, so task events update the
			// form.
			this.progressForm.setTransfer(this.uploadTask);
			this.uploadTask.addListener(this.progressForm);
			((S3SOAPTransfer) this.uploadTask).setSettings(this.settings);
		}
				
		// Help and about forms.
		this.helpForm = new HelpForm(this.context);
		this.helpForm.addListener(this);
		this.helpForm.buildScreen();
		this.aboutForm = new AboutForm(this.context);
		this.aboutForm.addListener(this);
		this.aboutForm.buildScreen();
		// The splash is finished only after all screens are built; whether it was aborted decides
		// if the about form shows its device and log commands.
		splash.finish();
		this.aboutForm.setDeviceCommandsVisible(splash.isAborted());
	}
	
	/**
	 * Show main menu.
	 */
	private void showMainMenu()
	{
		this.display.setCurrent(this.mainMenu);
	}
        
        /**
	 * Process navigation request.
	 * @param nav navigation instruction.
	 */
	public final void handleNavigation(NavigationTarget nav)
	{
		// Screens are matched by identity against the fields, so only events from the instances
		// created in startApp are handled.
		Object src = nav.getTarget();
		if (src == this.mainMenu)
		{
			if (nav.getAction().equals(NavigationTarget.exitAction))
			{
				this.midlet.notifyDestroyed();
				return;
			}
			if (nav.getAction().equals(NavigationTarget.openBrowserAction))
			{
				this.display.setCurrent(this.fileBrowser);
				this.fileBrowser.reload();
				return;
			}
			if (nav.getAction().equals(NavigationTarget.openHelpAction))
			{
				this.display.setCurrent(this.helpForm);
				return;
			}
			if (nav.getAction().equals(NavigationTarget.openAboutAction))
			{
				this.aboutForm.refreshMemory();
				this.display.setCurrent(this.aboutForm);
				return;
			}
			if (nav.getAction().equals(NavigationTarget.openOptionsAction))
			{
				this.display.setCurrent(this.settingsForm);
				return;
			}
			return;
		}
		
		if (src == this.fileBrowser)
		{
			if (nav.getAction().equals(NavigationTarget.browserClosedAction))
			{
				Vector selectedFiles = this.fileBrowser.getSelectedFiles();
	            if ((selectedFiles != null) && (selectedFiles.size() > 0))
	            {
					this.confirmForm.setTitle(this.context.getResourceValue("dialog.upload.confirm.title"));
					// The file count fills the confirm message pattern; three selected files pass
					// {3} to MessageFormatter.
					Object[] args = { new Integer(selectedFiles.size()) };
					this.confirmForm.setMessage(MessageFormatter.format(this.context.getResourceValue("dialog.upload.confirm.label"), args));
					this.display.setCurrent(this.confirmForm);
	            }
	            else
	            {
                    showMainMenu();
	            }
	            return;
			}
			return;
		}
		
		if (src == this.confirmForm)
		{
			if (nav.getAction().equals(NavigationTarget.dialogClosedAction))
			{
				// A result of 0 returns to the menu and RESULT_YES starts the upload; any other
				// result leaves the dialog on screen.
				if (this.confirmForm.getResult() == 0)
				{
					showMainMenu();
				}
				else if (this.confirmForm.getResult() == ConfirmDialog.RESULT_YES)
				{
					// The progress form becomes current first, and the paths are set before begin,
					// so the task starts with the current selection.
					this.display.setCurrent(this.progressForm);
                    this.uploadTask.setPaths(this.fileBrowser.getSelectedFiles());
					this.uploadTask.begin();
				}
				return;
			}
			return;
		}
		
		if (src == this.progressForm)
		{
			// The progress form sends exitAction only after the user confirms in its exit alert.
			if (nav.getAction().equals(NavigationTarget.exitAction))
			{
				this.midlet.notifyDestroyed();
				return;
			}
			if (nav.getAction().equals(NavigationTarget.dialogClosedAction))
			{
				showMainMenu();
				return;
			}
			return;
		}
		
		if ((src == this.helpForm) || (src == this.aboutForm))
		{
			if (nav.getAction().equals(NavigationTarget.dialogClosedAction))
			{
				showMainMenu();
				return;
			}
			return;
		}
		
		if (src == this.settingsForm)
		{
			if (nav.getAction().equals(NavigationTarget.dialogClosedAction))
			{
				showMainMenu();
				return;
			}
			return;
		}
	}

}
