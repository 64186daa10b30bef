package org.webrtc;

//interface for UVC Camera
public interface IUVCInterface {
    boolean PTZControl(int cmd, int value);

    boolean PTZPreset(int preset_id, int op);

    /**
     * Start takes size, frame rate and bitrate together; change_resolution and change_bitrate
     * adjust them later.
     */
    boolean Start(int w,int h, int fps,int bitrate,int cmd);

    void Stop();

    void request_keyframe(boolean fill_zero);

    void change_resolution(int x1,int y1);

    void change_bitrate(int x1);

    boolean Reset();

    void Release();

    void setUVCConsumer(UVCConsumer consumer);

    int getPTZPosition(int id);

    void setPTZPosition(int id,int minus,int plus);
}
