package alretor.transfer.clientme.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Text resources of one locale, read from a properties file on the class path.
 */
public final class ResourceLoader {

	private static final SimpleLog log = LogFactory.getLog(ResourceLoader.class);

	private final PropertyTable values = new PropertyTable();
	private String path = null;

	private ResourceLoader() {
	}

	/**
	 * Loads path_language.properties, or path.properties when the language has none.
	 */
	public static ResourceLoader load(String path, LocaleTag locale) {
		ResourceLoader loader = new ResourceLoader();
		InputStream in = null;
		if(locale.getLanguage() != null) {
			loader.path = "/" + path + "_" + locale.getLanguage() + ".properties";
			in = ResourceLoader.class.getResourceAsStream(loader.path);
		}
		if(in == null) {
			loader.path = "/" + path + ".properties";
			in = ResourceLoader.class.getResourceAsStream(loader.path);
		}
		try {
			if(in != null) {
				loader.values.load(in);
				in.close();
			}
		} catch(IOException e) {
			log.error("Cannot load " + loader.path, e);
		}
		return loader;
	}

	public final String getPath() {
		return path;
	}

	public final String getValue(String key) {
		return values.getString(key);
	}
}
