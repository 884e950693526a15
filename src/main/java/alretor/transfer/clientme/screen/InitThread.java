package alretor.transfer.clientme.screen;

/**
 * Thread that cancels the transfer of a progress form.
 */
final class InitThread extends Thread {
	private final UploadProgressForm form;

	InitThread(UploadProgressForm form) {
		this.form = form;
	}

	public final void run() {
		UploadProgressForm.getTransfer(form).end();
	}
}
