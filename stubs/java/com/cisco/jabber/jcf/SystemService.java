package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's system service (service id 1000): it owns the certificate handler.
 */
public class SystemService {
    private final InvalidCertificateHandler mInvalidCertificateHandler = new InvalidCertificateHandler();

    SystemService() {
    }

    public InvalidCertificateHandler getInvalidCertificateHandler() {
        return mInvalidCertificateHandler;
    }
}
