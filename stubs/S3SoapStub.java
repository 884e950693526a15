/*
 * Stand-in for the S3 SOAP service, for trying and testing the app on this machine; it is not
 * part of the app. An HTTP server on 127.0.0.1 that takes PutObject as a DIME message (the SOAP
 * envelope, then the object as an attachment), parses the envelope as XML, checks the account
 * and its signature and stores the object as the file <data folder>/<bucket>/<key>. Each bucket
 * is a folder that must exist.
 *
 * Run: java stubs/S3SoapStub.java <port> <data folder> <access key id>:<secret> [...]
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class S3SoapStub {
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s"
            + "</soapenv:Body></soapenv:Envelope>";

    private final File data;
    private final Map<String, String> secrets;

    private S3SoapStub(File data, Map<String, String> secrets) {
        this.data = data;
        this.secrets = secrets;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> secrets = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            secrets.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        start(Integer.parseInt(args[0]), new File(args[1]), secrets);
        System.out.println("S3 SOAP stand-in on http://localhost:" + args[0] + "/soap, data in " + args[1]);
    }

    public static HttpServer start(int port, File data, Map<String, String> secrets) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        S3SoapStub stub = new S3SoapStub(data, secrets);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static final class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        byte[] request = exchange.getRequestBody().readAllBytes();
        try {
            body = putObject(exchange, request);
        } catch (Fault f) {
            status = 500;
            System.out.println("Fault " + f.code + ": " + f.getMessage());
            body = "<soapenv:Fault><faultcode>soapenv:" + f.code + "</faultcode><faultstring>" + f.getMessage()
                    + "</faultstring></soapenv:Fault>";
        }
        byte[] reply = String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * In this stub every request is treated as PutObject, whatever operation the envelope names.
     * S3's SOAP service also offered others, such as GetObject and ListBucket.
     */
    private String putObject(HttpExchange exchange, byte[] request) throws Fault, IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.startsWith("application/dime")) {
            throw new Fault("Client.InvalidRequest", "Expected a POST of application/dime");
        }
        List<byte[]> records;
        try {
            records = readDime(new ByteArrayInputStream(request));
        } catch (IOException e) {
            throw new Fault("Client.InvalidRequest", "Malformed DIME message");
        }
        if (records.size() != 2) {
            throw new Fault("Client.InvalidRequest", "Expected the envelope and one attachment");
        }
        Document envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(records.get(0)));
        } catch (Exception e) {
            throw new Fault("Client.MalformedXML", "The XML you provided was not well-formed");
        }
        byte[] object = records.get(1);
        String bucket = element(envelope, "Bucket");
        String key = element(envelope, "Key");
        String keyId = element(envelope, "AWSAccessKeyId");
        String secret = secrets.get(keyId);
        if (secret == null) {
            throw new Fault("Client.InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        }
        // In this stub the Timestamp only enters the signed text and is never compared with the
        // clock. S3, by contrast, rejects requests whose timestamp is too far from its own time.
        String expected = sign(secret, "AmazonS3PutObject" + element(envelope, "Timestamp"));
        if (!expected.equals(element(envelope, "Signature"))) {
            throw new Fault("Client.SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        // In this stub a bucket is only a folder that already exists under the data folder, and
        // nothing creates one. In S3, buckets are made with CreateBucket.
        File folder = new File(data, bucket);
        if (bucket.isEmpty() || !folder.isDirectory()) {
            throw new Fault("Client.NoSuchBucket", "The specified bucket does not exist");
        }
        if (!String.valueOf(object.length).equals(element(envelope, "ContentLength"))) {
            throw new Fault("Client.IncompleteBody", "ContentLength does not match the attachment");
        }
        Files.write(new File(folder, key).toPath(), object);
        System.out.println("Stored " + bucket + "/" + key + " (" + object.length + " bytes)");
        return "<PutObjectResponse xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><PutObjectResponse><ETag>&quot;"
                + md5(object) + "&quot;</ETag></PutObjectResponse></PutObjectResponse>";
    }

    /** The data of each DIME record; chunked records (CF set) are joined into one. */
    private static List<byte[]> readDime(InputStream body) throws IOException {
        DataInputStream in = new DataInputStream(body);
        List<byte[]> records = new ArrayList<>();
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        boolean end = false;
        while (!end) {
            int flags = in.readUnsignedByte();
            in.readUnsignedByte();
            int options = in.readUnsignedShort();
            int id = in.readUnsignedShort();
            int type = in.readUnsignedShort();
            long length = in.readInt() & 0xffffffffL;
            in.skipNBytes(padded(options) + padded(id) + padded(type));
            chunks.write(in.readNBytes((int) length));
            in.skipNBytes(padded(length) - length);
            end = (flags & 0x02) != 0;
            if ((flags & 0x01) == 0) {
                records.add(chunks.toByteArray());
                chunks.reset();
            }
        }
        return records;
    }

    private static long padded(long length) {
        return (length + 3) / 4 * 4;
    }

    private static String element(Document envelope, String name) {
        NodeList nodes = envelope.getElementsByTagNameNS("*", name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] object) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(object)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
