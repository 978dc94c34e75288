/*
 * Immutable description of one media track: its kind, id and language tag, plus a readable name
 * derived from the language. The main constructor computes the display name once, and parcels
 * carry it as-is rather than recomputing it. Equality and hashing use only the type and language.
 * MediaPlayerTrackInfoCreator rebuilds instances from parcels.
 */
package com.apple.android.music.playback.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class MediaPlayerTrackInfo implements Parcelable {
   public final int type;
   public final String displayName;
   public final String language;
   public final int id;

   public MediaPlayerTrackInfo(int type, int id, String language) {
      this.type = type;
      this.id = id;
      this.language = language;
      this.displayName = computeDisplayName();
   }

   /**
    * Only types 3 and 4 (closed caption and subtitle, as toString names them) get a name; every
    * other type yields an empty string. The locale's display name is used when non-empty,
    * otherwise the raw tag. The result is then lower-cased and title-cased word by word.
    */
   public final String computeDisplayName() {
      String name = null;

      if (type == 3 || type == 4) {
         String lang = language;
         if (lang != null) {
            //If the language is cmn then switch to zh.
            // converting to zh gives the desired result.
            if (lang.contains("cmn")) {
               lang = lang.replace("cmn", "zh");
            }
            Locale l = Locale.forLanguageTag(lang);
            if (l != null && !l.getDisplayName().isEmpty()) {
               name = l.getDisplayName();
            }
         }
         if (name == null) {
            name = lang;
         }
      }

      if (name == null) {
         return "";
      }

      // A letter is capitalized when no letter has appeared since the last whitespace, period or
      // apostrophe. So "english (united states)" becomes "English (United States)", because the
      // parenthesis is neither a letter nor a boundary, and "abc'def" becomes "Abc'Def".
      char[] nameChars = name.toLowerCase().toCharArray();
      boolean seenAlphaPreviouslyThisWord = false;
      for (int i = 0; i < nameChars.length; i++) {
         if (!seenAlphaPreviouslyThisWord && Character.isLetter(nameChars[i])) {
            nameChars[i] = Character.toUpperCase(nameChars[i]);
            seenAlphaPreviouslyThisWord = true;
         } else if (Character.isWhitespace(nameChars[i]) || nameChars[i] == '.' || nameChars[i] == '\'') {
            // Reset on word boundaries, also word boundaries on apostrophes
            seenAlphaPreviouslyThisWord = false;
         }
      }

      return String.valueOf(nameChars);
   }

   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof MediaPlayerTrackInfo)) {
         return false;
      } else {
         MediaPlayerTrackInfo that = (MediaPlayerTrackInfo)o;
         // Id and display name are ignored. A null language makes any two distinct instances
         // unequal, even when their types match.
         return this.type != that.type ?
            false : (this.language != null && this.language.equals(that.language));
      }
   }

   /**
    * Mixes the same fields equals compares and skips the language when it is null, so equal
    * instances hash alike.
    */
   public int hashCode() {
      int result = 17;
      result = 31 * result + this.type;
      if (this.language != null) {
         result = 31 * result + this.language.hashCode();
      }

      return result;
   }

   public String toString() {
      String typeName = null;

      // An unknown type number leaves typeName null, which String.format prints as "null".
      switch(this.type) {
         case 1:
            typeName = "audio";
            break;
         case 3:
            typeName = "closed caption";
            break;
         case 2:
            typeName = "video";
            break;
         case 4:
            typeName = "subtitle";
      }

      return String.format(Locale.getDefault(), "MediaPlayerTrackInfo{type = %s, id = %d, language = %s}", typeName, this.id, this.language);
   }

   public int describeContents() {
      return 0;
   }

   /**
    * Written in the order the Parcel constructor reads them: type, id, language, display name.
    */
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(this.type);
      parcel.writeInt(this.id);
      parcel.writeString(this.language);
      parcel.writeString(this.displayName);
   }

   public static final Creator<MediaPlayerTrackInfo> CREATOR = new MediaPlayerTrackInfoCreator();

   public MediaPlayerTrackInfo(Parcel in) {
      this.type = in.readInt();
      this.id = in.readInt();
      this.language = in.readString();
      this.displayName = in.readString();
   }
}
