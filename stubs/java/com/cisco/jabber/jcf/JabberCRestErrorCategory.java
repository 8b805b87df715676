package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's error categories of a failed call. getCValue() is the stand-in's own
 * numbering (1, 2, ... in this order); 0 is left for "no category".
 */
public enum JabberCRestErrorCategory {
    UNKNOWN_ERROR,
    NET_ERROR,
    HTTP_ERROR,
    MEDIAGATEWAY_ICE_FAILED,
    BLANK_SDP,
    SIP_ERROR,
    ROAP_EXCEPTION,
    MEDIAGATEWAY_UNDEFINED,
    SIP_CONFIGURATION_ERROR,
    BLANK_SIP_URI,
    INVALID_SIP_URI,
    LINK_NOT_FOUND_ERROR,
    MEDIAGATEWAY_ALLOCATION_FAILED,
    SIP_ENDPOINT_BUSY,
    LINK_NOT_VALID_YET_ERROR,
    LINK_EXPIRED_ERROR,
    LINK_DISABLED_ERROR,
    INVALID_CALL_STATE,
    TURN_CRED_ACQUIRE_FAILED,
    INVALID_API_VERSION_ERROR,
    UNSUPPORTED_API_VERSION_ERROR;

    public long getCValue() {
        return ordinal() + 1;
    }
}
