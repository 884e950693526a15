/*
 * Holds a transfer client's string parameters and localized resource values and turns them into a
 * configured TransferTask. The constructor starts with an empty parameter table, so callers fill
 * it through getParameters before createTransfer, which reads the parameters, falls back to
 * resources for url, username and password, decodes bracketed values and passes the results to the
 * task. Logging uses one static SimpleLog whose output and level setLogOutput and setLogLevel
 * switch for every instance.
 */
package alretor.transfer.clientme.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import alretor.transfer.clientme.transfer.TransferException;
import alretor.transfer.clientme.transfer.TransferFactory;
import alretor.transfer.clientme.transfer.TransferTask;

public class TransferClient {

	private static String transferClassName = "alretor.transfer.clientme.http.builtin.HTTPUploadTransfer";
	/**
	 * Markers that decodeValue checks at both ends of a value.
	 */
	private static String openMarker = "[";
	private static String closeMarker = "]";
	public static String[] paramNames = new String[] {
		"url",
		"whitelist",
		"maxsize",
		"maxfiles",
		"regfile",
		"base64",
		"resources",
		"username",
		"password",
		"source",
		"target",
		"timeout",
		"ext",
		"template",
		"blacklist",
		"resume",
		"paramfile",
		"logstream",
		"loglevel",
		"encoding",
		"buffersize",
		"transferui",
		"transferuiresources",
		"transferuiproperties",
		"transferuiparam1",
		"transferuivalue1",
		"transferuiparam2",
		"transferuivalue2",
		"mode",
		"folderdepth",
		"post",
		"postparameters",
		"param1",
		"value1",
		"param2",
		"value2",
		"param3",
		"value3",
		"param4",
		"value4",
		"param5",
		"value5",
		"param6",
		"value6",
		"param7",
		"value7",
		"param8",
		"value8"
	};

	static {
		if (System.getProperty("file.separator") != null) {
			System.getProperty("file.separator");
		}
	}
	
	/**
	 * One logger shared by every instance and the static helpers.
	 */
	private final static SimpleLog log = LogFactory.getLog(TransferClient.class);

	private Base64Codec decoder = null;	
	private ResourceLoader resources = null;
	private Hashtable properties = null;	
	private Display display = null;
	private ByteArrayOutputStream logStream = null;
	private Font font = null;
	
	public TransferClient(String path) {		
		properties = new Hashtable();
		decoder = new Base64Codec();
		// The locale property may be null, in which case the LocaleTag holds no language.
		String localeValue = System.getProperty("microedition.locale"); 
		resources = ResourceLoader.load(path, new LocaleTag(localeValue));
		log.debug("Loading : " + resources.getPath());
	}
	
	public static String getVersion() {
		return "BucketUpload 1.0 Build FINAL";
	}

	public final void setDisplay(Display display) {
		this.display = display;
	}
	
	public final Display getDisplay() {
		return display;
	}
	
	public final Font getFont() {
		// Built once from the default font's face and style at small size, then cached.
		if(font == null) {
			Font f = Font.getDefaultFont();
			font = Font.getFont(f.getFace(), f.getStyle(), Font.SIZE_SMALL);
		}
		return font;
	}
	
	public final String getParameter(String name) {
		// The cast means a non-String value in the table throws ClassCastException.
		return (properties != null && name != null) ? (String)properties.get(name) : null;
	}
	
	public final Hashtable getParameters() {
		return properties;
	}
	
	public static Image loadImage(String resource) {
		Image image = null;
		if(resource != null) {
			try {
				// The leading slash resolves the name from the root of the application's
				// resources; any failure is logged and null returned.
				image =  Image.createImage("/" + resource);
			} catch(Exception e) {
				log.error("Cannot load image", e);
			}
		}
		return image;
	}
	
	public final String getResourceValue(String key) {
		return resources.getValue(key);
	}
		
	public static long parseLongOrMinusOne(String value) {
		// Null or unparsable text gives -1, e.g. "12x" yields -1 and "12" yields 12.
		long r = -1;
		if(value != null) {
			try {
				r = Long.parseLong(value);
			} catch(NumberFormatException e) {
				log.error(e);
			}
		}
		return r;
	}
	
	/**
	 * Values wrapped in [ ] or [[ ]] are decoded unless the base64 parameter is set.
	 */
	private String decodeValue(String value) {
		String r = null;
		if(value != null) {
			// With the base64 parameter set, values pass through unchanged, brackets included;
			// otherwise "[abc]" is decoded as "abc", and a value with two brackets at each end has
			// three characters cut from each end before decoding.
			if(value.startsWith(openMarker) && value.endsWith(closeMarker) && getParameter("base64") == null) {
				if(value.startsWith(openMarker + openMarker) && value.endsWith(closeMarker + closeMarker)) {
					r = decoder.decode(value.substring(3, value.length() - 3));
				} else {
					r = decoder.decode(value.substring(1, value.length() - 1));
				}
			} else {
				r = value;
			}
		}
		return r;
	}
	
	public final synchronized TransferTask createTransfer(String className) {
		// The task gets this client as context before any setter runs.
		TransferTask task = TransferFactory.getInstance().create(className);
		task.setContext(this);
		// Parse configuration
		String url = getParameter("url");
		// Parameters win; url, username and password fall back to resource values when absent.
		if(url == null) {
			url = getResourceValue("url");
		}
		String sourceValue = getParameter("source");
		String targetValue = getParameter("target");
		String extValue = getParameter("ext");
		String usernameValue = getParameter("username");
		String passwordValue = getParameter("password");
		if(usernameValue == null) {
			usernameValue = getResourceValue("username");
		}
		if(passwordValue == null) {
			passwordValue = getResourceValue("password");
		}
		String whitelistValue = getParameter("whitelist");
		String blacklistValue = getParameter("blacklist");
		String templateValue = getParameter("template");
		String overwriteValue = getParameter("overwrite");
		String resumeValue = getParameter("resume");
		String urlValue = decodeValue(url);
		String extensionValue = decodeValue(extValue);
		String uploadUsernameValue = decodeValue(usernameValue);
		String uploadPasswordValue = decodeValue(passwordValue);
		
		// Source and target each become a one-element list; without a target the decoded url is
		// the only target.
		if(sourceValue != null) {
			Vector s = new Vector();
			s.addElement(decodeValue(sourceValue));
			task.setPaths(s);
		}
		Vector v = new Vector();
		if(targetValue != null) {
			v.addElement(decodeValue(targetValue));
			task.setTargets(v);
		} else {
			v.addElement(decodeValue(url));
		}
		task.setTargets(v);		
		String maxSizeValue = getParameter("maxsize");
		// Unparsable numbers reach the task as -1, and a missing folderdepth sets depth 0.
		if(maxSizeValue != null) {
			long s = parseLongOrMinusOne(maxSizeValue);
			task.setMaxBytes(s);
		}
		String maxFilesValue = getParameter("maxfiles");
		if(maxFilesValue != null) {
			long s = parseLongOrMinusOne(maxFilesValue);
			task.setMaxFiles(s);
		}
		String folderDepth = getParameter("folderdepth");
		if(folderDepth != null) {
			long s = parseLongOrMinusOne(folderDepth);
			task.setMaxDepth(s);
		} else {
			task.setMaxDepth(0);
		}
		String timeoutValue = getParameter("timeout");
		if(timeoutValue != null) {
			long s = parseLongOrMinusOne(timeoutValue);
		}
		
		Hashtable ht = new Hashtable();
		// Only pairs param1/value1 to param8/value8 with both halves present are copied, e.g.
		// param2 without value2 is dropped; a name repeated in a later pair keeps the later value.
		for(int i = 1; i <= 8; i++) {
			String p = getParameter("param" + i);
			String v2 = getParameter("value" + i);
			if(p != null && v2 != null) {
				ht.put(p, v2);
			}
		}
		task.setProperties(ht);

		// Optional configuration
		String paramFileValue = getParameter("paramfile");
		if(paramFileValue != null) {
			task.setFieldName(paramFileValue);
		}
		String encodingValue = getParameter("encoding");
		if(encodingValue != null) {
			task.setEncoding(encodingValue);
		}
		
		// Configure task
		try {
			// A configure failure is only logged; the task is returned either way.
			task.configure();
		} catch(TransferException e) {
			log.error(e);
		}
		return task;
	}

	public final ByteArrayOutputStream getLogStream() {
		return logStream;
	}
	
	/**
	 * @param outputType "application" to log into an in-memory stream, "system" for System.err
	 */
	public final void setLogOutput(String outputType) {
		// SimpleLog.out is static, so the choice affects all instances; the in-memory stream is
		// made on the first "application" call only, and later such calls leave SimpleLog.out as
		// it is.
		if(outputType !=null && log != null && (log instanceof SimpleLog)) {
			if(outputType.equalsIgnoreCase("application")) {
				if(logStream == null) {
					logStream = new ByteArrayOutputStream();
					SimpleLog.out = new PrintStream(logStream);
				}
			} else if(outputType.equalsIgnoreCase("system")) {
				SimpleLog.out = System.err;
			}
		}
	}
	
	public static void setLogLevel(String logLevel) {	
		if(logLevel !=null && log != null && (log instanceof SimpleLog)) {
			// Only INFO and DEBUG, in any case, change the level, to 3 and 2; other strings are
			// ignored.
			if(logLevel.equalsIgnoreCase("INFO")) {
				SimpleLog.level = 3;
				log.info("Log level switched to " + logLevel);
			} else if(logLevel.equalsIgnoreCase("DEBUG")) {
				SimpleLog.level = 2;
				log.debug("Log level switched to " + logLevel);
			}
		}
	}

	public static boolean hasFileConnectionApi() {
		// True only when the FileConnection version property is set; the platform is logged either
		// way.
		boolean r = true;
		log.info("Platform " + System.getProperty("microedition.platform"));
		String version = System.getProperty("microedition.io.file.FileConnection.version");
		if(version != null) {
			log.info("FileConnection API " + version);
		} else {
			r = false;
		}
		return r;
	}

}
