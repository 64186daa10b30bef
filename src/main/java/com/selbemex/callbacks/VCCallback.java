package com.selbemex.callbacks;

/**
 * Callback of RTCManager and of the SDK's HTTP helpers; the arguments depend on the call.
 */
public interface VCCallback {
    void invoke(Object... args);
}
