package alretor.transfer.clientme.screen;

/**
 * Action callback provides a generic way to notify UI for a given action
 * 
 * 
 */

public interface ActionCallback {

	/**
	 * Takes no arguments, so any state the action needs must be held by the implementing object.
	 */
	public void perform();
}
