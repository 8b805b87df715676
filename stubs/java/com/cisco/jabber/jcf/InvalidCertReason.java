package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's reasons why a server certificate is not trusted.
 */
public enum InvalidCertReason {
    SELF_SIGNED,
    UNTRUSTED_ISSUER,
    HOSTNAME_MISMATCH
}
