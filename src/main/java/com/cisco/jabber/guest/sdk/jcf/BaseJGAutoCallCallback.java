/*
 * Implements the auto-call callback with each method only writing a debug log line naming itself,
 * so a subclass needs to override only the events it handles.
 */
package com.cisco.jabber.guest.sdk.jcf;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.util.Log;
import com.cisco.jabber.jcf.JGAutoCallCallback;

class BaseJGAutoCallCallback implements JGAutoCallCallback {
    @Override
    public void onAutoCallPrepared(int result) {
        Log.d(JabberGuestCall.TAG, "BaseJGAutoCallCallback.onAutoCallPrepared");
    }

    @Override
    public void onAutoCallExecuted() {
        Log.d(JabberGuestCall.TAG, "BaseJGAutoCallCallback.onAutoCallExecuted");
    }

    @Override
    public void onServerConfigurationPrepared() {
        Log.d(JabberGuestCall.TAG, "BaseJGAutoCallCallback.onServerConfigurationPrepared");
    }
}
