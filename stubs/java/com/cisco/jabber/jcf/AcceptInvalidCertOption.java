package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's options when a certificate is accepted: ACCEPT_FOR_SESSION remembers
 * the decision for the cache key until InvalidCertificateHandler.ClearInvalidCertificateCache().
 */
public enum AcceptInvalidCertOption {
    ACCEPT_FOR_SESSION
}
