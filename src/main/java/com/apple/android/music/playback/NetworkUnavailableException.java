/*
 * An IOException for an unreachable network that carries an optional Bundle of extras and
 * serializes only that Bundle through Externalizable. The Bundle constructor uses a fixed message,
 * and the other constructors leave extras null.
 */
package com.apple.android.music.playback;

import android.os.Bundle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class NetworkUnavailableException extends IOException implements Externalizable {
    public Bundle extras;

    public NetworkUnavailableException(Bundle bundle) {
        super("Network is unreachable with current settings");
        this.extras = bundle;
    }

    public NetworkUnavailableException(String str) {
        super(str);
        this.extras = null;
    }

    /**
     * Externalizable deserialization builds the object through this public no-argument constructor
     * before readExternal restores extras.
     */
    public NetworkUnavailableException() {
        super();
        this.extras = null;
    }

    @Override // java.io.Externalizable
    public final void writeExternal(ObjectOutput out) throws IOException {
        try {
            out.writeObject(this.extras);
        } catch (Exception e) {
            // A write failure is passed on to the caller.
            throw e;
        }
    }

    @Override // java.io.Externalizable
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        try {
            this.extras = (Bundle) in.readObject();
        } catch (Exception e) {
            // A read failure is passed on to the caller.
            throw e;
        }
    }
}
