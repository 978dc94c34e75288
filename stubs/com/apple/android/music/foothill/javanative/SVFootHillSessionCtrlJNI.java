// Stand-in for the FairPlay session control (JNI binding). A session exchange (SPC) for a key is
// the UTF-8 text "id\nkey URI\nversion\nSHA-256 of the certificate (hex)"; the stand-in key server
// answers with a key (CKC) that is the Base64 SHA-256 of that SPC. generateSessionContext accepts
// only that answer for the id's pending exchange and then holds the key for the id.
package com.apple.android.music.foothill.javanative;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class SVFootHillSessionCtrlJNI {
    public static class SVFootHillSessionCtrlPtr {
        private static SVFootHillSessionCtrlPtr instance;

        private final HashMap<String, byte[]> pendingExchanges = new HashMap<>();
        private final HashMap<String, Long> contexts = new HashMap<>();
        private long nextContext = 1;
        private boolean deallocateOnRelease = true;

        public static synchronized SVFootHillSessionCtrlPtr instance() {
            if (instance == null) instance = new SVFootHillSessionCtrlPtr();
            return instance;
        }

        public void deallocate(boolean deallocate) {
            deallocateOnRelease = deallocate;
        }

        public synchronized SVData.SVDataPtr generateSessionExchange(String id, SVData.SVDataPtr certificate, String uri,
                                                                     String version) {
            SVData cert = certificate == null ? null : certificate.get();
            if (id == null || uri == null || cert == null || cert.toBytes().length == 0) return null;
            String text = id + "\n" + uri + "\n" + (version == null ? "" : version) + "\n" + hex(sha256(cert.toBytes()));
            byte[] spc = text.getBytes(StandardCharsets.UTF_8);
            pendingExchanges.put(id, spc);
            return SVData.SVDataPtr.create(spc, spc.length, true);
        }

        /** Returns the session context of the installed key, or 0 when the key does not answer the id's exchange. */
        public synchronized long generateSessionContext(String id, String ckc) {
            byte[] spc = pendingExchanges.get(id);
            if (spc == null || ckc == null) return 0L;
            if (!Base64.encodeToString(sha256(spc), Base64.NO_WRAP).equals(ckc.trim())) return 0L;
            pendingExchanges.remove(id);
            long context = nextContext++;
            contexts.put(id, context);
            return context;
        }

        private static byte[] sha256(byte[] bytes) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(bytes);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String hex(byte[] bytes) {
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) builder.append(String.format("%02x", b));
            return builder.toString();
        }
    }
}
