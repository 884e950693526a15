package alretor.transfer.clientme.screen;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Startup thread -- enables INFO logging, then refreshes the log
 * 
 * 
 */

final class StartupThread extends Thread {
	private final AboutForm form;

	StartupThread(AboutForm form) {
		this.form = form;
	}

	/**
	 * The log level is set before refreshLog, so the refreshed log uses INFO logging.
	 */
	public final void run() {
		TransferClient.setLogLevel("INFO");
		AboutForm.refreshLog(form);
	}

}
