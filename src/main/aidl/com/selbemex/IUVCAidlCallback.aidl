// Frames from the UVC camera service to a bound client.
package com.selbemex;

interface IUVCAidlCallback {
    void OnH264Nal(in byte[] nal);
    void OnCameraCapturedData(in byte[] nal, int width, int height);
}
