package alretor.transfer.clientme.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;

public class UrlEncoder {
   private static final SimpleLog log;
   private static boolean[] safeChars = new boolean[256];

   public static byte[] toAsciiBytes(String s) {
      if(s == null) {
         throw new IllegalArgumentException("Parameter may not be null");
      } else {
         try {
            return s.getBytes("US-ASCII");
         } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("ASCII support required");
         }
      }
   }

   public static byte[] toBytes(String s, String encoding) {
      if(s == null) {
         throw new IllegalArgumentException("Parameter may not be null");
      } else {
         if(encoding == null || encoding.equals("")) {
            encoding = "ISO-8859-1";
         }

         try {
            return s.getBytes(encoding);
         } catch (UnsupportedEncodingException e) {
            try {
               return s.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e1) {
               return s.getBytes();
            }
         }
      }
   }

   public static String encode(String url, String encoding) {
      String ret = null;

      try {
         String sb1;
         String sb2;
         // Each '+' written for a space becomes "%20".
         for(int idx = (ret = percentEncode(url, encoding)).indexOf("+"); idx != -1 && idx < ret.length(); idx = (ret = (new StringBuffer()).append(sb1).append("%20").append(sb2).toString()).indexOf("+")) {
            sb1 = ret.substring(0, idx);
            sb2 = ret.substring(idx + 1, ret.length());
         }
      } catch (UnsupportedEncodingException e) {
         log.error(e);
      }

      return ret;
   }

   private static String percentEncode(String s, String encoding) throws UnsupportedEncodingException {
      boolean needToChange = false;
      boolean wroteUnencodedChar = false;
      StringBuffer out = new StringBuffer(s.length());
      ByteArrayOutputStream charBuffer = new ByteArrayOutputStream(10);
      OutputStreamWriter writer = new OutputStreamWriter(charBuffer, encoding);

      for(int i = 0; i < s.length(); ++i) {
         char c;
         if((c = s.charAt(i)) < 256 && safeChars[c]) {
            if(c == 32) {
               c = 43;
               needToChange = true;
            }

            out.append((char)c);
            wroteUnencodedChar = true;
         } else {
            try {
               if(wroteUnencodedChar) {
                  writer = new OutputStreamWriter(charBuffer, encoding);
                  wroteUnencodedChar = false;
               }

               writer.write(c);
               if(c >= '\ud800' && c <= '\udbff' && i + 1 < s.length()) {
                  char low;
                  if((low = s.charAt(i + 1)) >= '\udc00' && low <= '\udfff') {
                     writer.write(low);
                     ++i;
                  }
               }

               writer.flush();
            } catch (IOException e) {
               charBuffer.reset();
               continue;
            }

            byte[] ba = charBuffer.toByteArray();

            for(int j = 0; j < ba.length; ++j) {
               out.append('%');
               char hex;
               if(isLowerCase(hex = hexDigit(ba[j] >> 4 & 15, 16))) {
                  hex = (char)(hex - 32);
               }

               out.append(hex);
               if(isLowerCase(hex = hexDigit(ba[j] & 15, 16))) {
                  hex = (char)(hex - 32);
               }

               out.append(hex);
            }

            charBuffer.reset();
            needToChange = true;
         }
      }

      return needToChange?out.toString():s;
   }

   private static char hexDigit(int x, int radix) {
      if(x >= 16 || x < 0) {
         return '\u0000';
      } else {
         return (char)(x < 10?'0' + x:'a' + x - 10);
      }
   }

   private static boolean isLowerCase(char c) {
      return c >= 97 && c <= 122;
   }

   static {
      log = LogFactory.getLog(UrlEncoder.class);

      int i;
      for(i = 97; i <= 122; ++i) {
         safeChars[i] = true;
      }

      for(i = 65; i <= 90; ++i) {
         safeChars[i] = true;
      }

      for(i = 48; i <= 57; ++i) {
         safeChars[i] = true;
      }

      safeChars[32] = true;
      safeChars[45] = true;
      safeChars[95] = true;
      safeChars[46] = true;
      safeChars[42] = true;
   }
}
