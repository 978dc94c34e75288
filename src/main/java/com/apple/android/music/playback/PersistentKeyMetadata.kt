package com.apple.android.music.playback

class PersistentKeyMetadata(
        val storeId: String? = null,
        val keyUri: String? = null,
        val keyFormat: String? = null,
        val keyFormatVersion: String? = null,
        val keyServerUri: String? = null,
        val keyCertUri: String? = null,
        val keyServerProtocolType: String? = null,
        val prefetchKeyUri: String? = null
) {

    override fun toString(): String {
        return "PersistentKeyMetadata(storeId=$storeId, keyUri=$keyUri, keyFormat=$keyFormat, keyFormatVersion=$keyFormatVersion, keyServerUri=$keyServerUri, keyCertUri=$keyCertUri, keyServerProtocolType=$keyServerProtocolType, prefetchKeyUri=$prefetchKeyUri)"
    }

    /**
     * Compares keyUri, keyFormat and keyFormatVersion. keyServerUri, keyCertUri and
     * keyServerProtocolType are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is PersistentKeyMetadata) {
            return false
        }
        val rhs = other as? PersistentKeyMetadata

        if (this.keyUri != rhs?.keyUri) {
            return false
        }
        if (this.keyFormat != rhs?.keyFormat) {
            return false
        }
        if (this.keyFormatVersion != rhs?.keyFormatVersion) {
            return false
        }
        // When this prefetchKeyUri equals keyUri, including both being null, the other storeId is
        // never read. Only this storeId being "0" counts.
        if (this.prefetchKeyUri == this.keyUri) {
            if (this.storeId != "0")
                return false
        } else if (this.storeId != rhs?.storeId) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = storeId?.hashCode() ?: 0
        result = 31 * result + (keyUri?.hashCode() ?: 0)
        result = 31 * result + (keyFormat?.hashCode() ?: 0)
        result = 31 * result + (keyFormatVersion?.hashCode() ?: 0)
        result = 31 * result + (prefetchKeyUri?.hashCode() ?: 0)
        return result
    }

}
