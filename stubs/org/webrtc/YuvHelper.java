// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    /** Copies I420 planes into dst packed back to back: Y, then U, then V. */
    public static void I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV,
                                int srcStrideV, ByteBuffer dst, int dstWidth, int dstHeight) {
        int chromaWidth = (dstWidth + 1) / 2;
        int chromaHeight = (dstHeight + 1) / 2;
        int pos = 0;
        pos = copyPlane(srcY, srcStrideY, dst, pos, dstWidth, dstHeight);
        pos = copyPlane(srcU, srcStrideU, dst, pos, chromaWidth, chromaHeight);
        copyPlane(srcV, srcStrideV, dst, pos, chromaWidth, chromaHeight);
    }

    private static int copyPlane(ByteBuffer src, int stride, ByteBuffer dst, int pos, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst.put(pos++, src.get(y * stride + x));
            }
        }
        return pos;
    }
}
