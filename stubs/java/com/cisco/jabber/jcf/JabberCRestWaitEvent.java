package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's call event (the stand-in sends only "error").
 */
public class JabberCRestWaitEvent {
    private final String mEvent;
    private final JabberCRestWaitError mError;

    JabberCRestWaitEvent(String event, JabberCRestWaitError error) {
        mEvent = event;
        mError = error;
    }

    public String getEvent() {
        return mEvent;
    }

    public JabberCRestWaitError getError() {
        return mError;
    }
}
