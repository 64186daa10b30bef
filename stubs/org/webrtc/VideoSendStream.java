// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One negotiated video SSRC: the track's frames go, on the stream's own encoder thread, through
 * the encoder that the factory made for it. Nothing leaves the device; what the encoder hands
 * back is counted for the stats.
 */
final class VideoSendStream implements VideoSink, VideoEncoder.Callback {
    final VideoTrack track;
    final long ssrc;
    final VideoCodecInfo codec;
    final String payloadType;
    private final VideoEncoder encoder;
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    private int startKbps;
    private int maxFramerate = 30;
    private boolean initialized;
    private boolean failed;
    private volatile boolean keyNext = true;
    volatile long bytesSent;
    volatile long packetsSent;
    volatile int framesEncoded;
    volatile int keyFramesEncoded;
    volatile int width;
    volatile int height;

    VideoSendStream(VideoTrack track, long ssrc, VideoCodecInfo codec, String payloadType, VideoEncoder encoder,
                    int startKbps, RtpParameters.Encoding limits) {
        this.track = track;
        this.ssrc = ssrc;
        this.codec = codec;
        this.payloadType = payloadType;
        this.encoder = encoder;
        this.startKbps = startKbps;
        if (limits != null) {
            setLimits(limits);
        }
        track.addSink(this);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (failed || pending.get() > 2 || queue.isShutdown()) {
            return;
        }
        frame.retain();
        pending.incrementAndGet();
        try {
            queue.execute(() -> {
                try {
                    encode(frame);
                } finally {
                    frame.release();
                    pending.decrementAndGet();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            frame.release();
        }
    }

    private void encode(VideoFrame frame) {
        if (!initialized) {
            VideoCodecStatus status = encoder.initEncode(new VideoEncoder.Settings(4, frame.getBuffer().getWidth(),
                    frame.getBuffer().getHeight(), startKbps, maxFramerate, 1, false,
                    new VideoEncoder.Capabilities(false)), this);
            if (status != VideoCodecStatus.OK) {
                Logging.e("VideoSendStream", "initEncode failed: " + status + " ssrc=" + ssrc);
                failed = true;
                return;
            }
            initialized = true;
        }
        // Only the first frame is asked for as a key frame, unlike the engine, which also makes
        // one when a receiver requests it.
        EncodedImage.FrameType type = keyNext ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta;
        keyNext = false;
        encoder.encode(frame, new VideoEncoder.EncodeInfo(new EncodedImage.FrameType[]{type}));
    }

    @Override
    public void onEncodedFrame(EncodedImage frame, VideoEncoder.CodecSpecificInfo info) {
        int size = frame.buffer == null ? 0 : frame.buffer.remaining();
        bytesSent += size;
        // Counts each 1200-byte chunk as one packet, e.g. 2500 bytes gives 3, where the engine
        // counts the RTP packets it actually sends.
        packetsSent += (size + 1199) / 1200;
        framesEncoded++;
        if (frame.frameType == EncodedImage.FrameType.VideoFrameKey) {
            keyFramesEncoded++;
        }
        width = frame.encodedWidth;
        height = frame.encodedHeight;
        frame.release();
    }

    String implementation() {
        return encoder.getImplementationName();
    }

    void setLimits(RtpParameters.Encoding limits) {
        queue.execute(() -> {
            if (limits.maxFramerate != null) {
                maxFramerate = limits.maxFramerate;
            }
            if (limits.maxBitrateBps != null) {
                startKbps = limits.maxBitrateBps / 1000;
            }
            if (initialized) {
                encoder.setRateAllocation(new VideoEncoder.BitrateAllocation(new int[][]{{startKbps * 1000}}), maxFramerate);
            }
        });
    }

    void stop() {
        track.removeSink(this);
        queue.execute(() -> {
            if (initialized) {
                encoder.release();
            }
        });
        queue.shutdown();
    }
}
