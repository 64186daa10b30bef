package org.webrtc;

/**
 * Takes the H.264 NAL units of one RawH264Provider stream, each with a 4-byte start code, and
 * hears when that stream's picture size changes.
 */
public interface RawH264Consumer {
    void OnH264Nal(byte[] nal);

    void change_resolution(int width, int height);
}
