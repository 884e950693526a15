package alretor.transfer.clientme.util;

/**
 * Hands out the log of a class.
 */
public final class LogFactory {

	public static SimpleLog getLog(Class c) {
		return new SimpleLog(c.getName());
	}
}
