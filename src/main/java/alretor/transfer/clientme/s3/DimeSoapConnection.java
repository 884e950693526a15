/*
 * Sends a POST request whose body is a DIME message made of two records: a SOAP envelope typed
 * text/xml, followed by an attachment stream typed application/octet-stream. Callers give the
 * envelope with setBody and the stream and its length with setAttachment, then call execute.
 * execute sets the headers, works out Content-Length from the same sizes that dimeSize computes,
 * writes both records, closes the output stream and returns the HTTP status code. reset clears the
 * envelope and attachment, but the connection itself stays open.
 */
package alretor.transfer.clientme.s3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import alretor.transfer.clientme.http.HttpRequest;
import alretor.transfer.clientme.util.ChangeKind;
import alretor.transfer.clientme.util.DimeOutputStream;
import alretor.transfer.clientme.util.DimeRecord;
import alretor.transfer.clientme.util.LogFactory;

/**
 * S3 SOAP DIME implementation.
 */
public class DimeSoapConnection extends HttpRequest {

    /**
     * SOAP envelope bytes, written as the first DIME record; null until setBody is called.
     */
    private byte[] body;

    private InputStream attachment;

    /**
     * Attachment size in bytes, or -1 when none is set; it feeds both Content-Length and the
     * second record.
     */
    private long attachmentLength;

    /**
     * Constructor
     * 
     * @param url
     */
    public DimeSoapConnection(String url) throws IOException {
        super(url);
        this.body = null;
        this.attachment = null;
        this.attachmentLength = -1;

        // Null is checked here because super(url) may leave no connection; in that case the method
        // is set later, when open runs.
        if (getConnection() != null) {
            getConnection().setRequestMethod("POST");
        }
    }

    /**
     * Set SOAP Body
     * 
     * @param body
     */
    public final void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Set attachment
     * 
     * @param attachment
     */
    public final void setAttachment(InputStream attachment, long contentLength) {
        this.attachment = attachment;
        this.attachmentLength = contentLength;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.http.HttpRequest#open(java.lang.String)
     */
    public final void open(String url) throws IOException {
        super.open(url);
        getConnection().setRequestMethod("POST");
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.http.HttpRequest#execute()
     */
    public final int execute() {
        try {
            setHeader("Content-Type", "application/dime");
            setHeader("SOAPAction", "SOAP");

            // Set content-length
            if (this.body != null && this.attachment != null) {
                // Passing Integer.MAX_VALUE as the chunk size makes each payload count as one
                // chunk here. The Content-Length header is set only when both parts are present,
                // as the write below is.
                String totalreqlen = String
                        .valueOf(dimeSize(Integer.MAX_VALUE, this.body.length, new byte[0],
                                "text/xml".getBytes())
                                + dimeSize(Integer.MAX_VALUE, this.attachmentLength, new byte[0],
                                        "application/octet-stream".getBytes()));
                getConnection().setRequestProperty("Content-Length", totalreqlen);
            }

            // Write request
            if (this.body != null && this.attachment != null) {
                OutputStream os = getConnection().openOutputStream();
                try {
                    DimeOutputStream dos = new DimeOutputStream(os);
                    // The envelope is wrapped in a ByteArrayInputStream so that both records are
                    // written through the same stream-based DimeRecord form; true is passed only
                    // with the attachment, the last record written.
                    dos.writeRecord(new DimeRecord(new ByteArrayInputStream(this.body),
                            this.body.length, ChangeKind.MEDIA_TYPE, "text/xml", null), false);
                    dos.writeRecord(new DimeRecord(
                            this.attachment, this.attachmentLength, ChangeKind.MEDIA_TYPE, "application/octet-stream", null), true);

                    if (this.isAutoFlush()) {
                        os.flush();
                    }
                } finally {
                    // The output stream is closed, even when a write fails, before
                    // getResponseCode() is asked for the reply.
                    os.close();
                }
            }

            // When the body or the attachment is missing, nothing is written and only the response
            // code is requested.
            return getConnection().getResponseCode();
        } catch (Throwable t) {
            // Checked exceptions such as IOException leave execute unwrapped, although the method
            // declares none.
            throw sneakyThrow(t);
        }
    }

    /*
     * Size of a DIME-encoded part
     */
    private static long dimeSize(long maxChunk, long dataBytes, byte[] contentId, byte[] contentType) {
        // Counts each name and type field padded to 4 bytes, 12 header bytes per chunk, and the
        // padded data. Example: 10 data bytes with type "text/xml" (8 bytes) and an empty id give
        // 0 + 8 + 12 + 2 + 10 = 32.
        long dimeSize = 0;
        dimeSize += contentId.length;
        dimeSize += paddingFor(contentId.length);
        dimeSize += contentType.length;
        dimeSize += paddingFor(contentType.length);
        // Even an empty payload gets one 12-byte header.
        if (0 == dataBytes) {
            dimeSize += 12;
            dimeSize += dataBytes;
        } else {
            // Whole chunks each carry a header and padding for maxChunk, and any leftover bytes
            // take one more header.
            long chunk = dataBytes / maxChunk;
            long left = dataBytes % maxChunk;
            if (0 != left) {
                dimeSize += 12;
            }
            dimeSize += 12 * chunk;
            dimeSize += chunk * paddingFor(maxChunk);
            dimeSize += paddingFor(left);
            dimeSize += dataBytes;
        }
        return dimeSize;
    }

    /*
     * DIME padding calculation
     */
    private static final int paddingFor(long dimeSize) {
        // Bytes needed to reach the next multiple of 4: for a length of 10, (4 - 10) & 3 = 2; for
        // a length of 8 it is 0.
        return (int) ((4 - dimeSize) & 3);
    }

    /*
     * (non-Javadoc)
     * 
     * @see alretor.transfer.clientme.http.HttpRequest#reset()
     */
    public final void reset() {
        // Only the request parts are cleared here; closing the connection is up to the caller.
        this.body = null;
        this.attachment = null;
        this.attachmentLength = -1;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, is thrown without a throws
        // clause; the RuntimeException return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /*
     * static constructor
     */
    static {
        LogFactory.getLog(DimeSoapConnection.class);
    }
}
