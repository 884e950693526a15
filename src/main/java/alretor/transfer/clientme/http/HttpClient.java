/*
 * Applies client-wide settings to a request and then runs it: an optional User-Agent header goes
 * on the request's connection, the encoding is passed to the request, and the request's own
 * execute supplies the returned result.
 */
package alretor.transfer.clientme.http;

import java.io.IOException;

import alretor.transfer.clientme.util.Base64Codec;
import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;

public class HttpClient {
   private static final SimpleLog log;
   /**
    * Private, defaulting to ISO-8859-1, with no setter in this class, so every request run through
    * this client is given this encoding.
    */
   private String encoding = "ISO-8859-1";
   private RequestHeaders headers = null;
   private String userAgent = null;
   private Base64Codec codec = null;

   public HttpClient() {
      this.codec = new Base64Codec();
      log.info("HTTP Client instantied");
   }

   public final void setUserAgent(String ua) {
      this.userAgent = ua;
   }

   public final int execute(HttpRequest request) throws IOException {
      if(this.userAgent != null) {
         // The header is set on the connection before the request executes, while it can still be
         // sent.
         request.getConnection().setRequestProperty("User-Agent", this.userAgent);
      }

      if(this.encoding != null) {
         request.setEncoding(this.encoding);
      }

      return request.execute();
   }

   static {
      log = LogFactory.getLog(HttpClient.class);
   }
}
