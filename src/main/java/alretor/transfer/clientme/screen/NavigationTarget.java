/*
 * Event that screens pass to dispatchEvent, pairing the source screen with one of the action
 * strings below.
 */
package alretor.transfer.clientme.screen;

import java.util.Date;

/**
 * Navigation event holding its source object and action.
 *
 *
 */

public final class NavigationTarget {
	// Navigation actions
	public static String exitAction = "EXIT_MIDLET";
	public static String openBrowserAction = "OPEN_BROWSER";
	public static String openHelpAction = "OPEN_HELP";
	public static String openAboutAction = "OPEN_ABOUT";
	public static String openOptionsAction = "OPEN_OPTIONS";
	public static String browserClosedAction = "BROWSER_CLOSED";
	public static String dialogClosedAction = "DIALOG_CLOSED";
	
	private Object target = null;
	private String action = null;

	private NavigationTarget(Object target, Object objectToJump, String action, Date date) {
		this.target = target;
		this.action = action;
	}

	/**
	 * The objectToJump argument and the date are not stored; only the target and the action reach
	 * the getters.
	 */
	public NavigationTarget(Object target, Object objectToJump, String action) {
		this(target, null, action, null);
	}

	public final String getAction() {
		return action;
	}
	
	public final Object getTarget() {
		return target;
	}
}
