/*
 * Edits an S3Settings instance through text fields and an ACL popup, which buildForm fills from
 * the settings' current values. setSettings must be called before buildForm, since buildForm reads
 * every value from settings. Save starts a SaveThread that copies the fields back, saves them to
 * the record store and shows an alert that returns to this form. Back copies the fields without
 * saving and dispatches a dialog-closed navigation event.
 */
package alretor.transfer.clientme.s3.settings;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import alretor.transfer.clientme.screen.BaseForm;
import alretor.transfer.clientme.screen.NavigationTarget;
import alretor.transfer.clientme.s3.S3Settings;
import alretor.transfer.clientme.transfer.TransferException;
import alretor.transfer.clientme.util.MessageFormatter;
import alretor.transfer.clientme.util.TransferClient;

/**
 * S3 settings form.
 * 
 */
public final class SettingsForm extends BaseForm implements CommandListener {
	private TextField bucketField = null;
	private TextField secretKeyField = null;
	private TextField accessKeyIdField = null;
	private StringItem notesItem = null;
	private StringItem urlItem = null;

	private ChoiceGroup aclChoice = null;

	private Command backCommand = null;
	private Command saveCommand = null;

	/**
	 * Supplied through setSettings; buildForm and every save path dereference it.
	 */
	private S3Settings settings = null;

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public SettingsForm(TransferClient context) {
		super(context.getResourceValue("s3.settings.title"),
				context);
	}

	public final void setSettings(S3Settings settings) {
		this.settings = settings;
	}

	public final void buildForm() {
		// Small font
		Font baseFont = Font.getDefaultFont();
		// Same face and style as the default font but small size; used for the URL and notes
		// items.
		Font smallFont = Font.getFont(baseFont.getFace(), baseFont.getStyle(), Font.SIZE_SMALL);
		// URL
		urlItem = new StringItem(context.getResourceValue("s3.settings.url.label"), settings.getUrl());
		urlItem.setFont(smallFont);
		append(urlItem);

		// Bucket:
		bucketField = new TextField(context.getResourceValue("s3.settings.bucket.label"), settings.getBucket(), 64, TextField.NON_PREDICTIVE);
		append(bucketField);

		// Access key id:
		accessKeyIdField = new TextField(context.getResourceValue("s3.settings.keyid.label"), settings.getAccessKeyId(), 64, TextField.ANY);
		append(accessKeyIdField);

		// Secret key:
		secretKeyField = new TextField(context.getResourceValue("s3.settings.key.label"), settings.getSecretKey(), 64, TextField.ANY);
		append(secretKeyField);

		// These four labels are the exact ACL strings that copyFieldsToSettings writes back.
		aclChoice = new ChoiceGroup(context.getResourceValue("s3.settings.acl.label"), ChoiceGroup.POPUP);
		aclChoice.append("private", null);
		aclChoice.append("authenticated-read", null);
		aclChoice.append("public-read", null);
		aclChoice.append("public-read-write", null);

		String acl = settings.getAcl();
		// Each option is matched case-insensitively against the stored acl. If it matches none, no
		// flag is true and the choice group picks the selected element itself.
		boolean[] aclSelected = new boolean[4];
		aclSelected[0] = acl.equalsIgnoreCase("private");
		aclSelected[1] = acl.equalsIgnoreCase("authenticated-read");
		aclSelected[2] = acl.equalsIgnoreCase("public-read");
		aclSelected[3] = acl.equalsIgnoreCase("public-read-write");
		aclChoice.setSelectedFlags(aclSelected);

		append(aclChoice);

		// Add Notes:
		notesItem = new StringItem(context.getResourceValue("s3.settings.notes"), context.getResourceValue("s3.settings.notes.value"));
		notesItem.setFont(smallFont);
		append(notesItem);

		// Back command:
		backCommand = new Command(
				context.getResourceValue("s3.settings.back.command"),
				Command.BACK, 0);

		// Save command:
		saveCommand = new Command(
				context.getResourceValue("s3.settings.save.command"),
				Command.OK, 0);

		// Add commands and listener:
		addCommand(backCommand);
		addCommand(saveCommand);
		setCommandListener(this);
	}

	/**
	 * Handle commands.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// Saving runs on a SaveThread so commandAction returns at once.
		if (command == saveCommand) {
			new SaveThread(this).start();
		} else {
			// Back keeps the edits in the in-memory settings without persisting them.
			copyFieldsToSettings();
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.dialogClosedAction));
		}
	}

	/**
	 * Copy form fields to settings.
	 */
	private void copyFieldsToSettings() {
		settings.setBucket(bucketField.getString());
		settings.setAccessKeyId(accessKeyIdField.getString());
		settings.setSecretKey(secretKeyField.getString());
		// Stores the selected option's label; for example, choosing the third entry sets acl to
		// "public-read".
		settings.setAcl(aclChoice.getString(aclChoice.getSelectedIndex()));
	}

	/**
	 * Save settings and show the result.
	 */
	static void showSaveResult(SettingsForm form) {
		// Fields are copied first so saveSettings writes the values currently on screen.
		form.copyFieldsToSettings();
		Alert confirmAlert = new Alert(form.context.getResourceValue("s3.settings.title"));
		// FOREVER keeps the alert up until the user dismisses it.
		confirmAlert.setTimeout(Alert.FOREVER);
		try {
			form.settings.saveSettings();
			confirmAlert.setString(form.context.getResourceValue("s3.settings.save.success"));
			confirmAlert.setType(AlertType.INFO);
		} catch (TransferException te) {
			// The exception message is passed as the only argument to the error message template.
			confirmAlert.setString(MessageFormatter.format(form.context.getResourceValue("s3.settings.save.error"), new Object[] { te.getMessage() }));
			confirmAlert.setType(AlertType.ERROR);
		}
		// After the alert is dismissed, the display returns to this form.
		form.context.getDisplay().setCurrent(confirmAlert, form);
	}

}
