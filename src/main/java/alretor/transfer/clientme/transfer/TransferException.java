/*
 * Checked transfer failure that carries an optional message, a detail string and a wrapped cause.
 * getMessage falls back to the cause's toString when no message was given. printStackTrace prints
 * only the cause's trace, and nothing when there is no cause.
 */
package alretor.transfer.clientme.transfer;

public final class TransferException extends Exception {
   private Throwable cause = null;
   private String detail = null;

   public TransferException() {
   }

   public TransferException(String message, String detail) {
      super(message);
      this.detail = detail;
   }

   public TransferException(String message) {
      super(message);
   }

   public TransferException(Throwable cause) {
      this.cause = cause;
   }

   public final String getDetail() {
      return this.detail;
   }

   public final String getMessage() {
      if(super.getMessage() != null) {
         return super.getMessage();
      } else {
         return this.cause != null?this.cause.toString():null;
      }
   }

   public final void printStackTrace() {
      if(this.cause != null) {
         this.cause.printStackTrace();
      }

   }
}
