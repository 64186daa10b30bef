// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.io.IOException;

/** Makes peer connections, sources, tracks and streams, with the codecs it was built with. */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }

    final VideoEncoderFactory encoderFactory;
    final VideoDecoderFactory decoderFactory;
    final JavaAudioDeviceModule audioDeviceModule;
    private ParcelFileDescriptor aecDump;

    private PeerConnectionFactory(Builder builder) {
        encoderFactory = builder.videoEncoderFactory;
        decoderFactory = builder.videoDecoderFactory;
        // A device module that is not a JavaAudioDeviceModule is dropped here, unlike the SDK,
        // which hands any module to the native factory.
        audioDeviceModule = builder.audioDeviceModule instanceof JavaAudioDeviceModule
                ? (JavaAudioDeviceModule) builder.audioDeviceModule : null;
    }

    public static void initialize(InitializationOptions options) {
        ContextUtils.initialize(options.applicationContext);
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        // The constraints are ignored in this stub, unlike the SDK, which passes them to the
        // native audio source.
        return new AudioSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is not kept here, unlike the SDK, where the new track is bound to it.
        return new AudioTrack(id);
    }

    /** Takes over the file; with no audio processed here, it stays empty until stopped. */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        stopAecDump();
        aecDump = ParcelFileDescriptor.adoptFd(fileDescriptor);
        return true;
    }

    public void stopAecDump() {
        if (aecDump != null) {
            try {
                aecDump.close();
            } catch (IOException e) {
                Logging.e("PeerConnectionFactory", "closing the AEC dump failed", e);
            }
            aecDump = null;
        }
    }

    /**
     * Only closes the AEC dump here; the SDK also frees the native factory, after which further
     * calls on it throw.
     */
    public void dispose() {
        stopAecDump();
    }
}
