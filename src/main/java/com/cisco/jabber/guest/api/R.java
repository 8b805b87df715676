package com.cisco.jabber.guest.api;

public final class R {
    private R() {
    }
}
