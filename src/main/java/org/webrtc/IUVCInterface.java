/*
 * Declares camera control: start, stop, reset and release, key frame, resolution and bitrate
 * changes, pan-tilt-zoom commands, presets and positions, plus a consumer for output.
 */
package org.webrtc;

//interface for UVC Camera
public interface IUVCInterface {
    boolean PTZControl(int cmd, int value);

    boolean PTZPreset(int cmd, int preset_id);

    boolean Start(int w,int h, int fps,int bitrate,int profile);

    void Stop();

    void request_keyframe(boolean immediately);

    void change_resolution(int width,int height);

    void change_bitrate(int kbps);

    boolean Reset();

    void Release();

    void setUVCConsumer(UVCConsumer consumer);

    int getPTZPosition(int id);

    void setPTZPosition(int id,int minus,int plus);
}
