/*
 * Playable item for a radio station. It holds the station's title, URL, artwork template, flags
 * and a map of stream requests keyed by name, and answers the track metadata getters with fixed
 * empty values. Instances are built from a PlayerRadioStation, from a Parcel, or empty for
 * Externalizable reading. writeToParcel must keep the same field order as the Parcel constructor,
 * and writeExternal the same order as readExternal. Subclasses such as FairPlayRadioMediaItem set
 * the stream type and override the artwork and title lookups.
 */
package com.apple.android.music.playback.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.apple.android.music.playback.ArtworkUrls;
import com.apple.android.music.playback.PlayableMediaItem;
import com.apple.android.music.playback.PlayerRadioStation;
import com.apple.android.music.playback.RadioStreamRequest;
import com.apple.android.music.playback.StreamType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RadioMediaItem
implements PlayableMediaItem, Externalizable {
   /**
    * Stream requests by name; putHlsStream and getAssetUrl use the key "HLS". It is null after the
    * no-arg constructor until readExternal fills it. writeToParcel needs it non-null and holding
    * Parcelable values.
    */
   public HashMap streams = null;
   public String title = null;
   public String url = null;
   public String artworkTemplate = null;
   /**
    * Left null by the station and no-arg constructors. selectHlsType sets it. writeToParcel needs
    * it set because it writes its ordinal.
    */
   public StreamType streamType;
   public boolean explicitContent = false;
   public boolean available = false;
   public boolean widevineEncrypted = false;
   public boolean liveRadio;
   public String stationId;

   public final void selectHlsType() {
      this.streamType = StreamType.HLS;
   }

   /**
    * Delegates to the overridable two-argument form at 512 by 512, so a subclass's artwork choice
    * applies here too.
    */
   public final String getArtworkUrl() {
      return this.getArtworkUrl(512, 512);
   }

   public synchronized String getTitle() {
      return this.title;
   }

   public final synchronized String getUrl() {
      return this.url;
   }

   public final synchronized boolean isExplicitContent() {
      return this.explicitContent;
   }

   public final boolean isLiveRadio() {
      return this.liveRadio;
   }

   public boolean isWidevineEncrypted() {
      return this.widevineEncrypted;
   }

   public final boolean isAvailable() {
      return this.available;
   }

   /**
    * Field order mirrors writeExternal exactly: streams, title, url, template, stream type, four
    * booleans, then station id.
    */
   @SuppressWarnings("unchecked")
   public final void readExternal(ObjectInput input)
   throws IOException, ClassNotFoundException {
      this.streams = (HashMap)input.readObject();
      this.title = (String)input.readObject();
      this.url = (String)input.readObject();
      this.artworkTemplate = (String)input.readObject();
      this.streamType = (StreamType)input.readObject();
      this.explicitContent = input.readBoolean();
      this.available = input.readBoolean();
      this.widevineEncrypted = input.readBoolean();
      this.liveRadio = input.readBoolean();
      this.stationId = (String)input.readObject();
   }

   /**
    * Maps M3U, HLS, PLS and Shoutcast to their protocol names; any other value, including null,
    * gives "unknown".
    */
   public String getStreamingProtocol() {
      return this.streamType == StreamType.M3U ? "m3u-streaming" : (this.streamType == StreamType.HLS ? "hls-streaming" : (this.streamType == StreamType.PLS ? "pls-streaming" : (this.streamType == StreamType.Shoutcast ? "url-streaming" : "unknown")));
   }

   public final void writeExternal(ObjectOutput output)
   throws IOException {
      output.writeObject(this.streams);
      output.writeObject(this.title);
      output.writeObject(this.url);
      output.writeObject(this.artworkTemplate);
      output.writeObject(this.streamType);
      output.writeBoolean(this.explicitContent);
      output.writeBoolean(this.available);
      output.writeBoolean(this.widevineEncrypted);
      output.writeBoolean(this.liveRadio);
      output.writeObject(this.stationId);
   }

   public final int describeContents() {
      return 0;
   }

   /**
    * Writes the stream count, then each name and parcelable request, then the other fields in the
    * order the Parcel constructor reads them. Booleans are written as 1 or 0 and the stream type
    * as its ordinal.
    */
   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(this.streams.size());

      for (Map.Entry entry : (Set<Map.Entry>) this.streams.entrySet()) {
         parcel.writeString((String)entry.getKey());
         parcel.writeParcelable((Parcelable)entry.getValue(), flags);
      }

      parcel.writeString(this.title);
      parcel.writeString(this.url);
      parcel.writeString(this.artworkTemplate);
      // The ordinal is tied to StreamType's declaration order, so reordering that enum changes
      // what existing parcels decode to.
      parcel.writeInt(this.streamType.ordinal());
      parcel.writeInt(this.explicitContent ? 1 : 0);
      parcel.writeInt(this.available ? 1 : 0);
      parcel.writeInt(this.widevineEncrypted ? 1 : 0);
      parcel.writeInt(this.liveRadio ? 1 : 0);
      parcel.writeString(this.stationId);
   }

   /**
    * Creator that rebuilds a RadioMediaItem through the Parcel constructor; FairPlayRadioMediaItem
    * declares its own.
    */
   public static final Parcelable.Creator<RadioMediaItem> CREATOR = new RadioMediaItemCreator();
   /**
    * From here on, the metadata getters return fixed null, zero or false values whatever station
    * the item was built from.
    */
   public final String getAlbumArtistName() {
      synchronized(this) {
         return null;
      }
   }

   public final int getAlbumDiscCount() {
      synchronized(this) {
         return 0;
      }
   }

   public final int getAlbumDiscNumber() {
      synchronized(this) {
         return 0;
      }
   }

   public final String getAlbumSubscriptionStoreId() {
      synchronized(this) {
         return null;
      }
   }

   public String getAlbumTitle() {
      synchronized(this) {
         return null;
      }
   }

   public final int getAlbumTrackCount() {
      synchronized(this) {
         return 0;
      }
   }

   public final int getAlbumTrackNumber() {
      synchronized(this) {
         return 0;
      }
   }

   public String getArtistName() {
      synchronized(this) {
         return null;
      }
   }

   public final String getArtistSubscriptionStoreId() {
      synchronized(this) {
         return null;
      }
   }

   public final String getContentId() {
      return null;
   }

   public final String getCloudLibraryUniversalId() {
      return null;
   }

   public final String getComposerName() {
      synchronized(this) {
         return null;
      }
   }

   public final long getDuration() {
      return -1L;
   }

   public final String getGenreName() {
      synchronized(this) {
         return null;
      }
   }

   public final String getPlaybackStoreId() {
      synchronized(this) {
         return null;
      }
   }

   public final Date getReleaseDate() {
      synchronized(this) {
         return null;
      }
   }

   public final String getSubscriptionStoreId() {
      synchronized(this) {
         return null;
      }
   }

   public final int getType() {
      synchronized(this) {
         return 0;
      }
   }

   public final int getRating() {
      synchronized(this) {
         return 0;
      }
   }

   public final String getDescription() {
    return null;
   }

   public final String getIdentifier() {
      return null;
   }

   public final boolean isPlayableContent() {
      return true;
   }

   public final int getPlayCount() {
      return 0;
   }

   public final long getFileSize() {
      return 0;
   }

   public final String getFormat() {
      return null;
   }

   public final boolean isDownloaded() {
      return false;
   }

   public final int getBitrate() {
      return 0;
   }

   public final boolean isCompilation() {
      return false;
   }

   public final boolean isPurchased() {
      synchronized(this) {
         return false;
      }
   }

   public final String getKind() {
      return null;
   }

   /** The URL of the HLS stream the asset request handed over, null before it. */
   public String getAssetUrl() {
      RadioStreamRequest stream = (RadioStreamRequest) streams.get("HLS");
      return stream != null ? stream.getStreamUrl() : null;
   }

   /** Played from its own URL, as a purchased (1) item's file is, not through a catalog asset request. */
   public final int getSourceType() { return 1; }

   public final int getContentRating() { return 0; }

   /** Neither a store (1) nor a library (2) item: a station has no store id. */
   public final int getPlaybackSource() { return 0; }

   public final String getSource() { return null; }

   public final boolean hasVideo() { return false; }

   public final boolean isExcludedFromRepeat() { return false; }

   public final String getGlobalPlaylistId() { return null; }

   public final long getPrimaryStoreId() { return 0L; }

   /** A station is never handed out by an auto-play provider. */
   public final boolean isAutoPlayItem() { return false; }

   public final void setAutoPlayItem(boolean autoPlayItem) { }

   /**
    * Stores the request under "HLS" and replaces any earlier HLS request; getAssetUrl reads the
    * same key. Requires streams to be non-null.
    */
   public final void putHlsStream(RadioStreamRequest aRequest)
   {
      streams.put("HLS", aRequest);
   }

   /**
    * Builds a URL from the template at the requested size, passing "cc" to ArtworkUrls, and
    * returns null when there is no template. The one-argument getArtworkUrl routes through this
    * method, including any subclass override.
    */
   public String getArtworkUrl(int width, int height)
   {
      synchronized(this)
      {
         if( artworkTemplate != null)
         {
            return ArtworkUrls.buildArtworkUrl(width, height, artworkTemplate, "cc" ); //$NON-NLS-1$
         }
         else
         {
            return null;
         }
      }
   }

   /**
    * Copies the station data and starts with an empty streams map. available mirrors the station's
    * isMediaKindVideo flag. streamType stays unset for a subclass or caller to choose.
    */
   public RadioMediaItem( PlayerRadioStation station)
   {
      this.streams = new HashMap();
      this.title = station.getTitle();
      this.url = station.getUrl();
      this.artworkTemplate = station.getImageUrl();
      this.explicitContent = station.isExplicit();
      this.available = station.isMediaKindVideo();
      this.widevineEncrypted = station.hasWidevineEncryption();
      this.liveRadio = station.isLiveRadio();
      this.stationId = station.getId();
   }

   /**
    * Reads what writeToParcel wrote, in the same order. Each request is loaded with
    * RadioStreamRequest's class loader so the parcel can resolve its class.
    */
   public RadioMediaItem( Parcel aParcel )
   {
      this.streams = new HashMap();
      int i;
      int size = aParcel.readInt();
      for( i = 0; i < size; i++ )
      {
         String name = aParcel.readString();
         RadioStreamRequest stream = aParcel.readParcelable(RadioStreamRequest.class.getClassLoader());
         streams.put(name, stream);
      }
      title = aParcel.readString();
      url = aParcel.readString();
      artworkTemplate = aParcel.readString();
      // An ordinal outside StreamType's range throws ArrayIndexOutOfBoundsException.
      streamType = StreamType.values()[aParcel.readInt()];
      // Only 1 reads as true, matching the 1 or 0 written for each flag.
      explicitContent = aParcel.readInt() == 1;
      available = aParcel.readInt() == 1;
      this.widevineEncrypted = aParcel.readInt() == 1;
      this.liveRadio = aParcel.readInt() == 1;
      this.stationId = aParcel.readString();
   }

   /**
    * Used for Externalizable reading, which creates the instance this way and then calls
    * readExternal. streamType, liveRadio and stationId keep their field defaults until then.
    */
   public RadioMediaItem()
   {
      this.streams = null;
      this.title = null;
      this.url = null;
      this.artworkTemplate = null;
      this.explicitContent = false;
      this.available = false;
      this.widevineEncrypted = false;
   }
}
