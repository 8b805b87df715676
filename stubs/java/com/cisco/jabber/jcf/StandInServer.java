/*
 * Serves a fake call server from two package resources, each read once and cached: the
 * links.properties table and the selfsigned.pem certificate. link() turns a uri into a Link. A
 * blank uri gives BLANK_SIP_URI with code 400. A uri with no "uri." key gives LINK_NOT_FOUND_ERROR
 * with code 404. Otherwise the Link's fields are read from the table, defaulting to -1, and may
 * carry an error entry. The PEM text, DER bytes and X509Certificate all come from the one cached
 * certificate text, and a missing resource throws IllegalStateException.
 */
package com.cisco.jabber.jcf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the call server behind the engine: its link table (links.properties) and the
 * self-signed certificate some of its hosts present (selfsigned.pem), both resources of this
 * package. links.properties says what each link does.
 */
final class StandInServer {
    private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END = "-----END CERTIFICATE-----";

    private static Properties sTable;
    private static String sPem;

    /**
     * What the server has for one link's uri.
     */
    static final class Link {
        String name = "";
        int autoCallSecs = -1;
        int shareSecs = -1;
        int shareEndSecs = -1;
        boolean videoControl = true;
        JabberCRestWaitError error;
    }

    private StandInServer() {
    }

    static String version() {
        return table().getProperty("version", "");
    }

    static boolean presentsSelfSignedCertificate(String host) {
        if (host == null) {
            return false;
        }
        for (String server : table().getProperty("selfsigned", "").split(",")) {
            if (server.trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    static Link link(String uri) {
        Link link = new Link();
        if (uri == null || uri.trim().isEmpty()) {
            link.error = new JabberCRestWaitError(JabberCRestErrorCategory.BLANK_SIP_URI, 400, "Blank uri");
            return link;
        }
        Properties table = table();
        boolean known = false;
        for (String key : table.stringPropertyNames()) {
            if (key.startsWith(uri + ".")) {
                known = true;
                break;
            }
        }
        if (!known) {
            link.error = new JabberCRestWaitError(JabberCRestErrorCategory.LINK_NOT_FOUND_ERROR, 404,
                    "Link not found: " + uri);
            return link;
        }
        link.name = table.getProperty(uri + ".name", "");
        link.autoCallSecs = Integer.parseInt(table.getProperty(uri + ".autocall", "-1").trim());
        // <start secs> [<end secs>]
        String[] share = table.getProperty(uri + ".share", "-1").trim().split("\\s+");
        link.shareSecs = Integer.parseInt(share[0]);
        link.shareEndSecs = share.length > 1 ? Integer.parseInt(share[1]) : -1;
        link.videoControl = !"false".equalsIgnoreCase(table.getProperty(uri + ".videocontrol", "true").trim());
        String error = table.getProperty(uri + ".error");
        if (error != null) {
            // <CATEGORY> [<code> [<message>]]
            String[] parts = error.trim().split("\\s+", 3);
            link.error = new JabberCRestWaitError(JabberCRestErrorCategory.valueOf(parts[0]),
                    parts.length > 1 ? Integer.parseInt(parts[1]) : 0,
                    parts.length > 2 ? parts[2] : parts[0]);
        }
        return link;
    }

    static synchronized String certificatePem() {
        if (sPem == null) {
            String text = new String(read("selfsigned.pem"), StandardCharsets.US_ASCII);
            int begin = text.indexOf(PEM_BEGIN);
            int end = text.indexOf(PEM_END);
            sPem = text.substring(begin, end + PEM_END.length()) + "\n";
        }
        return sPem;
    }

    static byte[] certificateDer() {
        String body = certificatePem().replace(PEM_BEGIN, "").replace(PEM_END, "");
        return Base64.getMimeDecoder().decode(body);
    }

    static X509Certificate certificate() {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateDer()));
        } catch (CertificateException e) {
            throw new IllegalStateException("selfsigned.pem", e);
        }
    }

    private static synchronized Properties table() {
        if (sTable == null) {
            Properties table = new Properties();
            try {
                table.load(new InputStreamReader(new ByteArrayInputStream(read("links.properties")), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("links.properties", e);
            }
            sTable = table;
        }
        return sTable;
    }

    private static byte[] read(String resource) {
        InputStream in = StandInServer.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Missing resource com/cisco/jabber/jcf/" + resource);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }
}
