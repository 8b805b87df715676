package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's auto-call callback; called through the dispatcher (see ServiceFactory).
 */
public interface JGAutoCallCallback {
    void onAutoCallPrepared(int delaySecs);

    void onAutoCallExecuted();

    void onServerConfigurationPrepared();
}
