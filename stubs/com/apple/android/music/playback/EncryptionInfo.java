// Stand-in ExoPlayer-shaped type for the playback library: how a sample is protected: protection type, whether a key id is used, and its data.
package com.apple.android.music.playback;

import java.util.Arrays;

public final class EncryptionInfo {
    public int mProtectionType;
    public boolean mKeyId;
    public byte[] mPrimaryData;
    public byte[] mSecondaryData;

    public EncryptionInfo() {
    }

    public EncryptionInfo(EncryptionInfo other) {
        mProtectionType = other.mProtectionType;
        mKeyId = other.mKeyId;
        mPrimaryData = other.mPrimaryData == null ? null : other.mPrimaryData.clone();
        mSecondaryData = other.mSecondaryData == null ? null : other.mSecondaryData.clone();
    }

    public boolean isValid() {
        return mProtectionType != 0;
    }

    public void clear() {
        mProtectionType = 0;
        mKeyId = false;
        mPrimaryData = null;
        mSecondaryData = null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EncryptionInfo)) return false;
        EncryptionInfo other = (EncryptionInfo) o;
        return mProtectionType == other.mProtectionType && mKeyId == other.mKeyId
                && Arrays.equals(mPrimaryData, other.mPrimaryData) && Arrays.equals(mSecondaryData, other.mSecondaryData);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * mProtectionType + Arrays.hashCode(mPrimaryData)) + Arrays.hashCode(mSecondaryData);
    }
}
