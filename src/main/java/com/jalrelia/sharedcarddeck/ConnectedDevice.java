package com.jalrelia.sharedcarddeck;

/**
 * A phone connected over Bluetooth: its id is its Bluetooth address.
 */
public class ConnectedDevice {

    private String deviceId;
    private String deviceName;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
