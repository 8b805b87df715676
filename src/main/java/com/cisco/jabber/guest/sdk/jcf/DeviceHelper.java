/*
 * Provides one random UUID string as the device id; it is created once when the class loads and
 * returned by the single shared instance.
 */
package com.cisco.jabber.guest.sdk.jcf;

import java.util.UUID;

class DeviceHelper {
    private static final String deviceId = UUID.randomUUID().toString();
    private static final DeviceHelper instance = new DeviceHelper();

    static DeviceHelper getInstance() {
        return instance;
    }

    private DeviceHelper() {
    }

    public String getDeviceId() {
        return deviceId;
    }
}
