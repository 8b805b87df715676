package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's network status, as the app reports it.
 */
public enum JGNetworkStatus {
    Offline,
    Online,
    Changed
}
