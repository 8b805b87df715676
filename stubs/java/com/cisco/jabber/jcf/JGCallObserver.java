package com.cisco.jabber.jcf;

import java.util.List;

/**
 * Stand-in for the engine's call observer; called through the dispatcher (see ServiceFactory).
 * Each On...Changed says that the matching JGCall getter has a new value.
 */
public interface JGCallObserver {
    void OnEventChanged(List<JabberCRestWaitEvent> currentEvents, List<JabberCRestWaitEvent> lastEvents);

    void OnCallStateChanged();

    void OnSentDTMFChanged();

    void OnAudioOutMuteStateChanged();

    void OnVideoOutMuteStateChanged();

    void OnCameraSwitchedChanged();

    void OnVideoInMuteStateChanged();

    void OnVideoLicenseActivatedChanged();

    void OnRemotePresoVideoActiveChanged();

    void OnServerVersionChanged();

    void OnVideoControlEnabledChanged();

    void OnRemoteDisplayNameChanged();

    void OnFullServerUrlChanged();
}
