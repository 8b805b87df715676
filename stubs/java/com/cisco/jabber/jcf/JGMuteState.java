package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's mute state of a media stream.
 */
public enum JGMuteState {
    Muted,
    Unmuted
}
