package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's error payload of a call event: code, message and category.
 */
public class JabberCRestWaitError {
    private final JabberCRestErrorCategory mCategory;
    private final int mCode;
    private final String mMessage;

    JabberCRestWaitError(JabberCRestErrorCategory category, int code, String message) {
        mCategory = category;
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public JabberCRestErrorCategory getCategory() {
        return mCategory;
    }
}
