package com.cisco.jabber.jcf;

import java.util.List;

/**
 * Stand-in for the engine's invalid-certificate callback; called through the dispatcher (see
 * ServiceFactory). The connection waits until the response is answered.
 */
public interface InvalidCertificateCallback {
    void OnInvalidCert(String realm,
                       String subjectName,
                       String subjectAltName,
                       String cacheKey,
                       List<InvalidCertReason> reasons,
                       String PEMCertificate,
                       List<String> alternateNames,
                       boolean bOriginallyTrustedByUser,
                       boolean bCanBeTrustedByUser,
                       InvalidCertificateCallbackResponse response);
}
