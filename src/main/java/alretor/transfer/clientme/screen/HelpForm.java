package alretor.transfer.clientme.screen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import alretor.transfer.clientme.util.TransferClient;

/**
 * Help form.
 */
public final class HelpForm extends BaseForm implements CommandListener
{
	/** Back command. */
	private Command backCommand = null;
		
	/**
	 * Define new help form.
	 * @param context Device context.
	 */
	public HelpForm(TransferClient context)
	{
		// Build form title.
		super(context.getResourceValue("help.title"), context);
	}
	
	/**
	 * Build help screen display.
	 */
	public final void buildScreen()
	{
		this.backCommand = new Command(getContext().getResourceValue("help.back"), Command.BACK, 0);
    		
		// The header is optional and goes before help.msg; without it only the message is shown.
		String helpText = "";
		String headerText = getContext().getResourceValue("help.header");
		if (null != headerText)
		{
			helpText = helpText + headerText;
		}
		
		helpText = helpText + getContext().getResourceValue("help.msg");
		StringItem item = new StringItem(null, helpText);
		item.setFont(this.context.getFont());
		item.setLayout(Item.LAYOUT_CENTER);
		append(item);
		addCommand(this.backCommand);
		setCommandListener(this);
	}
	
    /**
     * Handle command actions.
     * @param cmd selected command.
     * @param src screen displaing the selected command.
     */    
    public final void commandAction(Command cmd, Displayable src)
    {
		// Back only sends an event; AppController then shows the main menu.
		if (cmd == this.backCommand)
		{
			dispatchEvent(new NavigationTarget(this, null, NavigationTarget.dialogClosedAction));		
		}
    }
	
}
