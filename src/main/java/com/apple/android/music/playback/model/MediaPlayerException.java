/*
 * Checked IOException for media player failures, carrying a numeric error category, a reportable
 * flag and an optional metadata map. The two-argument constructor sets the type, which getType
 * reads back. setMetadata attaches the metadata, and getDeduplicate exposes the reportable flag.
 * Externalizable support writes and reads the type, cause, metadata and flag in one fixed order.
 */
package com.apple.android.music.playback.model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * An exception for internal errors within the MediaPlayer.
 */
public final class MediaPlayerException
extends IOException
implements Externalizable 
{
   /**
    * A general IOException occurred.
    */
   public static final int TYPE_IO                          = 1;

   /**
    * A DRM-related exception occurred while processing an item.
    */
   public static final int TYPE_DRM                         = 2;

   /**
    * A playback related exception occurred while processing the queue.
    */
   public static final int TYPE_PLAYBACK_QUEUE              = 3;

   /**
    * An exception occurred when obtaining a playback lease.
    */
   public static final int TYPE_PLAYBACK_LEASE              = 4;

   public static final int TYPE_CHROMECAST_ERROR            = 5;

   public static final int TYPE_EXPLICIT_VERIFY_AGE           = 6;

   public static final int TYPE_CHROMECAST_NEW_DEVICE_CONNECTED = 7;
   
   public static final int TYPE_DOWNLOAD_LIMIT_EXCEEDED       = 8;

   public static final int TYPE_CHROMECAST_QUEUE_OVERWRITE     = 9;

   /**
    * Subscription has been expired.
    */
   public static final int TYPE_USER_SUBSCRIPTION_INVALID    = 10;
   /**
    * Music User Token Invalid.
    */
   public static final int TYPE_MUSIC_USER_TOKEN_ERROR       = 11;

   public static final int TYPE_REMOTE_PLAY_ERROR            = 12;

   public static final int TYPE_UNHANDLED_DIALOG             = 13;

   public static final int TYPE_FAILED_CONNECTION             = 14;

   /**
    * Unknown exception.
    */
   public static final int TYPE_UNKNOWN                      = 0;

   /**
    * Error category. It stays TYPE_UNKNOWN (0) for instances made with the no-arg constructor
    * until readExternal sets it.
    */
   public int mType = TYPE_UNKNOWN;

   /**
    * Starts true; within this class only readExternal changes it, and getDeduplicate returns it.
    */
   public boolean mReportable = true;

   /**
    * Null until setMetadata or readExternal assigns it. setMetadata stores the caller's map
    * reference, so later changes to that map show through getMetadata.
    */
   public HashMap mExtras;


   /**
    * Public no-arg constructor, which Externalizable deserialization needs to create the instance
    * before readExternal fills it.
    */
   public MediaPlayerException()
   {
   }

   public MediaPlayerException(int type, Throwable cause)
   {
      super(cause);

      mType = type;
   }

   public int getType()
   {
      return mType;
   }

   public HashMap<String, Object> getMetadata()
   {
      return mExtras;
   }

   public void setMetadata(HashMap<String, Object> metadata)
   {
      mExtras = metadata;
   }

   public boolean getDeduplicate()
   {
      return mReportable;
   }

   // Externalizable implementation

   @SuppressWarnings("unchecked")
   public final void readExternal(ObjectInput input)
   throws IOException, ClassNotFoundException
   {
      // Reads fields in the order writeExternal writes them: int type, cause, metadata map, then
      // the boolean flag. Changing one side without the other breaks reading of streams written
      // earlier.
      Throwable cause;

      mType = input.readInt();
      try
      {
         cause = (Throwable)input.readObject();
         mExtras = (HashMap)input.readObject();

         // initCause may be called only once, and only when no cause was given to a constructor;
         // that holds for the no-arg instance that deserialization creates. A null cause is
         // skipped.
         if (cause != null) {
            initCause(cause);
         }
         mReportable = input.readBoolean();
      }
      catch (IOException exception)
      {
         // An IOException here is printed and rethrown to the caller.
         exception.printStackTrace();
         throw exception;
      }
   }

   public final void writeExternal(ObjectOutput output)
   throws IOException
   {
      Throwable cause;

      // The type is written before the try, so only failures while writing the remaining fields
      // are printed before being rethrown.
      output.writeInt(mType);
      try
      {
         cause = getCause();
         output.writeObject(cause);
         // Every value in the metadata map must itself be serializable; otherwise writeObject
         // throws a NotSerializableException, which is printed and rethrown here.
         output.writeObject(mExtras);
         output.writeBoolean(mReportable);
      }
      catch (IOException exception)
      {
         exception.printStackTrace();
         throw exception;
      }
   }
}
