package com.cisco.jabber.jcf;

import com.cisco.jabber.app.cert.CertValidation;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine's certificate check. A server's certificate is checked, as the engine
 * does, with the app's CertValidation.verifyCertificate(chain, host); an INVALID one is put to the
 * registered callbacks (through the dispatcher) and the connection waits for the answer. Certificates
 * accepted for the session are remembered by cache key (the host) until ClearInvalidCertificateCache().
 */
public class InvalidCertificateHandler {
    private final List<InvalidCertificateCallback> mCallbacks = new CopyOnWriteArrayList<InvalidCertificateCallback>();
    private final Set<String> mAcceptedForSession = new HashSet<String>();

    InvalidCertificateHandler() {
    }

    public void RegisterInvalidCertificateCallback(InvalidCertificateCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void UnRegisterInvalidCertificateCallback(InvalidCertificateCallback callback) {
        mCallbacks.remove(callback);
    }

    public void ClearInvalidCertificateCache() {
        mAcceptedForSession.clear();
    }

    void acceptForSession(String cacheKey) {
        mAcceptedForSession.add(cacheKey);
    }

    /**
     * The server at host presents the stand-in server's certificate; onTrusted runs once it may be
     * used (at once when trusted or accepted before, else after AcceptInvalidCert).
     */
    void checkServerCertificate(final String host, Runnable onTrusted) {
        final String cacheKey = host;
        if (mAcceptedForSession.contains(cacheKey)
                || CertValidation.verifyCertificate(new byte[][] {StandInServer.certificateDer()}, host) == CertValidation.VALID) {
            onTrusted.run();
            return;
        }

        X509Certificate certificate = StandInServer.certificate();
        final List<String> alternateNames = dnsNames(certificate);
        final List<InvalidCertReason> reasons = new ArrayList<InvalidCertReason>();
        if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            reasons.add(InvalidCertReason.SELF_SIGNED);
        } else {
            reasons.add(InvalidCertReason.UNTRUSTED_ISSUER);
        }
        if (!alternateNames.contains(host)) {
            reasons.add(InvalidCertReason.HOSTNAME_MISMATCH);
        }
        final String subjectName = certificate.getSubjectX500Principal().getName();
        final String subjectAltName = String.join(", ", alternateNames);
        final String pem = StandInServer.certificatePem();
        final InvalidCertificateCallbackResponse response = new InvalidCertificateCallbackResponse(this, cacheKey, onTrusted);
        ServiceFactory.getInstance().queueDispatcherTask(new Runnable() {
            @Override
            public void run() {
                for (InvalidCertificateCallback callback : mCallbacks) {
                    callback.OnInvalidCert(host, subjectName, subjectAltName, cacheKey, reasons, pem,
                            alternateNames, false, true, response);
                }
            }
        });
    }

    private static List<String> dnsNames(X509Certificate certificate) {
        List<String> names = new ArrayList<String>();
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    // Entry type 2 is a dNSName.
                    if (Integer.valueOf(2).equals(altName.get(0))) {
                        names.add((String) altName.get(1));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // No names.
        }
        return names;
    }
}
