// The UVC camera service: a UVC H.264 camera shared by bound clients.
package com.selbemex;

import com.selbemex.IUVCAidlCallback;

interface IUVCAidlInterface {
    boolean Start(int width, int height, int framerate, int bandwidth, int profile_idc);
    int getPTZPosition(int id);
    void setPTZPosition(int p, int t, int z);
    boolean PTZControl(int command, int step);
    boolean PTZPreset(int command, int preset);
    void change_resolution(int width, int height);
    void change_bitrate(int bandwidth);
    void request_keyframe(boolean immediately);
    void Stop();
    boolean Reset();
    void Release();
    void registerCallback(IUVCAidlCallback callback);
    void unregisterCallback(IUVCAidlCallback callback);
}
