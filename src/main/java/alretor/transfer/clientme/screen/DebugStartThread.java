package alretor.transfer.clientme.screen;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Debug thread -- enables DEBUG logging, then refreshes the log
 */
final class DebugStartThread extends Thread {
	private final AboutForm form;

	DebugStartThread(AboutForm form) {
		this.form = form;
	}

	public final void run() {
		TransferClient.setLogLevel("DEBUG");
		AboutForm.refreshLog(form);
	}
}
