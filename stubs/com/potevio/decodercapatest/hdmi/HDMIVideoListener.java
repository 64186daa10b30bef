// Stand-in for the NST HDMI-in encoder's client library (com.potevio.decodercapatest.hdmi). See README.
package com.potevio.decodercapatest.hdmi;

public interface HDMIVideoListener {
    void videoCallBack(byte[] nal, int nalType);
}
