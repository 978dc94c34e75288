/*
 * Radio item variant that reports HLS streaming and adds a width-keyed artwork table, a fallback
 * URL and a source id taken from the station. Its station constructor builds on the RadioMediaItem
 * one and then sets the stream type to HLS. getArtworkUrl prefers the width table over the
 * inherited template, and findStreamForKeys searches the inherited streams map.
 * FairPlayRadioMediaItemCreator rebuilds instances through the Parcel constructor.
 */
package com.apple.android.music.playback.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.apple.android.music.playback.ArtworkUrls;
import com.apple.android.music.playback.PlayerRadioStation;
import com.apple.android.music.playback.RadioStreamRequest;
import com.apple.android.music.playback.StreamableItem;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class FairPlayRadioMediaItem
extends RadioMediaItem
implements StreamableItem
{
   public static final Parcelable.Creator<FairPlayRadioMediaItem> CREATOR = new FairPlayRadioMediaItemCreator();
   public String fallbackUrl;
   public final SparseArray artworkByWidth;
   public static final String KEY_SERVER_URL = FairPlayRadioMediaItem.class.getCanonicalName() + ".key_server_url";
   public static final String KEY_CERT_URL = FairPlayRadioMediaItem.class.getCanonicalName() + ".key_cert_url";

   public final String getAlbumTitle()
   {
      synchronized(this)
      {
         return null;
      }
   }

   public final String getArtistName()
   {
      synchronized(this)
      {
         return null;
      }
   }

   /**
    * Returns a URL from artworkByWidth when the table has entries, otherwise builds one from
    * artworkTemplate at the requested size. Returns null when neither exists. Height is used only
    * on the template path.
    */
   public final String getArtworkUrl(int width, int height)
   {
      int candidateCount = this.artworkByWidth.size();
      if(candidateCount > 0)
      {
         // We currently have some artwork url candidates, do we have any which are large enough?
         int lastBestCandidateWidth = this.artworkByWidth.keyAt(0);
         for(int i = 1; i < candidateCount; i++)
         {
            int candidateWidth = this.artworkByWidth.keyAt(i);
            if(candidateWidth < width)
            {
               // This candidate was too small.
               continue;
            }
            
            // Keeps the smallest width that still reaches the request, and replaces a starting
            // candidate that is too small. Example with keys 100, 300, 600 and width 250: best
            // starts at 100, 300 replaces it because 100 is below 250, and 600 is passed over
            // because 300 is already smaller and large enough, so the URL for 300 is returned.
            if(candidateWidth < lastBestCandidateWidth || lastBestCandidateWidth < width)
            {
               lastBestCandidateWidth = candidateWidth;
            }
         }
         
         return (String)this.artworkByWidth.get(lastBestCandidateWidth);
      }
      
      // Generate the artwork url from the template
      if(artworkTemplate == null)
      {
         return null;
      }
      else
      {
         return ArtworkUrls.buildArtworkUrl(width, height, artworkTemplate, "cc");
      }
   }

   public final String getTitle() 
   {
      return title; 
   }

   /**
    * Tries each requested key in array order against every stream name, ignoring case, so earlier
    * keys take priority. For keys {"hls", "pls"} and a stream stored as "HLS", the HLS request is
    * returned. Returns null when no key matches.
    */
   public final RadioStreamRequest findStreamForKeys(String[] keys) 
   {
      RadioStreamRequest result = null;       
      
      for( String key : keys )
      {
         for( Map.Entry entry : (Set<Map.Entry>) streams.entrySet())
         {
            String aKey = (String) entry.getKey();
            if(aKey.equalsIgnoreCase(key))
            {
               return (RadioStreamRequest) entry.getValue();
            }
         }
      }

      keys.toString();
      streams.toString();
      return result;
   }

   public final String getStreamingProtocol() 
   {
      return "hls-streaming";
   }

   /**
    * The superclass constructor copies the station fields and creates the streams map.
    * selectHlsType then sets the stream type, and sourceId and fallbackUrl keep the station's id
    * and URL.
    */
   public FairPlayRadioMediaItem( PlayerRadioStation station )
   {
      super( station );
      selectHlsType();      
      artworkByWidth = new SparseArray(4);
      sourceId = station.getId();
      fallbackUrl = station.getUrl();      
   }

   /**
    * Reads only title, URL and artwork template, in that order, and starts with an empty artwork
    * table; the other inherited fields keep the superclass no-arg defaults.
    */
   public FairPlayRadioMediaItem( Parcel aParcel ){
      
      title = aParcel.readString();
      url = aParcel.readString();
      artworkTemplate = aParcel.readString();
      artworkByWidth = new SparseArray(4);
   }
   
   public String sourceId;
   
   static {
      Pattern.compile("([0-9]+)x([0-9]+)");
   }
}
