/*
 * Wraps a native library that runs source text: start encodes the source as UTF-8 and returns a
 * long handle, which the other methods take to advance, poll, stop or destroy that run.
 */
package cloud.renrofen.picolab.runtime;

import java.nio.charset.StandardCharsets;

public final class PicoRuntime {
    static {
        // Loaded once at class initialization, so every native method is linked before first use.
        System.loadLibrary("pico-worker");
    }

    private PicoRuntime() {
    }

    public static long start(String source) {
        if (source == null) {
            throw new IllegalArgumentException("Source is required");
        }
        return startBytes(source.getBytes(StandardCharsets.UTF_8));
    }

    public static String poll(long handle) {
        // Decodes the native bytes as UTF-8, the same charset start uses for input.
        return new String(pollBytes(handle), StandardCharsets.UTF_8);
    }

    private static native long startBytes(byte[] sourceBytes);

    private static native byte[] pollBytes(long handle);

    public static native boolean advance(long handle, long steps, int[] bits, long limit);

    public static native void stop(long handle);

    public static native void destroy(long handle);
}
