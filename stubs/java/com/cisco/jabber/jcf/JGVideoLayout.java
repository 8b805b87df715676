package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's frame memory layout; the stand-in delivers tightly packed I420 only.
 */
public enum JGVideoLayout {
    I420
}
