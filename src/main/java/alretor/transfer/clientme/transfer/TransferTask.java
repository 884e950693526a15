/*
 * Base for a transfer job that holds its settings and listeners and turns the configured paths
 * into open file connections. setContext must come before configure, which reads a positive
 * buffersize parameter. openFiles opens each path read-only and expands directories recursively,
 * bounded by maxDepth. It then enforces maxFiles, and if any step fails it closes the file
 * connections gathered so far before rethrowing. Subclasses supply begin and end.
 */
package alretor.transfer.clientme.transfer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import alretor.transfer.clientme.screen.UploadProgressForm;
import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;
import alretor.transfer.clientme.util.TransferClient;

public abstract class TransferTask {
   private static final SimpleLog log;
   /**
    * Static, so a buffersize set by one task's configure applies to every task.
    */
   private static int bufferSize = 4096;
   private Vector listeners = null;
   private Vector paths = null;
   private Vector targets = null;
   /**
    * -1 means no limit; openFiles checks the file count only when this is 0 or more.
    */
   private long maxFiles = -1L;
   /**
    * -1 means unlimited recursion in collectFiles; 0 or more bounds the directory depth.
    */
   private long maxDepth = -1L;
   private long maxBytes = -1L;
   private Hashtable properties = null;
   private TransferClient context = null;
   private String encoding = null;
   private String fieldName = null;

   public TransferTask() {
      this.listeners = new Vector();
      this.encoding = "ISO-8859-1";
      this.fieldName = "uploadfile";
   }

   public void configure() throws TransferException {
      int bufsize;
      // A missing context throws NullPointerException here. A result of 0 or less leaves the
      // shared buffer size unchanged.
      if((bufsize = (int)TransferClient.parseLongOrMinusOne(this.context.getParameter("buffersize"))) > 0) {
         bufferSize = bufsize;
         log.debug((new StringBuffer("buffersize=")).append(bufferSize).toString());
      }

   }

   protected final Vector openFiles() {
      Vector ret = new Vector();
      try {
         if(this.paths != null && this.paths.size() > 0) {
            Enumeration enumeration = this.paths.elements();

            Vector copy;
            while(enumeration.hasMoreElements()) {
               String path = (String)enumeration.nextElement();
               // Directories are closed once their contents are collected, while file connections
               // stay open in the result for the caller to close.
               FileConnection fc = (FileConnection)Connector.open(path, Connector.READ);
               if(fc.isDirectory()) {
                  this.collectFiles(fc, ret, 0L, this.maxDepth);
                  fc.close();
               } else {
                  ret.addElement(fc);
               }
            }

            // The count is checked only after every path is expanded: with maxFiles 3 and 4 files
            // found this throws, and the catch below closes all 4.
            if(this.maxFiles >= 0L && ret.size() > this.maxFiles) {
               throw new TransferException("max files exceeded", String.valueOf(this.maxFiles));
            }

            // The result becomes a new vector holding the same connections in the same order.
            copy = new Vector();
            Enumeration en = ret.elements();

            while(en.hasMoreElements()) {
               FileConnection fc = (FileConnection)en.nextElement();
               copy.addElement(fc);
            }

            ret = copy;
         }

         // With paths null or empty, an empty vector is returned.
         return ret;
      } catch (Throwable e) {
         // The connections opened so far are closed before the failure is passed on.
         closeAll(ret);
         // Checked exceptions, such as IOException from opening a path or the TransferException
         // above, leave undeclared.
         throw rethrowUnchecked(e);
      }
   }

   /**
    * Closes each connection in the vector; a failing close is only logged.
    */
   protected static void closeAll(Vector connections) {
      Enumeration en = connections.elements();
      while(en.hasMoreElements()) {
         try {
            ((FileConnection)en.nextElement()).close();
         } catch (IOException e) {
            log.debug(e);
         }
      }
   }

   /**
    * Depth counts directory levels below the starting directory, which is depth 0. With maxDepth
    * 1, direct subdirectories are searched but their subdirectories are not. With maxDepth 0, only
    * the starting directory's own files are collected. Each child URL is the directory URL
    * followed by the entry name.
    */
   private void collectFiles(FileConnection fc, Vector files, long depth, long maxDepth) throws IOException {
      Enumeration list;
      if((list = fc.list()) != null && list.hasMoreElements()) {
         while(list.hasMoreElements()) {
            String name = (String)list.nextElement();
            FileConnection innerFc = (FileConnection)Connector.open((new StringBuffer()).append(fc.getURL()).append(name).toString(), Connector.READ);
            if(innerFc.isDirectory()) {
               if(maxDepth > -1L) {
                  if(depth + 1L <= maxDepth) {
                     this.collectFiles(innerFc, files, depth + 1L, maxDepth);
                  }
               } else {
                  this.collectFiles(innerFc, files, depth + 1L, maxDepth);
               }
               // Each subdirectory is opened and then closed, whether or not it was searched, so
               // only file connections are kept.
               innerFc.close();
            } else {
               files.addElement(innerFc);
            }
         }

      }
   }

   public abstract void begin();

   public abstract void end();

   /**
    * Null listeners are dropped. getListeners returns this same vector, so its callers see
    * listeners added later.
    */
   public final void addListener(UploadProgressForm listener) {
      if(listener != null) {
         this.listeners.addElement(listener);
      }

   }

   public final Vector getListeners() {
      return this.listeners;
   }

   public final String getEncoding() {
      return this.encoding;
   }

   public final long getMaxDepth() {
      return this.maxDepth;
   }

   public final String getFieldName() {
      return this.fieldName;
   }

   public final Hashtable getProperties() {
      return this.properties;
   }

   public final Vector getPaths() {
      return this.paths;
   }

   public final Vector getTargets() {
      return this.targets;
   }

   public final void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public final void setMaxDepth(long maxDepth) {
      this.maxDepth = maxDepth;
   }

   public final void setMaxFiles(long maxFiles) {
      this.maxFiles = maxFiles;
   }

   public final void setFieldName(String fieldName) {
      this.fieldName = fieldName;
   }

   public final void setProperties(Hashtable properties) {
      this.properties = properties;
   }

   public final void setContext(TransferClient context) {
      this.context = context;
   }

   public final void setPaths(Vector paths) {
      this.paths = paths;
   }

   public final void setTargets(Vector targets) {
      this.targets = targets;
   }

   public final void setMaxBytes(long maxBytes) {
      this.maxBytes = maxBytes;
   }

   static {
      log = LogFactory.getLog(TransferTask.class);
   }

   // Rethrows any exception, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
