/*
 * Uploads files to an S3 bucket with the SOAP PutObject call, sent as a DIME request over
 * DimeSoapConnection. For each file, postFile builds an envelope holding the bucket, the escaped
 * file name, the size, the access key, a GMT timestamp and a signature from S3Settings. It
 * attaches the file's input stream, runs the request through the inherited client and reads the
 * reply only when the status is not 200, reporting the SOAP faultstring when one is present. The
 * request field is shared by postFile, closeConnection and end, so a cancel can close and clear it
 * while an upload runs. setSettings must be called before any upload, because buildEnvelope reads
 * the settings without a null check.
 */
package alretor.transfer.clientme.s3;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import alretor.transfer.clientme.http.FileUploader;
import alretor.transfer.clientme.transfer.TransferException;
import alretor.transfer.clientme.util.LogFactory;
import alretor.transfer.clientme.util.SimpleLog;

/**
 * S3 SOAP File Uploader (MicroEdition)
 */
public class S3SOAPTransfer extends FileUploader {

    private static final SimpleLog log;
    
    /**
     * Used for the envelope timestamp, so the time is always written in GMT, with a Z suffix.
     */
    private static TimeZone gmtZone;
    
    private S3Settings settings;
    
    /**
     * Connection for the upload now running; it is null between uploads and after closeConnection.
     */
    private DimeSoapConnection request;
    
    public final void setSettings(S3Settings config) {
        this.settings = config;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.http.FileUploader#configure()
     */
    public final void configure() throws TransferException {
        // configure, begin and uploadFile only delegate to FileUploader; uploadFile is where
        // postFile is reached for each file.
        super.configure();
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.http.FileUploader#begin()
     */
    public final void begin() {
        super.begin();
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.http.FileUploader#uploadFile(javax.microedition.io.file.FileConnection)
     */
    protected final void uploadFile(FileConnection fc) throws TransferException {
        super.uploadFile(fc);
    }

    /*
     * Process file post to the server
     */
    protected final void postFile(FileConnection fc) {
        try {
            // Listeners are notified before the connection is opened, so a notification still
            // happens when the connection fails.
            notifyBeforeUpload(fc);
            String filename = fc.getName();
            InputStream fis = null;
            request = null;
            String statusCode = null;
            String uploadError = null;
            try {
                request = new DimeSoapConnection(uploadUrl);
                log.info("Upload started: " + fc.getURL());

                // Set preferred encoding
                request.setEncoding("UTF-8");

                // Create SOAP input
                long fileContentLength = fc.fileSize();
                // The same fileSize value goes into the envelope's ContentLength and into the DIME
                // attachment length, so the two stay consistent.
                byte[] requestBody = buildEnvelope(settings, fileContentLength, filename);
                request.setBody(requestBody); // Set SOAP body
                log.debug(new String(requestBody)); // log request body
                
                // The file stream is opened only after the envelope is built; it is closed in the
                // finally block below, whether or not the upload succeeds.
                fis = fc.openInputStream();
                request.setAttachment(fis, fileContentLength); // Set attachment part

                // Invoke transfer
                int httpCode = getClient().execute(request);
                log.info("Status code: " + httpCode);

                // closeConnection(), which end() also calls, sets request to null at any time, so
                // the field is read once; any status but 200 fails, whether a reply is left or not.
                DimeSoapConnection reply = request;
                if (httpCode != 200) {
                    // The reply is read here, inside the try, because the finally block closes
                    // the connection and sets request to null.
                    statusCode = reply != null ? reply.getResponseMessage() : null;
                    // readResponse never returns null, so uploadError is non-null exactly when the
                    // status was not 200.
                    uploadError = readResponse(reply);
                }
            } catch (Exception ex) {
                // Both checked exceptions and OutOfMemoryError are logged and wrapped in
                // TransferException; any other Error passes through unchanged.
                log.error(ex);
                throw new TransferException(ex);
            } catch (OutOfMemoryError ooex) {
                log.error(ooex);
                throw new TransferException(ooex);
            } finally {
                // A failure to close the stream is only logged, so it can't replace the exception
                // already being thrown.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ioex) {
                    log.debug(ioex);
                }
                this.closeConnection();
            }

            // Parse response
            if (uploadError != null) {
                String onlyError = uploadError;
                String faultString = null;
                // Fault parsing is attempted only when the reply contains a SOAP Fault element;
                // otherwise the HTTP status message is reported, and it may be null.
                if (onlyError.indexOf("<soapenv:Fault>") != -1) {
                    // Parse document; only the fault string is reported
                    onlyError.substring(onlyError.indexOf("<soapenv:Fault>")
                            + "<soapenv:Fault>".length(), onlyError.indexOf("</soapenv:Fault>"));
                    onlyError.substring(onlyError.indexOf("<faultcode>")
                            + "<faultcode>".length(), onlyError.indexOf("</faultcode>"));
                    faultString = onlyError.substring(onlyError.indexOf("<faultstring>")
                            + "<faultstring>".length(), onlyError.indexOf("</faultstring>"));
                }
                if (faultString!=null) {
                    onlyError = faultString;
                    // Display SOAP error
                    log.info("SOAP fault: " + onlyError);
                } else {
                    onlyError = statusCode;
                }
                // Every non-200 upload ends here, so the file is neither recorded nor passed to
                // notifyAfterUpload.
                throw new TransferException("server error", onlyError);
            }

            if (fc != null) {
                // Only successful uploads are added to uploadedFiles.
                this.uploadedFiles.addElement(fc);
            }
            notifyAfterUpload(fc, null);

            log.info("Upload completed");
        } catch (Throwable t) {
            // TransferException and any other throwable leave postFile as they are, without a
            // throws clause.
            throw sneakyThrow(t);
        }
    }

    /*
     * Parse HTTP response; empty when there is none to read
     */
    private String readResponse(DimeSoapConnection reply) {
        // Returns "" when there is no reply, when the reply has no content or when reading fails,
        // and never returns null.
        String body = "";
        try {
            if (reply != null) {
                byte[] content = reply.readResponse();
                if (content != null) {
                    body = new String(content);
                }
            }
        } catch (Exception ex) {
            log.error(ex);
        }
        return body;
    }

    private void closeConnection() {
        // The request parts are cleared before the connection is closed; if either step throws,
        // the error is logged at debug level and request keeps its value.
        try {
            if (request != null) {
                // Close connections
                request.reset();
                ((Connection) request.getConnection()).close();
                request = null;
            }
        } catch (Exception e) {
            log.debug(e);
        }
    }

    /*
     * Cancel the running upload
     */
    public final void end() {
        // The cancelled flag makes repeated calls do nothing, so listeners get notifyFinished only
        // once per cancel.
        if (!this.cancelled) {
            this.cancelled = true;
            log.info("Cancel request");
            this.closeConnection();
            this.notifyFinished();
            log.info("Upload Cancelled");
        }
    }

    // --AWS--

    /*
     * Build S3 SOAP envelope
     */
    private byte[] buildEnvelope(S3Settings config, long filelength, String filename) {
        String tplMessage = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><PutObject xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Bucket>__BUCKET_NAME__</Bucket><Key>__OBJECT_KEY__</Key><ContentLength>__CONTENT_LENGTH__</ContentLength><AWSAccessKeyId>__ACCESS_KEY_ID__</AWSAccessKeyId><Timestamp>__TIMESTAMP__</Timestamp><Signature>__SIGNATURE__</Signature></PutObject></soapenv:Body></soapenv:Envelope>";
        
        // Format e.g. 2007-07-11T07:39:31.548Z
        Calendar cal = Calendar.getInstance(gmtZone);
        // Calendar.MONTH counts from zero, hence the +1.
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String dayOfMonth = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        String hourOfDay = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String minute = String.valueOf(cal.get(Calendar.MINUTE));
        String second = String.valueOf(cal.get(Calendar.SECOND));
        String millis = String.valueOf(cal.get(Calendar.MILLISECOND));

        StringBuffer buf = new StringBuffer(30);
        buf.append(year);
        buf.append("-");
        // Single-digit fields get a leading zero: July gives "07" and 5 seconds gives "05".
        if (month.length() == 1) {
            buf.append("0");
        }
        buf.append(month);
        buf.append("-");
        if (dayOfMonth.length() == 1) {
            buf.append("0");
        }
        buf.append(dayOfMonth);
        buf.append("T");
        if (hourOfDay.length() == 1) {
            buf.append("0");
        }
        buf.append(hourOfDay);
        buf.append(":");
        if (minute.length() == 1) {
            buf.append("0");
        }
        buf.append(minute);
        buf.append(":");
        if (second.length() == 1) {
            buf.append("0");
        }
        buf.append(second);
        buf.append(".");
        // Milliseconds are padded to three digits: 5 gives "005" and 48 gives "048".
        if (millis.length() == 1) {
            buf.append("00");
        } else if (millis.length() == 2) {
            buf.append("0");
        }
        buf.append(millis);
        buf.append("Z");

        String sigTime = buf.toString();

        // The signed string is the operation name followed directly by the same timestamp that
        // goes into the envelope.
        String sig = config.sign("AmazonS3PutObject" + sigTime);

        // Tokens are replaced from the end of the template backwards, so the
        // positions found in the template stay valid in the buffer
        StringBuffer body = new StringBuffer(tplMessage);
        replaceToken(body, tplMessage, "__SIGNATURE__", sig);
        replaceToken(body, tplMessage, "__TIMESTAMP__", sigTime);
        replaceToken(body, tplMessage, "__ACCESS_KEY_ID__", config.getAccessKeyId());
        replaceToken(body, tplMessage, "__CONTENT_LENGTH__", String.valueOf(filelength));
        // Only the file name is XML-escaped; the other values are inserted as they are.
        replaceToken(body, tplMessage, "__OBJECT_KEY__", escapeXml(filename));
        replaceToken(body, tplMessage, "__BUCKET_NAME__", config.getBucket());

        byte[] envelope = null;
        try {
            // Uses the inherited encoding; if the runtime rejects it, the platform default
            // encoding is used instead.
            envelope = body.toString().getBytes(getEncoding());
        } catch (UnsupportedEncodingException e1) {
            log.error(e1);
            envelope = body.toString().getBytes();
        }
        return envelope;
    }

    /**
     * Replace message body tokens
     * 
     * @param buf
     * @param originalmessage
     * @param token
     * @param value
     */
    private static void replaceToken(StringBuffer buf, String originalmessage, String token,
            String value) {
        // The position comes from the unchanged template. It matches the buffer only while every
        // token after this one has already been replaced, which is why the calls above run from
        // the end of the template backwards.
        int pos = originalmessage.indexOf(token);
        buf.delete(pos, pos + token.length());
        buf.insert(pos, value);
    }

    /**
     * Escapes the characters that XML text can't hold as they are.
     */
    private static String escapeXml(String text) {
        // Quotes are left as they are, since the value sits in element text rather than in an
        // attribute; for example, "a&b<1" becomes "a&amp;b&lt;1".
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                buf.append("&amp;");
            } else if (c == '<') {
                buf.append("&lt;");
            } else if (c == '>') {
                buf.append("&gt;");
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    static {
        log = LogFactory.getLog(S3SOAPTransfer.class);
        gmtZone = TimeZone.getTimeZone("GMT");
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
