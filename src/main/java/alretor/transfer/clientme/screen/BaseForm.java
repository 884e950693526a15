/*
 * Base screen that keeps the device context and a list of controllers. Subclasses call
 * dispatchEvent to hand each registered controller the same navigation target, in the order the
 * controllers were added.
 */
package alretor.transfer.clientme.screen;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Form of the application: holds the device context and hands navigation events to its listeners.
 */
public class BaseForm extends Form {
	protected TransferClient context = null;
	private Vector listeners = new Vector();

	public BaseForm(String title, TransferClient context) {
		super(title);
		this.context = context;
	}

	public final TransferClient getContext() {
		return context;
	}

	/**
	 * Adding the same controller twice makes it receive each event twice.
	 */
	public final void addListener(AppController listener) {
		listeners.addElement(listener);
	}

	protected final void dispatchEvent(NavigationTarget nav) {
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			((AppController) e.nextElement()).handleNavigation(nav);
		}
	}
}
