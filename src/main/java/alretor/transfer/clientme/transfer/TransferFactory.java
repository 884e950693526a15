/*
 * Creates TransferTask instances from a class name by reflection, which needs a public no-argument
 * constructor. create is static and does not use the singleton from getInstance. A null name
 * returns null. A missing class, a failed instantiation or a class that is not a TransferTask is
 * logged and also returns null.
 */
package alretor.transfer.clientme.transfer;

import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;

public class TransferFactory {
   private static final SimpleLog log;
   private static TransferFactory instance = null;

   private TransferFactory() {
   }

   public static synchronized TransferFactory getInstance() {
      if(instance == null) {
         instance = new TransferFactory();
      }

      return instance;
   }

   public static TransferTask create(String implementation) {
      TransferTask ret = null;
      if(implementation != null) {
         try {
            Class impl = Class.forName(implementation);
            ret = (TransferTask)impl.newInstance();
         } catch (Exception e) {
            log.error(e);
         }
      }

      return ret;
   }

   static {
      log = LogFactory.getLog(TransferFactory.class);
   }
}
