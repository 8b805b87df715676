package com.cisco.jabber.jcf;

import java.util.List;

/**
 * Stand-in for the engine's answer slot of one invalid-certificate question. The first answer
 * counts: AcceptInvalidCert lets the connection go on, RejectInvalidCert ends it there.
 */
public class InvalidCertificateCallbackResponse {
    private final InvalidCertificateHandler mHandler;
    private final String mCacheKey;
    private final Runnable mOnAccepted;
    private boolean mAnswered;

    InvalidCertificateCallbackResponse(InvalidCertificateHandler handler, String cacheKey, Runnable onAccepted) {
        mHandler = handler;
        mCacheKey = cacheKey;
        mOnAccepted = onAccepted;
    }

    public void AcceptInvalidCert(List<AcceptInvalidCertOption> options) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        if (options != null && options.contains(AcceptInvalidCertOption.ACCEPT_FOR_SESSION)) {
            mHandler.acceptForSession(mCacheKey);
        }
        mOnAccepted.run();
    }

    public void RejectInvalidCert() {
        mAnswered = true;
    }
}
