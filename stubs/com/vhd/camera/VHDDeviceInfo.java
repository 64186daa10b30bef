// Stand-in for the VHD camera SDK (com.vhd.camera): a V4L2 camera with an H.264 encoder. See README.
package com.vhd.camera;

public class VHDDeviceInfo {
    private final String deviceName;
    private final boolean supportH264;

    VHDDeviceInfo(String deviceName, boolean supportH264) {
        this.deviceName = deviceName;
        this.supportH264 = supportH264;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isSupportH264() {
        return supportH264;
    }
}
