package alretor.transfer.clientme.screen;

/**
 * Thread that shows the log screen
 * 
 * 
 */

final class MidletThread extends Thread {
	private final AboutForm form;

	MidletThread(AboutForm form) {
		this.form = form;
	}

	/**
	 * Runs showLogScreen on this thread rather than on the thread that starts it.
	 */
	public final void run() {
		AboutForm.showLogScreen(form);
	}

}
