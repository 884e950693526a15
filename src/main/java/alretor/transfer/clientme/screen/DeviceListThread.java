package alretor.transfer.clientme.screen;

/**
 * Thread to display list of device properties.
 */
final class DeviceListThread extends Thread
{
	private final AboutForm form;
	
	/**
	 * Define new device list thread.
	 * @param form Parent form.
	 */
	DeviceListThread(AboutForm form)
	{
		this.form = form;
	}
	
    /** Launch thread execution. */
    public final void run()
    {
    	// Builds the device list on the first call, then shows it.
    	AboutForm.showDeviceList(form);
    }
    
}
