// The HDMI capture service: one HDMI-in context, its codec settings and messages.
package com.potevio.decodercapatest;

import com.potevio.decodercapatest.IHdmiAidlCallback;

interface IHdmiAidlInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    void registerCallback(IHdmiAidlCallback callBack);
    void unregisterCallback(IHdmiAidlCallback callBack);
    void createHdmiContext(String url);
    void destoryHdmiContext();
    void changeCodecParam(String strCfg);
    void changeCodec(String codecInfo);
    void sendMessage(String message);
}
