/*
 * Wraps an input stream, counts the bytes read and passes each read's byte count to every listener
 * through UploadProgressForm.addBytes. A positive limit caps the count: once the count reaches the
 * limit, reads return -1. Only reads advance the count. Skips are reported to the listeners only
 * when the limit is exactly -1.
 */
package alretor.transfer.clientme.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import alretor.transfer.clientme.screen.UploadProgressForm;

public final class ProgressInputStream extends InputStream {
   private Vector listeners = null;
   private boolean notifying = true;
   private InputStream source = null;
   /**
    * A value of 0 or less disables the cap in both read methods.
    */
   private long limit = -1L;
   private long count = 0L;

   public ProgressInputStream(InputStream source, Vector listeners) {
      this.source = source;
      this.listeners = listeners;
   }

   public final int read(byte[] b, int off, int len) throws IOException {
      if(this.limit > 0L && this.count >= this.limit) {
         return -1;
      } else {
         int ret = this.source.read(b, off, len);
         // End of stream is passed on as it is, without counting it or telling the listeners.
         if(ret == -1) {
            return ret;
         }
         this.count += ret;
         if(this.limit > 0L && this.count >= this.limit) {
            // The last read is trimmed to the bytes left before the limit: with limit 100 and
            // count 96, a 10-byte read sets count to 106 and returns 100 - 96 = 4.
            ret = (int)(this.limit - (this.count - ret));
         }

         if(this.notifying) {
            this.notifyListeners(ret);
         }

         return ret;
      }
   }

   public final int read() throws IOException {
      // A single byte follows the same limit and count as the buffered read, and counts as 1.
      if(this.limit > 0L && this.count >= this.limit) {
         return -1;
      }
      int ret = this.source.read();
      if(ret != -1) {
         this.count++;
         if(this.notifying) {
            this.notifyListeners(1L);
         }
      }

      return ret;
   }

   public final long skip(long n) throws IOException {
      // Skipped bytes are not added to count.
      long ret = this.source.skip(n);
      if(this.notifying && this.limit == -1L) {
         this.notifyListeners(ret);
      }

      return ret;
   }

   public final void close() throws IOException {
      if(this.source != null) {
         this.source.close();
      }

   }

   public final void setLimit(long limit) {
      this.limit = limit;
   }

   private void notifyListeners(long byteCount) {
      if(this.listeners != null) {
         // Each element is cast to UploadProgressForm, so any other type throws ClassCastException
         // while reading.
         Enumeration enumeration = this.listeners.elements();

         while(enumeration.hasMoreElements()) {
            ((UploadProgressForm)enumeration.nextElement()).addBytes(byteCount);
         }
      }

   }
}
