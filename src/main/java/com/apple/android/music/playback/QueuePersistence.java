/*
 * Saves the playback queue to two files in the player's storage directory, queue_items and
 * queue_properties, and restores it from them. Each file is written through AtomicFile as a Java
 * object stream: a format version of 1 followed by data written by the queue manager. Each load
 * reads that version first, restores on 1 and resets the queue on any other value. Each save and
 * its matching load use paired queue methods (stateToBundle with restoreFromBundle,
 * writeStateToBundle with restoreStateFromBundle), so the stream contents line up.
 */
package com.apple.android.music.playback;

import android.util.AtomicFile;

import com.apple.android.music.playback.player.MediaPlayerContext;
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class QueuePersistence {

  public final MediaPlayerContext context;
  public final PlaybackQueueManagerImpl queue;

  public QueuePersistence(MediaPlayerContext context, PlaybackQueueManagerImpl queue) {
    this.context = context;
    this.queue = queue;
  }

  /**
   * Restores queue items from queue_items under dataDir, leaving the queue unchanged when the file
   * is missing. Read and class-lookup failures reach the caller after the streams are closed.
   */
  public final void loadItems(File dataDir) throws IOException, ClassNotFoundException {
    File file = new File(dataDir, "queue_items");
    if (file.exists()) {
      PlaybackQueueManagerImpl queue = this.queue;
      if (file.exists()) {
        AtomicFile atomicFile = new AtomicFile(file);
        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;
        Exception e;
        try {
          fileInputStream = atomicFile.openRead();
          objectInputStream = new ObjectInputStream(fileInputStream);
          // The leading int is the format version written by saveItems: 1 restores, and any other
          // value, such as 2, resets the queue.
          switch (objectInputStream.readInt()) {
            case 1:
              queue.restoreFromBundle(objectInputStream);
              break;
            default:
              // unknown format version: discard the saved queue
              e = new IllegalStateException();
              queue.resetState();
              break;
          }
        } finally {
          // Closing the object stream also closes the file stream under it, so only one close is
          // needed. The file stream is closed directly when the object stream was never created,
          // for example when its header could not be read.
          if (objectInputStream != null) {
            try {
              objectInputStream.close();
            } catch (IOException ignored) {
            }
          } else if (fileInputStream != null) {
            try {
              fileInputStream.close();
            } catch (IOException ignored) {
            }
          }
        }
      }
    }
  }

  /**
   * Unlike loadItems, this does not check that the file exists. AtomicFile.openRead throws
   * FileNotFoundException when the file is absent, and that exception reaches the caller.
   */
  public final void loadProperties(File dataDir) throws IOException {
    AtomicFile atomicFile = new AtomicFile(new File(dataDir, "queue_properties"));
    ObjectInputStream objectInputStream = null;
    FileInputStream fileInputStream = null;
    Exception e;
    try {
      fileInputStream = atomicFile.openRead();
      objectInputStream = new ObjectInputStream(fileInputStream);
      switch (objectInputStream.readInt()) {
        case 1:
          this.queue.restoreStateFromBundle(objectInputStream);
          break;
        default:
          // unknown format version: discard the saved queue
          e = new IllegalStateException();
          this.queue.resetState();
          break;
      }
    } finally {
      if (objectInputStream != null) {
        try {
          objectInputStream.close();
        } catch (IOException ignored) {
        }
      } else if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * Writes queue items to queue_items, and skips the write when there is no writable storage
   * directory. finishWrite commits the new contents, while failWrite on an IOException leaves the
   * previously saved file in place.
   */
  public final void saveItems() {

    File dataDir = this.context.getStorageDirectory();
    if (dataDir != null && dataDir.canWrite()) {
      AtomicFile atomicFile = new AtomicFile(new File(dataDir, "queue_items"));
      FileOutputStream fileOutputStream = null;
      try {
        fileOutputStream = atomicFile.startWrite();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
        objectOutputStream.writeInt(1);
        this.queue.stateToBundle(objectOutputStream);
        // Flushing first makes sure the object stream's buffered bytes reach the file before
        // finishWrite syncs and commits it.
        objectOutputStream.flush();
        atomicFile.finishWrite(fileOutputStream);
      } catch (IOException e) {
        atomicFile.failWrite(fileOutputStream);
      }
    }
  }

  /**
   * Follows the same sequence as saveItems, but for the queue's properties; an IOException rolls
   * back to the earlier file.
   */
  public final void saveProperties() {
    File dataDir = this.context.getStorageDirectory();
    if (dataDir == null || !dataDir.canWrite()) {
      return;
    }

    AtomicFile atomicFile = new AtomicFile(new File(dataDir, "queue_properties"));
    FileOutputStream fileOutputStream = null;
    try {
      fileOutputStream = atomicFile.startWrite();
      ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
      objectOutputStream.writeInt(1);
      this.queue.writeStateToBundle(objectOutputStream);
      objectOutputStream.flush();
      atomicFile.finishWrite(fileOutputStream);
    } catch (IOException e) {
      atomicFile.failWrite(fileOutputStream);
    }
  }
}
