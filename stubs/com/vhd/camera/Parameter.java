// Stand-in for the VHD camera SDK (com.vhd.camera): a V4L2 camera with an H.264 encoder. See README.
package com.vhd.camera;

public class Parameter {
    public static class PixelSize {
        public int width;
        public int height;
    }
}
