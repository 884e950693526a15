package alretor.transfer.clientme;

import javax.microedition.midlet.MIDlet;

import alretor.transfer.clientme.screen.AppController;

/**
 * The MIDlet the device starts; it hands itself to the application controller.
 */
public final class ClientMidlet extends MIDlet
{
	protected void startApp()
	{
		new AppController().startApp(this);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
