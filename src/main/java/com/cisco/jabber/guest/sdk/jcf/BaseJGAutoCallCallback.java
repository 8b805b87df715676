package com.cisco.jabber.guest.sdk.jcf;

import com.cisco.jabber.guest.sdk.util.Log;
import com.cisco.jabber.jcf.JGAutoCallCallback;

/**
 * Callback that only logs each event; the prepare result is ignored.
 */
class BaseJGAutoCallCallback implements JGAutoCallCallback {
    @Override
    public void onAutoCallPrepared(int result) {
        Log.d("JabberGuestSDK", "BaseJGAutoCallCallback.onAutoCallPrepared");
    }

    @Override
    public void onAutoCallExecuted() {
        Log.d("JabberGuestSDK", "BaseJGAutoCallCallback.onAutoCallExecuted");
    }

    @Override
    public void onServerConfigurationPrepared() {
        Log.d("JabberGuestSDK", "BaseJGAutoCallCallback.onServerConfigurationPrepared");
    }
}
