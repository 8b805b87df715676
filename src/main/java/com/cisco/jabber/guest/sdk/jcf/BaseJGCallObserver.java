package com.cisco.jabber.guest.sdk.jcf;

import com.cisco.jabber.guest.sdk.util.Log;
import com.cisco.jabber.jcf.JGCallObserver;
import com.cisco.jabber.jcf.JabberCRestWaitEvent;

import java.util.List;

/**
 * Observer that only logs each change; subclasses override the ones they act on.
 */
class BaseJGCallObserver implements JGCallObserver {
    @Override
    public void OnEventChanged(List<JabberCRestWaitEvent> currentEvents, List<JabberCRestWaitEvent> lastEvents) {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnEventChanged");
    }

    @Override
    public void OnCallStateChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnCallStateChanged");
    }

    @Override
    public void OnSentDTMFChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnSentDTMFChanged");
    }

    @Override
    public void OnAudioOutMuteStateChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnAudioOutMuteStateChanged");
    }

    @Override
    public void OnVideoOutMuteStateChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnVideoOutMuteStateChanged");
    }

    @Override
    public void OnCameraSwitchedChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnCameraSwitchedChanged");
    }

    @Override
    public void OnVideoInMuteStateChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnVideoInMuteStateChanged");
    }

    @Override
    public void OnVideoLicenseActivatedChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnVideoLicenseActivatedChanged");
    }

    @Override
    public void OnRemotePresoVideoActiveChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnRemotePresoVideoActiveChanged");
    }

    @Override
    public void OnServerVersionChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnServerVersionChanged");
    }

    @Override
    public void OnVideoControlEnabledChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnVideoControlEnabledChanged");
    }

    @Override
    public void OnRemoteDisplayNameChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnRemoteDisplayNameChanged");
    }

    @Override
    public void OnFullServerUrlChanged() {
        Log.d("JabberGuestSDK", "BaseJGCallObserver.OnFullServerUrlChanged");
    }
}
