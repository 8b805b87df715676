package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's call state (the type of JGCall.getCallState()).
 */
public enum JGCallState {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected,
    NotInitialized
}
