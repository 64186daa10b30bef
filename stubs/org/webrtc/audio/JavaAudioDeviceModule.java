// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Records the microphone with AudioRecord while a peer connection sends audio, in 10 ms
 * chunks of 48 kHz mono 16-bit PCM, and hands each chunk to the samples-ready callback.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHUNK_BYTES = SAMPLE_RATE / 100 * 2;

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private SamplesReadyCallback samplesReadyCallback;

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            this.samplesReadyCallback = samplesReadyCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samplesReadyCallback);
        }
    }

    private final SamplesReadyCallback samplesReadyCallback;
    private final Set<Object> users = new HashSet<>();
    private Thread recordThread;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
    }

    /** Engine side: a peer connection starts or stops sending audio. */
    public synchronized void setRecording(Object user, boolean on) {
        if (on) {
            users.add(user);
        } else {
            users.remove(user);
        }
        if (!users.isEmpty() && recordThread == null) {
            recordThread = new Thread(this::record, "AudioRecordJavaThread");
            recordThread.start();
        } else if (users.isEmpty() && recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
    }

    private void record() {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, CHUNK_BYTES * 10);
        try {
            record.startRecording();
            byte[] chunk = new byte[CHUNK_BYTES];
            long next = System.currentTimeMillis();
            while (!Thread.currentThread().isInterrupted()) {
                int read = record.read(chunk, 0, chunk.length);
                if (read > 0 && samplesReadyCallback != null) {
                    samplesReadyCallback.onWebRtcAudioRecordSamplesReady(new AudioSamples(
                            AudioFormat.ENCODING_PCM_16BIT, 1, SAMPLE_RATE, Arrays.copyOf(chunk, read)));
                }
                next += 10;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (RuntimeException e) {
            android.util.Log.e("JavaAudioDeviceModule", "recording failed", e);
        } finally {
            try {
                record.stop();
            } catch (RuntimeException e) {
                // never started
            }
            record.release();
        }
    }

    @Override
    public synchronized void release() {
        users.clear();
        setRecording(this, false);
    }
}
