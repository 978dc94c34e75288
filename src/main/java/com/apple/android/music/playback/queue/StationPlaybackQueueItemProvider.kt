/*
 * Turns a radio station into a queue source for FetchSource. The Builder's station fields become a
 * PlayerRadioStation, loadItems wraps it in a RadioPlaybackResponseParser as the fetch result
 * before the superclass loads, and prepare fills a missing title or source id from it. Once
 * streamItem is set, the provider acts as one live item: a count of 1, no seeking, no valid index
 * values, and container data in fillPlayerItem. Reads and writes of its state mostly happen under
 * the instance lock.
 */
package com.apple.android.music.playback.queue

import android.os.Parcel
import com.apple.android.music.playback.FetchSource
import com.apple.android.music.playback.MediaItemMetadata
import com.apple.android.music.playback.PlayerRadioStation
import com.apple.android.music.playback.QueueItemProviderBuilder
import com.apple.android.music.playback.RadioPlaybackResponseParser
import com.apple.android.music.playback.StationPlaybackQueueItemProviderCreator
import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.ObjectInput
import java.io.ObjectOutput

class StationPlaybackQueueItemProvider : FetchSource {
    var radioStation: PlayerRadioStation? = null
    /**
     * storedType, storedIndex and radioStation travel through both the Parcel and the object
     * stream; stationId and containerType travel only through the Parcel.
     */
    var storedType = 0
    var storedIndex = 0

    @Volatile
    override var stationId: String? = null

    @Volatile
    var containerType = 0

    constructor() : super() {}
    constructor(parcel: Parcel) : super(parcel) {
        radioStation = parcel.readSerializable() as PlayerRadioStation?
        storedType = parcel.readInt()
        storedIndex = parcel.readInt()
        stationId = parcel.readString()
        containerType = parcel.readInt()
    }

    /**
     * storedType and containerType both take the builder's container type, and the station fields
     * become one PlayerRadioStation.
     */
    constructor(builder: Builder?) : super(builder!!) {
        radioStation = PlayerRadioStation(
            builder!!.radioStationId,
            builder.stationName,
            builder.stationProvider,
            builder.stationArtworkUrl,
            builder.stationDescription,
            builder.stationLive
        )
        storedType = builder.getContainerType()
        stationId = builder.getStationId()
        containerType = builder.getContainerType()
    }

    override fun loadItems() {
        // Without a station, fetchResult is null when the superclass loads.
        fetchResult = radioStation?.let { RadioPlaybackResponseParser(it) }
        super.loadItems()
    }

    /**
     * Runs once the loader is fetching: the station names the queue and its source when the
     * builder did not.
     */
    override fun prepare() {
        synchronized(this) {
            if (title == null) title = radioStation?.title
            if (getSourceId() == null) setProviderSourceId(radioStation?.id)
        }
    }

    override val isLiveStation: Boolean
        get() = radioStation?.isLiveRadio == true

    override fun fillPlayerItem(builder: MediaItemMetadata, pos: Int) {
        super.fillPlayerItem(builder, pos)
        synchronized(this) {
            // Only a live stream item gets container data: type 4, plus the station's id with
            // non-digits removed, e.g. an id of "ra.1234" becomes "1234" and a store id of 1234.
            // With no station id, the store id is 0.
            if (streamItem != null) {
                builder.containerType = 4
                var radioId = radioStation?.id
                val playlistId: Long
                if (radioId != null) {
                    radioId = radioId.replace("\\D+".toRegex(), "")
                    streamItem!!.subscriptionStoreId
                    playlistId = radioId.toLong()
                } else {
                    playlistId = 0
                }
                // Station metadata is looked up by that digits-only id, so keys must use the same
                // form.
                if (stationMetadataById.containsKey(radioId)) {
                    builder.stationMetadata = stationMetadataById[radioId]
                }
                builder.subscriptionStoreId = playlistId
            }
        }
    }

    /**
     * Valid only for 1, 3, 5, 6 and 7, and never while a stream item is set.
     */
    override fun isIndexValid(index: Int): Boolean {
        return (index == 1
                || index == 5
                || index == 6
                || index == 7
                || index == 3) && streamItem == null
    }

    override fun isSeekable(): Boolean {
        return if (streamItem != null) false else true
    }

    override fun setAutoAdvance(autoAdvance: Boolean) {
        synchronized(this) { super.setAutoAdvance(autoAdvance) }
    }

    /**
     * A stream item is returned for any index; otherwise the superclass answers, and any exception
     * turns into null.
     */
    override fun getItemAtIndex(index: Int): PlayerMediaItem? {
        synchronized(this) {
            return try {
                if (streamItem != null) {
                    val msg = "getItemAtIndex() streamItem: " + streamItem!!.title
                    streamItem
                } else {
                    super.getItemAtIndex(index)
                }
            } catch (e: Exception) {
                val msg = "getItemAtIndex() ERROR index: " + index + " msg: " + e.message
                null
            }
        }
    }

    /**
     * Reports 1 for a stream item, otherwise the superclass count, and 0 if that throws.
     */
    override fun getItemCount(): Int {
        return synchronized(this) {
            try {
                if (streamItem != null) {
                    1
                } else {
                    super.getItemCount()
                }
            } catch (e: Exception) {
                val msg = "getItemCount() ERROR msg: " + e.message
                0
            }
        }
    }

    override fun readExternal(input: ObjectInput?) {
        super.readExternal(input)
        synchronized(this) {
            // Reads in the order writeExternal writes: station, storedType, storedIndex.
            radioStation = input!!.readObject() as PlayerRadioStation
            storedType = input.readInt()
            storedIndex = input.readInt()
        }
    }

    override fun toString(): String {
        synchronized(this) {
            return String.format(
                "MusicKitRadioPlaybackQueueItemProvider {id = %s}",
                radioStation?.id
            )
        }
    }

    override fun writeExternal(out: ObjectOutput?) {
        super.writeExternal(out)
        synchronized(this) {
            out!!.writeObject(radioStation)
            out.writeInt(storedType)
            out.writeInt(storedIndex)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        synchronized(this) {
            // The order must match the Parcel constructor: station, storedType, storedIndex,
            // stationId, containerType.
            dest.writeSerializable(radioStation)
            dest.writeInt(storedType)
            dest.writeInt(storedIndex)
            dest.writeString(stationId)
            dest.writeInt(containerType)
        }
    }

    class Builder : QueueItemProviderBuilder() {
        @JvmField
        var stationId: String? = null
        fun getStationId(): String? {
            return stationId
        }

        fun getContainerType(): Int {
            return containerType
        }

        /**
         * The same id goes into both the inherited radioStationId, used for the
         * PlayerRadioStation, and stationId.
         */
        fun containers(containerType: Int, stationId: String): Builder {
            radioStationId = stationId
            this.stationId = stationId
            this.containerType = containerType
            return this
        }

        fun build(): FetchSource {
            return StationPlaybackQueueItemProvider(this)
        }

    }

    companion object {
        @JvmField
        val CREATOR = StationPlaybackQueueItemProviderCreator()
    }
}
