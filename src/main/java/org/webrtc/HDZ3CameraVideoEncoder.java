/*
 * Feeds a device's ready-made H.264 into WebRTC's encoder path, so the frames WebRTC hands in only
 * set the pace, time and rotation. The first encode call subscribes to stream 0 of the provider
 * and asks for a key frame. Each later call drains pushed units first, then polled ones, into
 * picture until a slice ends it, and deliver turns picture into one EncodedImage. initEncode must
 * come first, else encode returns UNINITIALIZED; release unsubscribes and drops the callback.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pass-through "encoder" for the HDZ3 camera, whose H.264 is already encoded: each encode call
 * takes the camera's NAL units (polled from the provider, or pushed to OnH264Nal) up to the end
 * of one picture and hands them on as one encoded frame. The frame's pixels are not used, only
 * its time and rotation. Until the first key frame nothing is handed on.
 */
class HDZ3CameraVideoEncoder implements VideoEncoder, RawH264Consumer {
    private static final String TAG = "HDZ3CameraVideoEncoder";
    private final RawH264Provider provider;
    /**
     * Concurrent, so OnH264Nal can add from a thread other than the one calling encode; units are
     * kept only while subscribed.
     */
    private final ConcurrentLinkedQueue<byte[]> nal_queue = new ConcurrentLinkedQueue<>();
    /**
     * Units of the picture being gathered; they carry over to the next encode call when no slice
     * has arrived yet.
     */
    private final List<byte[]> picture = new ArrayList<>();
    private final String ssrc;
    private Callback callback;
    private int width;
    private int height;
    private boolean subscribed;
    private boolean keyed;

    HDZ3CameraVideoEncoder(Map<String, String> params, RawH264Provider provider, int width, int height, int fps) {
        this.provider = provider;
        this.width = width;
        this.height = height;
        this.ssrc = params.get("has_ssrc");
    }

    @Override
    public VideoCodecStatus initEncode(Settings settings, Callback callback) {
        this.callback = callback;
        // Reset so a new session again sends nothing until a key frame.
        keyed = false;
        picture.clear();
        Logging.d(TAG, "initEncode " + width + "x" + height + " ssrc=" + ssrc);
        return VideoCodecStatus.OK;
    }

    @Override
    public void OnH264Nal(byte[] nal) {
        if (subscribed) {
            nal_queue.add(nal);
        }
    }

    @Override
    public void change_resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
        if (callback == null) {
            return VideoCodecStatus.UNINITIALIZED;
        }
        if (!subscribed) {
            subscribed = true;
            provider.Subscribe(this, (byte) 0);
            provider.requestKeyFrame((byte) 0);
        }
        for (EncodedImage.FrameType type : info.frameTypes) {
            // WebRTC's key frame requests reach the device only after a key frame went out; before
            // that, the request made when subscribing is the one relied on.
            if (type == EncodedImage.FrameType.VideoFrameKey && keyed) {
                provider.requestKeyFrame((byte) 0);
            }
        }
        byte[] nal;
        while ((nal = next()) != null) {
            // Five bytes are needed to read the header byte after the 4-byte start code.
            if (nal.length < 5) {
                continue;
            }
            // Types 1 and 5 are coded slices (non-IDR and IDR); units such as SPS (7) and PPS (8)
            // wait in picture and go out with the next slice, so SPS, PPS, IDR become one key
            // frame of three units.
            int type = nal[4] & 0x1f;
            picture.add(nal);
            if (type == 1 || type == 5) {
                deliver(frame);
                // One picture per call; units still queued wait for the next call.
                break;
            }
        }
        return VideoCodecStatus.OK;
    }

    private byte[] next() {
        byte[] nal = nal_queue.poll();
        return nal != null ? nal : provider.poll();
    }

    /** Hands on the NAL units gathered for one picture. */
    private void deliver(VideoFrame frame) {
        boolean key = false;
        int size = 0;
        for (byte[] nal : picture) {
            int type = nal[4] & 0x1f;
            // An IDR slice or an SPS makes the picture a key frame.
            key |= type == 5 || type == 7;
            size += nal.length;
        }
        // keyed latches on the first key picture; pictures before it are cleared unsent.
        keyed |= key;
        if (keyed) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            for (byte[] nal : picture) {
                buffer.put(nal);
            }
            // Back to position 0 so the whole buffer is read.
            buffer.rewind();
            callback.onEncodedFrame(EncodedImage.builder()
                    .setCaptureTimeNs(frame.getTimestampNs())
                    .setCompleteFrame(true)
                    .setEncodedWidth(width)
                    .setEncodedHeight(height)
                    .setRotation(frame.getRotation())
                    .setBuffer(buffer, null)
                    .setFrameType(key ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta)
                    .createEncodedImage(), new CodecSpecificInfo());
        }
        picture.clear();
    }

    @Override
    public VideoCodecStatus release() {
        if (subscribed) {
            provider.Unsubscribe(this, (byte) 0);
            subscribed = false;
        }
        nal_queue.clear();
        callback = null;
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        // Bitrate and frame rate asked by WebRTC are accepted but not passed to the device.
        return VideoCodecStatus.OK;
    }

    @Override
    public ScalingSettings getScalingSettings() {
        return ScalingSettings.OFF;
    }

    @Override
    public String getImplementationName() {
        return "HDZ3HWEncoder";
    }
}
