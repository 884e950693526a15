package alretor.transfer.clientme.screen;

/**
 * 
 * Thread that shows the property category at a given index
 *
 */

final class IndexedThread extends Thread {
	private final int index;
	private final AboutForm form;

	IndexedThread(AboutForm form, int index) {
		this.form = form;
		this.index = index;
	}

	/**
	 * The index is fixed at construction and passed unchanged.
	 */
	public final void run() {
		AboutForm.showPropertyCategory(form, index);
	}

}
