/*
 * Fills numbered placeholders in a pattern with argument strings; a null pattern or null arguments
 * returns the pattern unchanged.
 */
package alretor.transfer.clientme.util;

public final class MessageFormatter {

	/**
	 * Replaces each {n} placeholder (single digit) with the matching argument.
	 */
	public static String format(String pattern, Object[] arguments) {
		if(arguments != null && pattern != null) {
			int start = 0;
			int index = 0;
			int from = 0;
			String target = null;
			while((index = pattern.indexOf("{", from)) >= 0) {
				from = index + 1;
				// Only a brace, one character and a closing brace form a placeholder; an index
				// beyond the arguments is left in place, e.g. "{0}-{5}" with ["a"] gives "a-{5}".
				if(((index + 2) < pattern.length()) && (pattern.charAt(index + 2) == '}')) {
					start = Integer.parseInt(pattern.substring(index + 1, index + 2));
					if(start < arguments.length) {
						target = arguments[start].toString(); 
						pattern = pattern.substring(0, index) + target +pattern.substring(index + 3, pattern.length());
						from = index + target.length();
					}
				} 
			}
		}
		return pattern;
	}
	
}
