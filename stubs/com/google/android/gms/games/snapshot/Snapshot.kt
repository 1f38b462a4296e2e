// Stand-in for the saved-games types of Google Play Games (not served here); see Games.kt.
package com.google.android.gms.games.snapshot

class SnapshotMetadata internal constructor(val uniqueName: String)

class SnapshotContents internal constructor(private var bytes: ByteArray) {
    fun readFully(): ByteArray = bytes.copyOf()

    /**
     * Always succeeds here; the SDK returns false when the data cannot be written.
     */
    fun writeBytes(content: ByteArray): Boolean {
        bytes = content.copyOf()
        return true
    }
}

class Snapshot internal constructor(val metadata: SnapshotMetadata, val snapshotContents: SnapshotContents)

class SnapshotMetadataChange private constructor(val description: String?) {
    class Builder {
        private var description: String? = null
        fun setDescription(description: String) = apply { this.description = description }
        fun build() = SnapshotMetadataChange(description)
    }

    companion object {
        @JvmField
        val EMPTY_CHANGE = SnapshotMetadataChange(null)
    }
}
