// Messages from the HDMI capture service to a bound client.
package com.potevio.decodercapatest;

interface IHdmiAidlCallback {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    void onResponMessage(String msg);
}
