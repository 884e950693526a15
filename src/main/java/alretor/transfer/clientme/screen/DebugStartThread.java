package alretor.transfer.clientme.screen;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Debug thread -- enables DEBUG logging, then refreshes the log
 */
final class DebugStartThread extends Thread {
	private final AboutForm midlet;

	DebugStartThread(AboutForm midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		TransferClient.setLogLevel("DEBUG");
		AboutForm.refreshLog(midlet);
	}
}
