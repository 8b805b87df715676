package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's device orientation for video capture.
 */
public enum JGOrientation {
    Unknown,
    Up,
    Left,
    Down,
    Right
}
