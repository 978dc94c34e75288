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
     * Compares keyUri, keyFormat, keyFormatVersion and storeId. keyServerUri, keyCertUri and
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
        // A prefetch key (prefetchKeyUri equals keyUri, including both being null) stored under
        // storeId "0" matches any storeId, on either side.
        if (this.storeId != rhs?.storeId && !(this.prefetchKeyUri == this.keyUri && this.storeId == "0")
            && !(rhs?.prefetchKeyUri == rhs?.keyUri && rhs?.storeId == "0")) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // storeId is left out: a prefetch key equals metadata with any storeId.
        var result = keyUri?.hashCode() ?: 0
        result = 31 * result + (keyFormat?.hashCode() ?: 0)
        result = 31 * result + (keyFormatVersion?.hashCode() ?: 0)
        return result
    }

}
