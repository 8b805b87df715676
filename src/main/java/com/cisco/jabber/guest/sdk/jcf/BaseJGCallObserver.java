/*
 * Gives every JGCallObserver callback a body that writes one debug line naming that callback under
 * JabberGuestCall.TAG. A subclass therefore needs to override only the callbacks it handles. No
 * state is kept and no callback reads the call, so the order in which the callbacks arrive does
 * not matter here.
 */
package com.cisco.jabber.guest.sdk.jcf;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.util.Log;
import com.cisco.jabber.jcf.JGCallObserver;
import com.cisco.jabber.jcf.JabberCRestWaitEvent;

import java.util.List;

/**
 * Observer that only logs each change; subclasses override the ones they act on.
 */
class BaseJGCallObserver implements JGCallObserver {
    /**
     * Both event lists are left unread and only the fact of the change is logged, so an override
     * that needs the events must read the lists itself.
     */
    @Override
    public void OnEventChanged(List<JabberCRestWaitEvent> currentEvents, List<JabberCRestWaitEvent> lastEvents) {
        // Log.d writes only when global logging is on and the SDK level is Debug (4) or higher. At
        // the default Warning level (2), every line in this class is dropped.
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnEventChanged");
    }

    /**
     * Like the other callbacks after it, this one takes no arguments, so an override learns the
     * new state only by asking for it.
     */
    @Override
    public void OnCallStateChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnCallStateChanged");
    }

    @Override
    public void OnSentDTMFChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnSentDTMFChanged");
    }

    @Override
    public void OnAudioOutMuteStateChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnAudioOutMuteStateChanged");
    }

    @Override
    public void OnVideoOutMuteStateChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnVideoOutMuteStateChanged");
    }

    @Override
    public void OnCameraSwitchedChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnCameraSwitchedChanged");
    }

    @Override
    public void OnVideoInMuteStateChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnVideoInMuteStateChanged");
    }

    @Override
    public void OnVideoLicenseActivatedChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnVideoLicenseActivatedChanged");
    }

    @Override
    public void OnRemotePresoVideoActiveChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnRemotePresoVideoActiveChanged");
    }

    @Override
    public void OnServerVersionChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnServerVersionChanged");
    }

    @Override
    public void OnVideoControlEnabledChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnVideoControlEnabledChanged");
    }

    @Override
    public void OnRemoteDisplayNameChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnRemoteDisplayNameChanged");
    }

    /**
     * The message text of each callback names its method, so a log filtered by the tag shows which
     * change arrived and in what order.
     */
    @Override
    public void OnFullServerUrlChanged() {
        Log.d(JabberGuestCall.TAG, "BaseJGCallObserver.OnFullServerUrlChanged");
    }
}
