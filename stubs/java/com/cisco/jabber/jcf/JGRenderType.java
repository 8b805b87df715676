package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's video stream kinds: the self view, the remote party's video and the
 * remote party's screen share.
 */
public enum JGRenderType {
    Self,
    Remote,
    RemotePreso
}
