package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's JNI set-up; the stand-in is plain Java, so there is nothing to set up.
 */
public final class JcfJniHelper {
    private JcfJniHelper() {
    }

    public static void initialise() {
    }
}
