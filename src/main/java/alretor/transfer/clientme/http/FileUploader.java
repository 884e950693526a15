/*
 * Uploads files and directory trees to an HTTP endpoint on its own thread, sending one multipart
 * POST per file. configure takes the first target as the upload URL and must run before begin,
 * which starts run. run first opens the selected files so the progress listeners get the list,
 * then reopens each path, recursing into directories up to the depth limit, and posts each file
 * through postFile. The cancelled flag and currentPart are shared between the upload thread and
 * end, which another thread can call to stop the transfer.
 */
package alretor.transfer.clientme.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import alretor.transfer.clientme.screen.UploadProgressForm;
import alretor.transfer.clientme.transfer.TransferException;
import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;

/**
 * File upload support
 * 
 * 
 */

public class FileUploader extends HttpTransferTask implements Runnable {

	// Static members
	private static final SimpleLog log = LogFactory.getLog(FileUploader.class);

	/**
	 * Property key that, when its value is "true" in any letter case, makes an empty directory be
	 * posted as a request holding only the form fields.
	 */
	private static String emptyDirectoryKey = "emptydirectory";

	protected String uploadUrl = null;
	
	private FilePart currentPart = null;
	
	/**
	 * Volatile because end sets it from another thread while run checks it between paths.
	 */
	protected volatile boolean cancelled = false;
	/**
	 * Replaced with a new Vector at the start of each run; postFile appends each connection after
	 * a 200 or 201 reply, and listeners receive the whole Vector in finished.
	 */
	protected Vector uploadedFiles = null;
	
	public void configure() throws TransferException {
		super.configure();
		Vector targets = getTargets();
		// Get URL
		if (targets == null || targets.size() <= 0) {
			throw new TransferException("HTTP upload url is missing");
		}
		// Only the first target is used; any further targets are ignored.
		uploadUrl = (String) targets.elementAt(0);
	}

	/**
	 * Requires configure to have run first, since postFile sends to uploadUrl.
	 */
	public void begin() {
		// Start thread
		Thread t = new Thread(this);
		t.start();
	}

	public void run() {

		cancelled = false;
		uploadedFiles = new Vector();
		Vector files = null;
		// Open files
		try {
			files = openFiles();
			// Notify before upload
			for (Enumeration e = getListeners().elements(); e.hasMoreElements();) {
				// Every listener must be an UploadProgressForm, otherwise this cast throws.
				UploadProgressForm obs = (UploadProgressForm) e.nextElement();
				obs.start(files);
			}
			// The connections served only to count the files; the upload below opens each path again.
			closeAll(files);
		} catch (Exception e) {
			// Report error
			log.debug(e);
			for (Enumeration e2 = getListeners().elements(); e2.hasMoreElements();) {
				UploadProgressForm obs = (UploadProgressForm) e2.nextElement();
				obs.failed((TransferException) e);
			}
			log.info("Upload failed - Files requirements");
		}
		// The upload phase runs only when opening succeeded, found at least one file and end was
		// not called in the meantime.
		if (!cancelled && files != null && files.size() > 0) {
			try {
				// Walk directories
				for (Enumeration e2 = getPaths().elements(); e2.hasMoreElements() && !cancelled;) {
					String next = (String) e2.nextElement();
					FileConnection fc = (FileConnection) Connector.open(next, Connector.READ);
					// Check for recur flag
					if (fc.isDirectory()) {
						walkDirectory(fc, 0L, getMaxDepth());
					} else {
						this.uploadFile(fc);
					}
					fc.close();
				}
				// Notify finished
				for (Enumeration e2 = getListeners().elements(); e2.hasMoreElements();) {
					UploadProgressForm obs = (UploadProgressForm) e2.nextElement();
					obs.finished(uploadedFiles);
				}
			} catch (Exception e3) {
				// Errors raised after end are not reported, so a transfer stopped by end finishes
				// quietly.
				if (!cancelled) {
					// Report error
					for (Enumeration e4 = getListeners().elements(); e4.hasMoreElements();) {
						UploadProgressForm obs = (UploadProgressForm) e4.nextElement();
						if (e3 instanceof TransferException) {
							obs.failed((TransferException) e3);
						} else {
							obs.failed(new TransferException(e3));
						}
					}
					log.info("Upload failed");
				}
			}
		}
	}

	protected void uploadFile(FileConnection fc) throws TransferException {
		postFile(fc);
	}

	/**
	 * Uploads every regular file under fc, descending one level per call; level counts how far
	 * below the starting directory fc is.
	 */
	private void walkDirectory(FileConnection fc, long level, long maxLevel) throws IOException, TransferException {
		Enumeration e = fc.list();
		if (e != null && e.hasMoreElements()) {
			while (e.hasMoreElements()) {
				String next = (String) e.nextElement();
				StringBuffer path = new StringBuffer();
				path.append(fc.getURL()).append(next);
				FileConnection fc2 = (FileConnection) Connector.open(path.toString(), Connector.READ);
				// Check for recur flag
				if (fc2.isDirectory()) {
					// A maxLevel of -1 or less means no depth limit. With maxLevel 2,
					// walkDirectory(root, 0, 2) enters a child at level 1 and a grandchild at
					// level 2, but skips a directory at level 3 along with everything under it.
					if (maxLevel > -1) {
						if (level + 1 > maxLevel) {
							// Skip -
						} else {
							walkDirectory(fc2, level + 1, maxLevel);
						}
					} else {
						walkDirectory(fc2, level + 1, maxLevel);
					}
				} else {
					this.uploadFile(fc2);
				}
				fc2.close();
			}
		} else {
			// Only reached for a directory whose list is empty or null.
			String emptyDirValue = (String) getProperties().get(emptyDirectoryKey);
			if (emptyDirValue != null && emptyDirValue.equalsIgnoreCase("true")) {
				this.uploadFile(fc);
			}
		}
	}

	/**
	 * Builds a multipart request to uploadUrl that carries every task property as a form field,
	 * including the emptydirectory key, plus a file part under getFieldName for a regular file; a
	 * directory gets only the fields.
	 */
	protected void postFile(FileConnection fc) throws TransferException {
		// Notify before upload
		this.notifyBeforeUpload(fc);
		String relativePath = fc.getName();
		
		MultipartRequest method = null;

		try {
			// Create request
			method = new MultipartRequest(uploadUrl);
			log.info("Upload (POST) started : " + fc.getURL());

			// Add properties
			if (getProperties() != null) {
				for (Enumeration e = getProperties().keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					String value = (String) getProperties().get(key);
					log.debug("" + key + ":" + value);
					if (key != null && value != null) {
						FormPart part = new FormPart(key, value, getEncoding());
						method.addPart(part);
					}
				}
			}
			
			if (!fc.isDirectory()) {
				// Add file
				UploadFile upfile = new UploadFile(fc, getListeners(), relativePath, -1);
				// Kept in currentPart so end can cancel the part being sent.
				currentPart = new FilePart(getFieldName(), upfile , null, getEncoding());
				method.addPart(currentPart);
			}
			int status = getClient().execute(method);
			
			log.info("Upload Status code = " + status);

			// Check status code
			if (status != 200 && status != 201) {
				throw new TransferException("server error", method.getResponseMessage());
			}
			
			// Read response; failures while reading the reply are only logged. The file still
			// counts as uploaded.
			byte[] reply = method.readResponse();
			method.reset();

			// Add to uploadedFiles
			if (fc != null) {
				uploadedFiles.addElement(fc);
			}
			
			// Notify after upload
			this.notifyAfterUpload(fc, reply);

			log.info("Upload completed");

		} catch (IOException e) {
			log.error(e);
			throw new TransferException(e);
		} finally {
			// Closed on every path: after the reply is read, after an error status or a failed
			// request.
			try {
				if (method != null && method.getConnection() != null) {
					method.getConnection().close();
				}
			} catch (IOException e) {
				log.debug(e);
			}
		}
	}

	/**
	 * May be called from another thread: it sets cancelled so run stops before the next path,
	 * cancels the part in progress if there is one, and tells the listeners the upload was
	 * cancelled.
	 */
	public void end() {
		// Cancel upload
		try {
			cancelled = true;
			if( currentPart != null ) {
				currentPart.cancel();
			}
		} catch (IOException e) {
			log.debug(e);
		}
		// Notify
		notifyFinished();
		log.info("Upload Cancelled");
	}

	protected final void notifyBeforeUpload(FileConnection fc) {
		// Notify observer
		for (Enumeration e4 = getListeners().elements(); e4.hasMoreElements();) {
			UploadProgressForm obs = (UploadProgressForm) e4.nextElement();
			try {
				// Directories get no startFile call, though notifyAfterUpload still calls
				// finishFile for them.
				if (!fc.isDirectory()) {
					obs.startFile(fc, fc.fileSize());
				}
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	protected final void notifyAfterUpload(FileConnection fc, byte[] reply) {
		// Notify observer
		for (Enumeration e4 = getListeners().elements(); e4.hasMoreElements();) {
			UploadProgressForm obs = (UploadProgressForm) e4.nextElement();
			if (fc != null) {
				obs.finishFile();
			}
		}
	}

	protected final void notifyFinished() {
		// Notify observer
		for (Enumeration e4 = getListeners().elements(); e4.hasMoreElements();) {
			UploadProgressForm obs = (UploadProgressForm) e4.nextElement();
			obs.cancelled();
		}
	}

}
