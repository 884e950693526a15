package alretor.transfer.clientme.screen;

import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import alretor.transfer.clientme.transfer.TransferException;
import alretor.transfer.clientme.transfer.TransferTask;
import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.MessageFormatter;
import alretor.transfer.clientme.util.TransferClient;

/**
 * File upload progress form.
 */
public class UploadProgressForm extends BaseForm implements CommandListener
{
    static
    {
        LogFactory.getLog(UploadProgressForm.class);
    }

    /** Current transfer task. */
    private TransferTask transfer = null;
    /** Progress bar. */
    private Gauge progressBar = null;
    /** Progress label. */
    private StringItem barLabel = null;
    /** Progress rate label. */
    private StringItem rateLabel = null;
    /** Overall progress label. */
    private StringItem overallLabel = null;
    /** Cancel command. */
    private Command cancelCommand = null;
    /** Exit command. */
    private Command exitCommand = null;
    /** Confirm yes command. */
    private Command confirmYesCommand = null;
    /** Confirm no command. */
    private Command confirmNoCommand = null;
    /** Back command. */
    private Command backCommand = null;
    /** Current file being uploaded. */
    private String fileName = null;
    /** Bytes sent for the current file. */
    private long bytesSent = 0;
    /** Current file total bytes. */
    private long totalBytes = 0;
    /** Bytes uploaded till now. */
    private long bytesDone = 0;
    /** Files remaining. */
    private int filesRemaining = 0;
    /** Start time. */
    private long startTime = 0;
	
    /**
     * Define new progress form.
     * @param context Device context.
     */
    public UploadProgressForm(TransferClient context)
    {
        super(context.getResourceValue("progress.upload.title"), context);
    }

    /**
     * Build user interface elements.
     */	
    public final void buildUi() 
    {
        // The gauge is indefinite and animates by itself, so it never shows a fraction; real
        // progress is reported only through the bar, rate and overall labels.
        this.progressBar = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        this.progressBar.setLayout(Item.LAYOUT_CENTER);
		
        String cancelCmdValue = getContext().getResourceValue("progress.upload.button.cancel");
        this.cancelCommand = new Command(cancelCmdValue, Command.ITEM, 0);
		
        String exitCmdValue = getContext().getResourceValue("progress.upload.button.exit");
        this.exitCommand = new Command(exitCmdValue, Command.ITEM, 1);

        String backCmdValue = getContext().getResourceValue("progress.upload.button.back");
        // Back is created here but added only by showBackButton, once the upload has ended, failed
        // or been cancelled.
        this.backCommand = new Command(backCmdValue, Command.BACK, 0);
				
        // Yes and no are attached to the exit alert in showExitConfirm, not to this form, and
        // reach commandAction because the form is the alert's listener.
        this.confirmYesCommand = new Command(context.getResourceValue("progress.upload.exit.confirm.yes"), Command.OK, 0);
        this.confirmNoCommand = new Command(context.getResourceValue("progress.upload.exit.confirm.no"), Command.CANCEL, 0);
        
        this.barLabel = new StringItem(null,"");
        this.barLabel.setLayout(Item.LAYOUT_CENTER);
		
        this.rateLabel = new StringItem(null,"");
        this.rateLabel.setLayout(Item.LAYOUT_CENTER);
        
        this.overallLabel = new StringItem(null,"");
        this.overallLabel.setLayout(Item.LAYOUT_CENTER);
		
        // Append order fixes screen order: file label, gauge, rate, overall count.
        append(this.barLabel);
        append(this.progressBar);
        append(this.rateLabel);
        append(this.overallLabel);

        addCommand(this.cancelCommand);	 
        addCommand(this.exitCommand);
        setCommandListener(this);
    }
	
    /**
     * Set transfer task.
     * @param newTransfer Transfer task.
     */
    public final void setTransfer(TransferTask newTransfer)
    {
        this.transfer = newTransfer;
    }
	
    /**
     * Handle command actions.
     * @param cmd selected command.
     * @param src screen displaing the selected command.
     */	
    public void commandAction(Command cmd, Displayable src)
    {
        // No return here; none of the later checks can match this command, so falling through has
        // no effect.
        if (cmd == this.cancelCommand)
        {
            new InitThread(this).start();
        }
		
        if (cmd == this.backCommand)
        {
            dispatchEvent(new NavigationTarget(this, null, NavigationTarget.dialogClosedAction));
            return;
        }
		
        if (cmd == this.exitCommand)
        {
            new JobThread(this).start();
			return;
        }
		
        if (cmd == this.confirmYesCommand)
		{
			// The form is made current again before the exit event, so the alert is gone when
			// AppController destroys the midlet.
			context.getDisplay().setCurrent(this);
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.exitAction));
			return;
		}
		
		if (cmd == this.confirmNoCommand)
		{
			// Declining only closes the alert; the transfer task is not touched.
			context.getDisplay().setCurrent(this);
			return;
		}
		
    }

    /**
     * Initialize progress form with list of files to upload.
     * @param paths List of paths to upload.
     */
    public final void start(Vector paths)
    {
        // Resets the form so it can be reused for another batch of files.
        this.bytesDone = 0;
        this.startTime = System.currentTimeMillis();
        // This undoes showBackButton; addCommand ignores commands already present, so repeated
        // calls never duplicate cancel or exit.
        if (this.backCommand != null)
        {
            removeCommand(this.backCommand);
        }
        if (this.cancelCommand != null)
        {
            addCommand(this.cancelCommand);
        }
		if (this.exitCommand != null)
		{
			addCommand(this.exitCommand);
		}
        // With null paths the previous remaining count is kept.
        if (paths != null)
        {
            this.filesRemaining = paths.size();
        }
        // For example, 3 paths show 3 here; each startFile then lowers the count before showing
        // it.
        Object[] args = { new Integer(this.filesRemaining) };
        setBarLabel(getContext().getResourceValue("progress.upload.bar.starting.label"), null);
        setRateLabel("", null);
        setOverallLabel(getContext().getResourceValue("progress.upload.overall.label"), args);
    }
	
    /**
     * Update progress form with file to upload.
     * @param path file to upload.
     * @param fileSize file size.
     */
    public final void startFile(Object path, long fileSize)
    {
        // Only the file's own counters restart; the overall bytes and start time set by start
        // run on, so the rate shown by finished covers the whole batch.
        this.bytesSent = 0;
        this.totalBytes = fileSize;
        // Only a FileConnection yields a name; any other path keeps the previous name, or null
        // after finishFile.
        if ((path != null) && (path instanceof FileConnection))
        {
            this.fileName = ((FileConnection) path).getName();
        }
		Object[] args = { this.fileName };
        setBarLabel(getContext().getResourceValue("progress.upload.bar.label"), args);
        // Displays transfer rate.
        args = new Object[] { new Integer((int) (this.bytesSent/1024)), new Integer((int)(this.totalBytes/1024)) };
        // Sizes are shown in whole KB by truncation: 1536 bytes shows as 1, 1023 bytes as 0.
        setRateLabel(getContext().getResourceValue("progress.upload.bar.rate"), args);
		// Update overall progress.
		if (this.filesRemaining > 0)
		{
			// Floored at zero so extra startFile calls never show a negative count.
			this.filesRemaining --;
		}
        args = new Object[] { new Integer(this.filesRemaining) };
        setOverallLabel(getContext().getResourceValue("progress.upload.overall.label"), args);
    }
	
    /**
     * Update progress form with bytes transferred.
     * @param addedBytes Bytes transferred.
     */
    public final void addBytes(long addedBytes)
    {
        // Negative amounts are ignored, but the labels below are still refreshed.
        if (addedBytes >= 0)
        {
            this.bytesSent += addedBytes; 
            this.bytesDone += addedBytes; 
        }
        // Double division: 512 of 2048 bytes gives 25. With totalBytes 0, sent bytes give
        // Infinity, which the int cast turns into Integer.MAX_VALUE and so the completing label; 0
        // of 0 gives NaN, which casts to 0.
        int percent = (int)(this.bytesSent * 100.0/this.totalBytes);
        // Below 100 the bar label keeps the file name set in startFile.
        if (percent >= 100)
        {
            setBarLabel(getContext().getResourceValue("progress.upload.bar.completing.label"), null);
		}
		// Displays transfer rate.
        Object[] args = new Object[] { new Integer((int) (this.bytesSent/1024)), new Integer((int)(this.totalBytes/1024)) };
        setRateLabel(getContext().getResourceValue("progress.upload.bar.rate.sending"), args);
    }
	
    /**
     * Finished uploading a file
     */
    public final void finishFile()
    {
        this.fileName = null;
        // Counts the whole file as done even if fewer bytes were reported through addBytes.
        this.bytesDone += this.totalBytes - this.bytesSent;
    }
	
    /**
     * Cancel upload task.
     */
    public final void cancelled()
    {
        setBarLabel(getContext().getResourceValue("progress.upload.bar.cancelled.label"), null);
				
        setOverallLabel(getContext().getResourceValue("progress.upload.bar.rate.cancelled"), null);
			
        showBackButton();
    }
	
    /**
     * Initialize progress form with list of files to upload.
     * @param paths List of paths that were uploaded.
     */
    public final void finished(Vector paths)
    {
        setBarLabel(getContext().getResourceValue("progress.upload.bar.done.label"), null);

        // bytedone / msecondselapsed = bytepermillisecond.
        // bytepermillisecond * 1000 / 1024 = KBpersecond.
        this.startTime = System.currentTimeMillis() - this.startTime;
        // startTime now holds elapsed milliseconds. Example: 2048000 bytes in 4000 ms gives
        // 1000*2048000/(1024*4000) = 500.0 KB/s.
        float fRate = (float) (1000.0 * this.bytesDone / (1024.0 * this.startTime));
        String sRate = String.valueOf(fRate);
        // The text is cut to five characters, so "123.456" shows as "123.4".
        if (sRate.length() > 5)
        {
            sRate = sRate.substring(0,5);
        }
        Object[] args = new Object[] { sRate };
        setRateLabel(getContext().getResourceValue("progress.upload.bar.rate.done"), args);
				
        int fileCount = 0;
        if (paths != null)
        {
            // The done count is the size of the list passed in, not the number of startFile calls.
            fileCount = paths.size();
        }
        args = new Object[] { new Integer(fileCount) };
        setOverallLabel(getContext().getResourceValue("progress.upload.overall.done.label"), args);
			
        showBackButton();
    }
	
    /**
     * Update progress form with transfer error.
     * @param e exception.
     */
    public final void failed(TransferException e)
    {
        Object[] args = null;
        // Falls back to the exception message when no detail is set.
        String detail = e.getDetail();
        if (detail == null)
        {
            detail = e.getMessage();
        }
        setBarLabel(getContext().getResourceValue("progress.upload.bar.failed.label"), null);
        args = new Object[] { detail };
        setOverallLabel(getContext().getResourceValue("progress.upload.overall.failed.label"), args);
			
        showBackButton();
    }

    /**
     * Display "Back" button to return to file chooser screen.
     */
    private void showBackButton()
    {
		// Leaves the running state: exit and cancel go, back comes; start reverses this.
		if (this.exitCommand != null)
		{
			removeCommand(this.exitCommand);
		}
				
        if (this.cancelCommand != null)
        {
            removeCommand(this.cancelCommand);
        }
			
        if (this.backCommand != null)
        {
            addCommand(this.backCommand);
        }
			
        // Brings the form forward if another screen, such as the exit alert, is current.
        if (context.getDisplay().getCurrent() != this)
        {
			context.getDisplay().setCurrent(this);
        }
    }
	
    /**
     * Set progress bar label.
     * @param pattern message pattern.
     */
    private void setBarLabel(String pattern, Object[] args)
    {
        // A null pattern leaves the label text unchanged; the same rule holds in the two setters
        // below.
        if (pattern != null)
        {
            this.barLabel.setText(MessageFormatter.format(pattern, args));
        }
    }
	
    /**
     * Set progress bar rate label.
     * @param pattern message pattern.
     */
    private void setRateLabel(String pattern, Object[] args)
    {
        if (pattern != null)
        {
            this.rateLabel.setText(MessageFormatter.format(pattern, args));
        }
    }
	
    /**
     * Set progress bar overall label.
     * @param pattern message pattern.
     */
    private void setOverallLabel(String pattern, Object[] args)
    {
        if (pattern != null)
        {
            this.overallLabel.setText(MessageFormatter.format(pattern, args));
        }
    }

    /**
     * Get transfer task of a progress form.
     * @param form Progress form.
     * @return Transfer task.
     */
    static TransferTask getTransfer(UploadProgressForm form)
    {
        // Package-level access to the private task for other classes in this package.
        return form.transfer;
    }

    /**
     * Ask the user to confirm leaving the application.
     * @param form Progress form.
     */
    static void showExitConfirm(UploadProgressForm form)
    {
        Alert alert = new Alert(form.context.getResourceValue("progress.upload.title"));
        // With no timeout the alert stays up until yes or no is chosen.
        alert.setTimeout(Alert.FOREVER);
        alert.setString(form.context.getResourceValue("progress.upload.exit.confirm"));
        alert.setType(AlertType.CONFIRMATION);
        // Adding commands removes the alert's default dismiss command, so the user's choice always
        // reaches commandAction.
        alert.addCommand(form.confirmYesCommand);
        alert.addCommand(form.confirmNoCommand);
        alert.setCommandListener(form);
        // The form is given as the next screen; the yes and no handlers also set it current
        // themselves.
        form.context.getDisplay().setCurrent(alert, form);
    }
    
}
