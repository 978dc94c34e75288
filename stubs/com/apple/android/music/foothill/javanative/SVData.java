// Stand-in for the FairPlay layer's byte container (JNI binding) and its shared pointer.
package com.apple.android.music.foothill.javanative;

import java.util.Arrays;

public class SVData {
    private final byte[] bytes;

    public SVData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public static class SVDataPtr {
        private SVData data;

        private SVDataPtr(SVData data) {
            this.data = data;
        }

        /** Wraps the first {@code size} bytes, copied when {@code copy} is set. */
        public static SVDataPtr create(byte[] bytes, int size, boolean copy) {
            return new SVDataPtr(new SVData(copy || size != bytes.length ? Arrays.copyOf(bytes, size) : bytes));
        }

        public SVData get() {
            return data;
        }

        public void deallocate() {
            data = null;
        }
    }
}
