/*
 * Collects MultipartBody parts and sends them as a multipart/form-data body. execute sets
 * Content-Type with the boundary from MultipartBody when parts exist, sets Content-Length from the
 * summed part lengths when that sum is positive, writes the parts to the connection's output
 * stream, closes it and returns the HTTP response code. Parts stay queued across calls until reset
 * clears them.
 */
package alretor.transfer.clientme.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class MultipartRequest extends FormPostRequest {
   private Vector parts = null;

   public MultipartRequest(String uri) throws IOException {
      super(uri);
      this.parts = new Vector();
   }

   public final void addPart(MultipartBody part) {
      this.parts.addElement(part);
   }

   private MultipartBody[] toArray() {
      MultipartBody[] ret = new MultipartBody[this.parts.size()];
      this.parts.copyInto(ret);
      return ret;
   }

   public final int execute() {
      try {
         if(!this.parts.isEmpty()) {
            StringBuffer contentType = new StringBuffer("multipart/form-data");
            contentType.append("; boundary=");
            contentType.append(MultipartBody.getBoundary());
            this.setHeader("Content-Type", contentType.toString());
         }

         // The length and the write each work from a fresh array copy of the parts, in the order
         // they were added.
         long contentLength = MultipartBody.totalLength(this.toArray());
         if(contentLength > 0L) {
            this.setHeader("Content-Length", String.valueOf(contentLength));
         }

         OutputStream out = this.getConnection().openOutputStream();
         try {
            MultipartBody.writeTo(out, this.toArray());
            if(this.isAutoFlush()) {
               out.flush();
            }
         } finally {
            // The stream is closed even when writing fails, before the response code is read.
            out.close();
         }
         return this.getConnection().getResponseCode();
      } catch (Throwable e) {
         // Checked exceptions such as IOException leave undeclared, because execute has no throws
         // clause.
         throw rethrowUnchecked(e);
      }
   }

   public final void reset() {
      this.parts.removeAllElements();
   }

   // Rethrows any exception, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
