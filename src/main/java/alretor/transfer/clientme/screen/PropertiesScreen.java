/*
 * Message dialog that lists each given system property name with its System.getProperty value,
 * drawn in the context font.
 */
package alretor.transfer.clientme.screen;

import javax.microedition.lcdui.StringItem;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Dialog that displays system properties
 * 
 * 
 */

 final class PropertiesScreen extends MessageScreen {
	private String[] propertyNames = null;

	PropertiesScreen(AboutForm aboutForm, String title, TransferClient context, String[] propertyNames) {
		super(title, context);
		this.propertyNames = propertyNames;
	}
	

	public final void buildContent() {
		// Runs first so the empty text item and the Back command come before the property rows; a
		// null name array adds no rows.
		super.buildContent();
		if (propertyNames != null) {
			for (int i = 0; i < propertyNames.length; i++) {
				StringItem item = new StringItem(propertyNames[i] + ":", System.getProperty(propertyNames[i]));
				item.setFont(super.context.getFont());
				append(item);
			}
		}
	}

}
