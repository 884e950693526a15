package alretor.transfer.clientme.util;

public final class LocaleTag {

	private String language = null;
	
	/**
	 * @param locale locale such as "en-US"; the part before the first '-' is kept as language
	 */
	public LocaleTag(String locale) {
		// "en-US" gives "en". A value with no '-' or a leading '-' is kept whole, and null leaves
		// the language null.
		if(locale != null) {
			int index = locale.indexOf("-");
			if(index > 0) {
				language = locale.substring(0, index);
			} else {
				language = locale;
			}
		}		
	}

	public final String getLanguage() {
		return language;
	}
	
}
