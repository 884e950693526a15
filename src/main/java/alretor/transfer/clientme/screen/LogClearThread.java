package alretor.transfer.clientme.screen;

/**
 * Thread to clear log stream.
 */
final class LogClearThread extends Thread
{
	private final AboutForm form;
	
	/**
	 * Define new log clear thread.
	 * @param form Parent form.
	 */
	LogClearThread(AboutForm form)
	{
		this.form = form;
	}
	
    /** Launch thread execution. */
    public final void run()
    {
        // Without a log stream there is nothing to clear or redisplay.
        if (form.context.getLogStream() != null) 
        {
        	form.context.getLogStream().reset();
        	AboutForm.refreshLog(form);
        }
    }
    
}
