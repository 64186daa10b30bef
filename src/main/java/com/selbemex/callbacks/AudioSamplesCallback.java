package com.selbemex.callbacks;

/**
 * Receives the microphone's samples while a call sends audio: 10 ms chunks of PCM in the given
 * AudioFormat encoding.
 */
public interface AudioSamplesCallback {
    void onAudioSamplesReady(int audioFormat, int channelCount, int sampleRate, byte[] data);
}
