package alretor.transfer.clientme.screen;

/**
 * Job thread - displays the exit confirmation dialog
 * 
 * 
 */

final class JobThread extends Thread {
	private final UploadProgressForm form;

	JobThread(UploadProgressForm form) {
		this.form = form;
	}

	/**
	 * Shows the exit confirmation on this thread rather than on the thread that starts it.
	 */
	public final void run() {
		UploadProgressForm.showExitConfirm(form);
	}

}
