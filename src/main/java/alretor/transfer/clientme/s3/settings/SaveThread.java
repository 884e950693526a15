/*
 * Runs SettingsForm.showSaveResult on its own thread so the record-store save does not block
 * commandAction.
 */
package alretor.transfer.clientme.s3.settings;

/**
 * Save settings thread.
 * 
 */
final class SaveThread extends Thread {
	private final SettingsForm form;

	/**
	 * 
	 * Constructor.
	 */
	SaveThread(SettingsForm form) {
		this.form = form;
	}

	/**
	 * Run thread.
	 */
	@Override
	public final void run() {
		SettingsForm.showSaveResult(form);
	}
}
