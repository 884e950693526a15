package alretor.transfer.clientme.util;

import java.io.PrintStream;

/**
 * Log of one class. Lines at or above the shared level are printed to the shared stream.
 */
public final class SimpleLog {

	/** Where every log writes; TransferClient points it at the in-app log or System.err. */
	public static PrintStream out = System.err;
	/** Lowest level printed: 2 is DEBUG, 3 is INFO. */
	public static int level = 3;

	private static final String[] levelNames = { "", "", "DEBUG", "INFO", "WARN", "ERROR" };

	private final String name;

	SimpleLog(String name) {
		this.name = name;
	}

	public final void debug(Object message) {
		log(2, message, null);
	}

	public final void info(Object message) {
		log(3, message, null);
	}

	public final void warn(Object message) {
		log(4, message, null);
	}

	public final void warn(Object message, Throwable t) {
		log(4, message, t);
	}

	public final void error(Object message) {
		log(5, message, null);
	}

	public final void error(Object message, Throwable t) {
		log(5, message, t);
	}

	private void log(int messageLevel, Object message, Throwable t) {
		if(messageLevel >= level && out != null) {
			StringBuffer line = new StringBuffer("[").append(levelNames[messageLevel]).append("] ");
			line.append(name).append(" - ").append(message);
			if(t != null) {
				line.append(" <").append(t).append(">");
			}
			out.println(line.toString());
		}
	}
}
