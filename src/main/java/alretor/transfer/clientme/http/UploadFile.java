/*
 * Wraps a readable file connection as one upload item with an optional name override, a start
 * offset and a byte limit. size reports how many bytes will be sent. openStream returns a
 * ProgressInputStream that reports bytes read to the listeners, starts at the offset and stops at
 * the limit. A null connection gives size 0, an empty stream and the name "noname", because the
 * override is only stored when a connection exists.
 */
package alretor.transfer.clientme.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import alretor.transfer.clientme.transfer.ProgressInputStream;
import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;

public class UploadFile {
   private static final SimpleLog log;
   private static boolean verbose = false;
   private FileConnection connection = null;
   private String fileName = null;
   private String overrideName = null;
   private String url = null;
   private Vector listeners = null;
   private InputStream stream = null;
   private long offset = -1L;
   private long limit = -1L;

   /**
    * Directories and unreadable files are rejected with an IOException thrown undeclared.
    */
   private UploadFile(FileConnection connection, Vector listeners, String name, long offset, long limit) {
      try {
         this.stream = null;
         this.connection = connection;
         this.listeners = listeners;
         if(connection != null) {
            if(connection.isDirectory()) {
               throw new IOException("Not a file");
            }

            if(!connection.canRead()) {
               throw new IOException("File is not readable.");
            }

            this.fileName = connection.getName();
            this.url = connection.getURL();
            this.overrideName = name;
            this.offset = offset;
            this.limit = limit;
         }
      } catch (Throwable e) {
         throw rethrowUnchecked(e);
      }
   }

   public UploadFile(FileConnection connection, Vector listeners, String name, long offset) {
      this(connection, listeners, name, offset, -1L);
   }

   public final long size() {
      if(this.connection != null) {
         long fsize = -1L;

         try {
            // If the size lookup fails it stays -1 and is returned as it is, unless a positive
            // limit replaces it.
            fsize = this.connection.fileSize();
         } catch (IOException e) {
            log.error(e);
         }

         // The offset is subtracted only when it lies inside the file: fileSize 1000 with offset
         // 200 gives 800, while offset 1200 leaves 1000.
         if(this.offset > 0L && this.offset < fsize) {
            fsize -= this.offset;
         }

         // A positive limit replaces the size outright, even when it exceeds the bytes left: with
         // 800 remaining, limit 500 reports 500 and limit 900 reports 900.
         if(this.limit > 0L) {
            fsize = this.limit;
         }

         return fsize;
      } else {
         return 0L;
      }
   }

   public final String getName() {
      return this.overrideName != null?this.overrideName:(this.fileName == null?"noname":this.fileName);
   }

   public final InputStream openStream() {
      try {
         if(this.connection != null) {
            this.stream = new ProgressInputStream(this.connection.openInputStream(), this.listeners);
            ((ProgressInputStream)this.stream).setLimit(this.limit);
            // The limit is set before the skip, and skip does not advance the stream's count, so
            // the limit is measured from the offset. The skipped bytes reach the listeners only
            // when the limit is exactly -1.
            if(this.offset > 0L && this.offset < this.connection.fileSize()) {
               this.stream.skip(this.offset);
            }
         } else {
            // Without a connection an empty stream is returned, which matches size 0.
            this.stream = new ByteArrayInputStream(new byte[0]);
         }

         return this.stream;
      } catch (Throwable e) {
         throw rethrowUnchecked(e);
      }
   }

   static {
      log = LogFactory.getLog(UploadFile.class);
   }

   // Rethrows any exception, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
