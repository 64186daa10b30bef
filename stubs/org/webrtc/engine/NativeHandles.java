// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The engine's objects by the long handles that the Java side keeps for them (0 is none). */
public final class NativeHandles {
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private NativeHandles() {
    }

    public static long put(Object object) {
        long handle = NEXT.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) OBJECTS.get(handle);
    }

    @SuppressWarnings("unchecked")
    public static <T> T remove(long handle) {
        return (T) OBJECTS.remove(handle);
    }
}
