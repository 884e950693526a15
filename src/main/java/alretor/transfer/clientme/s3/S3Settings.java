/*
 * Holds the S3 bucket, access key id, secret key and ACL, persists them as one record in the
 * "s3store" RMS record store, and signs request strings with HMAC-SHA1 keyed by the secret key.
 * loadSettings reads the four fields back, Base64-decoding each one, and remembers the record id
 * that saveSettings later overwrites. saveSettings Base64-encodes each field through encode before
 * writing it. The url is held only in memory and is never persisted. sign reuses one Hmac instance
 * and re-initialises it with the current secret key on each call.
 */
package alretor.transfer.clientme.s3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import alretor.transfer.clientme.transfer.TransferException;
import alretor.transfer.clientme.util.Base64Codec;
import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;

/**
 * S3 storage settings (persisted using RMS).
 * 
 */
public class S3Settings {
	private static final SimpleLog log=LogFactory.getLog(S3Settings.class);
	
	/**
	 * Base64 codec used by loadSettings, encode and sign; every persisted field passes through it.
	 */
	private Base64Codec codec = null;

	/**
	 * Empty defaults keep the getters and sign defined before loadSettings finds a record; an
	 * empty secretKey makes sign return null.
	 */
	private String accessKeyId = "";
	private String secretKey = "";
	private String bucket = "";

	private Hmac hmac = null;
	/**
	 * Defaults to "private", the first option SettingsForm offers.
	 */
	private String acl = "private";

	/**
	 * Only set through setUrl; neither loadSettings nor saveSettings stores it.
	 */
	private String url = null;

	/**
	 * Id of the record that saveSettings replaces when the store is not empty. It starts at 1, the
	 * id RMS gives the first record added to a new store, and loadSettings replaces it with the
	 * last id enumerated.
	 */
	private int recordId = 1;
	
	public S3Settings() {
		this.codec = new Base64Codec();
		// The Hmac constructor throws IllegalArgumentException unless the digest's algorithm name
		// has an entry in its block-size table, which lists only SHA-1.
		this.hmac = new Hmac(new Sha1Digest());
	}

	/**
	 * Load settings from record store.
	 */
	public final void loadSettings() {
		RecordStore recordStore = null;
	    DataInputStream dIn = null;

		try {
			// Enumerate records
		    recordStore = RecordStore.openRecordStore("s3store", true);
		    RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
		    // Each record overwrites all four fields, so with several records the last one
		    // enumerated wins and recordId ends on it.
		    while( recordEnum.hasNextElement() ) {
		    	recordId = recordEnum.nextRecordId();
				byte[] recordData = recordStore.getRecord(recordId);			 
				ByteArrayInputStream bIn = new ByteArrayInputStream(recordData);
				dIn = new DataInputStream(bIn);
				// Fields are read in the order saveSettings writes them: key id, secret key,
				// bucket, acl.
				accessKeyId = codec.decode(dIn.readUTF());
				secretKey = codec.decode(dIn.readUTF());
				bucket = codec.decode(dIn.readUTF());
				acl = codec.decode(dIn.readUTF());
				log.info("Settings loaded from record store");
			}
		} catch (RecordStoreException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		} finally {
			
	        try {
	            if (dIn != null) {
	                dIn.close();
	            }
	        } catch (IOException e) {
	        	log.warn(e);
	        }
	        
	        try {
	            if (recordStore != null) {
	            	recordStore.closeRecordStore();
	            }
	        } catch (RecordStoreException e) {
	        	log.warn(e);
	        }
		}
	}
	
	/**
	 * Save settings into record store.
	 */
	public final void saveSettings() throws TransferException {
		RecordStore recordStore = null;
		ByteArrayOutputStream bOut = null;
		try {
			// Output to bytes:
			bOut = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(bOut);
			dOut.writeUTF(encode(accessKeyId));
			dOut.writeUTF(encode(secretKey));
			dOut.writeUTF(encode(bucket));
			dOut.writeUTF(encode(acl));
			// Closing flushes the DataOutputStream into bOut before toByteArray reads it.
			dOut.close();
	        // Get data  
			byte[] data = bOut.toByteArray();
			// Add record
		    recordStore = RecordStore.openRecordStore("s3store", true);
		    // An empty store gets a new record. Otherwise the record at recordId is replaced,
		    // which relies on loadSettings having set recordId or on the default 1 matching the
		    // stored record.
		    if (recordStore.getNumRecords() == 0) {
		    	// Add new record
		    	recordStore.addRecord(data, 0, data.length);
		    }else {
				// Set record
		    	recordStore.setRecord(recordId, data, 0, data.length);
			}
		    log.info("Settings saved into record store");
		} catch (RecordStoreException e) {
			log.error(e);
			// Both failure kinds are wrapped in TransferException, whose message SettingsForm
			// shows in its error alert.
			throw new TransferException(e);
		} catch (IOException e) {
			log.error(e);
			throw new TransferException(e);
		}finally {
	        try {
	            if (bOut != null) {
	            	bOut.close();
	            }
	        } catch (IOException e) {
	        	log.warn(e);
	        }
	        
	        try {
	            if (recordStore != null) {
	            	recordStore.closeRecordStore();
	            }
	        } catch (RecordStoreException e) {
	        	log.warn(e);
	        }
		}
	}


	/**
	 * @return the url
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the secretKey
	 */
	public final String getSecretKey() {
		return secretKey;
	}

	/**
	 * @param secretKey the secretKey to set
	 */
	public final void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * @return the acl
	 */
	public final String getAcl() {
		return acl;
	}

	/**
	 * @param acl the acl to set
	 */
	public final void setAcl(String acl) {
		this.acl = acl;
	}

	/**
	 * @return the accessKeyId
	 */
	public final String getAccessKeyId() {
		return accessKeyId;
	}

	/**
	 * @param accessKeyId the accessKeyId to set
	 */
	public final void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}
	
	/**
	 * @return the bucket
	 */
	public final String getBucket() {
		return bucket;
	}

	/**
	 * @param bucket the bucket to set
	 */
	public final void setBucket(String bucket) {
		this.bucket = bucket;
	}

	/**
	 * Sign string (HMAC SHA1 signature).
	 */
	public final String sign(String pString) {
		String signString = null;
		try {
			// Sign String:
			if (hmac != null && secretKey != null && secretKey.length() > 0) {
				// init resets the shared digest and loads the key, so each call is independent of
				// earlier signs.
				hmac.init(secretKey.getBytes("UTF-8"));
				byte[] sign = new byte[hmac.getMacSize()];
				byte[] in = pString.getBytes("UTF-8");
				// Hmac.update always reads from index 0, so the whole array is passed with length
				// in.length.
				hmac.update(in, 0, in.length);
				hmac.doFinal(sign, 0);
				// The 20-byte MAC encodes to 28 Base64 characters.
				signString = codec.encode(sign);
				if (signString.endsWith("\r\n")) {
					// Remove line terminator, result is on a single line:
					signString = signString.substring(0, signString.length() - 2);
				}
			}
		} catch (Exception ex) {
			log.warn("Unable generate S3 signature", ex);
		}
		return signString;
	}	
	
	/**
	 * Encodes a field for storage and strips a trailing CRLF that the codec may append, so the
	 * value passed to writeUTF is a single line.
	 */
	private String encode(String val) {
		String strVal = codec.encode(val);
		if (strVal.endsWith("\r\n")) {
			// Remove line terminator, value is on a single line:
			strVal = strVal.substring(0, strVal.length() - 2);
		}
		return strVal;
	}	
	
}
