/*
 * Base for HTTP transfer tasks that builds its HttpClient during configure, after the parent
 * configuration, and passes on a User-Agent from the task properties when one is present.
 */
package alretor.transfer.clientme.http;

import alretor.transfer.clientme.transfer.TransferException;
import alretor.transfer.clientme.transfer.TransferTask;

public abstract class HttpTransferTask extends TransferTask {
   private static String USER_AGENT_KEY = "useragent";
   private HttpClient client = null;

   public HttpTransferTask() {
   }

   public void configure() throws TransferException {
      super.configure();
      this.client = new HttpClient();
      // The properties table is read directly, so setProperties must be called before configure;
      // getClient returns null until configure has run.
      String ua;
      if((ua = (String)this.getProperties().get(USER_AGENT_KEY)) != null) {
         this.client.setUserAgent(ua);
      }

   }

   public final HttpClient getClient() {
      return this.client;
   }

   public abstract void begin();

   public abstract void end();
}
