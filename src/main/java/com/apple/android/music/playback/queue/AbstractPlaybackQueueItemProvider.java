/*
 * Base class for playback queue item providers: it holds the state shared by every queue source
 * (position, start index, shuffle mode, item total, titles, source and store ids, content
 * restriction, play count) and writes it in one fixed field order to both Java externalization and
 * an Android Parcel. start() stores the queue manager, player context, executor and listener, then
 * runs the subclass's loadItems() on the executor through LoadTask. Background work reports back
 * by posting messages to a handler bound to the caller's looper, and handleMessage forwards each
 * one to the listener, which must be a PlaybackQueueManagerImpl. fillPlayerItem turns one loaded
 * item into MediaItemMetadata for the player.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;

import com.apple.android.music.playback.ErrorType;
import com.apple.android.music.playback.MediaItemMetadata;
import com.apple.android.music.playback.BaseMediaApiError;
import com.apple.android.music.playback.FlavorModes;
import com.apple.android.music.playback.RepeatPlayModeMap;
import com.apple.android.music.playback.ShufflePlayModeMap;
import com.apple.android.music.playback.model.ErrorConditionException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.player.MediaPlayerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public abstract class AbstractPlaybackQueueItemProvider implements PlaybackQueueItemProvider, Handler.Callback {

    /**
     * Set to 0 in the static block below and read by LoadTask when loading fails.
     */
    public static final int DEFAULT_TYPE;
    /**
     * Also used by Java serialization for Externalizable classes, so streams written with a
     * different value will not load.
     */
    private static final long serialVersionUID = 4;
    public String subtitle;
    public PlaybackQueueState queueState;
    @Override
    public boolean isContentRestricted() {
        return contentRestricted;
    }

    /**
     * Starts at -1 from the int constructor and changes only through setPosition or
     * deserialization.
     */
    public int position;
    public boolean contentRestricted =false;
    public int startIndex;
    public int shuffleMode;
    public String title;
    public String sourceId;
    /**
     * Starts at -1 from the int constructor; getTotalItems returns it unchanged.
     */
    public int totalItems;
    public String playbackStoreId;
    public int playCount;

    /**
     * Null until start(), which wraps the caller's looper with this object as the callback;
     * LoadTask posts to it.
     */
    public Handler handler;
    /**
     * Each handleMessage branch casts this to PlaybackQueueManagerImpl, so any other listener type
     * throws ClassCastException once a message arrives.
     */
    public PlaybackQueueListener listener;
    public PlaybackQueueManager queueManager;
    public ExecutorService executor;
    public MediaPlayerContext playerContext;

    static {
        DEFAULT_TYPE = 0;
    }

    /**
     * Delegates to getQueueState, so this also creates the state object on first use.
     */
    public QueueState getCurrentQueueState() {
        return getQueueState();
    }

    @Override
    public int getTotalItems() {
        return totalItems;
    }

    @Override
    public int getCurrentIndex() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int getShuffleMode() {
        return shuffleMode;
    }

    // Delivers events posted by the loading task to the listener on the handler's thread.
    @Override
    public final boolean handleMessage(final Message message) {
        // Message codes: 1 setup finished, 2 error in obj, 3 items changed with the load state
        // index in arg1, 4 refresh the item at index arg1; any code is ignored when no listener is
        // set.
        switch (message.what) {
            case 1:
                if (listener != null) {
                    ((PlaybackQueueManagerImpl) listener).setupProviderFinish(this);
                }
                return true;
            case 2:
                if (listener != null) {
                    ((PlaybackQueueManagerImpl) listener).providerError(this, message.obj instanceof IOException ? (IOException) message.obj : new IOException((Exception) message.obj));
                }
                return true;
            case 3:
                if (listener != null) {
                    // arg1 indexes the array from FlavorModes.valuesOf(4); a value outside that
                    // array throws ArrayIndexOutOfBoundsException.
                    int loadState = FlavorModes.valuesOf(4)[message.arg1];
                    ((PlaybackQueueManagerImpl) listener).onProviderItemsChanged(this, loadState);
                }
                return true;
            case 4:
                if (listener != null) {
                    ((PlaybackQueueManagerImpl) listener).refreshItem(this, message.arg1);
                }
                return true;
        }
        // Returning false for an unknown code lets the Handler run its own handleMessage.
        return false;
    }

    @Override
    public final QueueState getQueueState()
    {
        // The first call creates a PlaybackQueueState, so the result is never null and later calls
        // return the same object.
        if(queueState == null)
        {
            queueState = new PlaybackQueueState();
        }
        return queueState;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        position = objectInput.readInt();
        startIndex = objectInput.readInt();
        shuffleMode = objectInput.readInt();
        totalItems = objectInput.readInt();
        title = (String) objectInput.readObject();
        subtitle = (String) objectInput.readObject();
        sourceId = (String) objectInput.readObject();
        contentRestricted = objectInput.readBoolean();
        playbackStoreId = (String) objectInput.readObject();
        playCount = objectInput.readInt();
    }

    @Override
    public final void setShuffleMode(int mode) {
        shuffleMode = mode;
    }

    @Override
    public final int getStartIndex() {
        return startIndex;
    }


    @Override
    public void incrementPlayCount() {
        playCount++;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(position);
        objectOutput.writeInt(startIndex);
        objectOutput.writeInt(shuffleMode);
        objectOutput.writeInt(totalItems);
        objectOutput.writeObject(title);
        objectOutput.writeObject(subtitle);
        objectOutput.writeObject(sourceId);
        objectOutput.writeBoolean(contentRestricted);
        objectOutput.writeObject(playbackStoreId);
        objectOutput.writeInt(playCount);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(position);
        parcel.writeInt(startIndex);
        parcel.writeInt(shuffleMode);
        parcel.writeInt(totalItems);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeString(sourceId);
        parcel.writeInt(contentRestricted?1:0);
        parcel.writeString(playbackStoreId);
        parcel.writeInt(playCount);
    }

    @Override
    public final String getPlaybackStoreId() {
        return playbackStoreId;
    }

    public AbstractPlaybackQueueItemProvider() {
        // A start index of -1 means none was given.
        this(-1);
    }

    /**
     * Shuffle mode starts at 0; total items and position start at -1 until they are set.
     */
    public AbstractPlaybackQueueItemProvider(int startIndex) {
        this.startIndex = startIndex;
        this.shuffleMode = 0;
        this.totalItems = -1;
        this.position = -1;
    }

    /**
     * Maps an API error to a numeric condition: null gives a generic message with code 0,
     * INVALID_MUT gives 2034, INVALID_SUBSCRIPTION gives 3063, and any other type keeps its
     * message with code 0.
     */
    public static ErrorConditionException toErrorCondition(BaseMediaApiError errorCallback) {
        if (errorCallback == null) {
            return new ErrorConditionException("Unknown musicKit Error", 0);
        }
        Objects.toString(errorCallback.getErrorType());
        if (errorCallback.getErrorType() == ErrorType.INVALID_MUT) {
            return new ErrorConditionException(errorCallback.getMessage(), 2034);
        }
        if (errorCallback.getErrorType() == ErrorType.INVALID_SUBSCRIPTION) {
            return new ErrorConditionException(errorCallback.getMessage(), 3063);
        }
        return new ErrorConditionException(errorCallback.getMessage(), 0);
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }



    /**
     * Reads in writeToParcel order; any stored int other than 1 becomes contentRestricted false.
     */
    public AbstractPlaybackQueueItemProvider(final Parcel parcel) {
        position = parcel.readInt();
        startIndex = parcel.readInt();
        shuffleMode = parcel.readInt();
        totalItems = parcel.readInt();
        title = parcel.readString();
        subtitle =parcel.readString();
        sourceId = parcel.readString();
        contentRestricted = parcel.readInt()==1;
        playbackStoreId = parcel.readString();
        playCount = parcel.readInt();
    }
    @Override
    public void fillPlayerItem(MediaItemMetadata playerItem, int idx) {
        PlayerMediaItem item = getItemAtIndex(idx);
        if(item != null)
        {
            playerItem.title = title;
            playerItem.duration = item.getDuration();
            playerItem.subtitle = this.subtitle;
            int playbackType = getPlaybackType();
            playerItem.sourceId = sourceId;
            if(item.getPlaybackSource() == 1)
                playerItem.storeId = Long.parseLong(item.getPlaybackStoreId());
            // Playback type to container type: 1 gives 3, 2 gives 2, 3 and 6 give 1, 4 gives 4, 5
            // gives 5, and anything else gives 0; for example, type 6 gives containerType 1.
            switch (playbackType) {
                case 1:
                    playerItem.containerType = 3;
                    break;
                case 2:
                    playerItem.containerType = 2;
                    break;
                case 3:
                case 6:
                    playerItem.containerType = 1;
                    break;
                case 4:
                    playerItem.containerType = 4;
                    break;
                case 5:
                    playerItem.containerType = 5;
                    break;
                default:
                    playerItem.containerType = 0;
            }
            int itemType = item.getType();
            // Example: an item of type 1 from source 2 with a null or empty subscription store id
            // gets mediaType 0, whatever the switch below would give.
            if (itemType == 1 && item.getPlaybackSource() == 2 && (item.getSubscriptionStoreId() == null || item.getSubscriptionStoreId().isEmpty())) {
                playerItem.mediaType = 0;
            } else {
                switch (itemType) {
                    case 3:
                        playerItem.mediaType = 10;
                        break;
                    case 4:
                        playerItem.mediaType = 11;
                        break;
                    case 5:
                    case 6:
                        playerItem.mediaType = 8;
                        break;
                    default:
                        playerItem.mediaType = 1;
                }
            }
            // Type 0 counts as video only when the item has video; types 2, 3, 4, 6 and 7 always
            // do.
            if((itemType == 0 && item.hasVideo()) || itemType == 2 || itemType == 3
                    || itemType == 4 || itemType == 6 || itemType == 7) {
                playerItem.videoFlag = 1;
            }
            else {
                playerItem.videoFlag = 0;
            }

            int playMode = queueManager.getShuffleMode();
            HashMap map = new ShufflePlayModeMap();

            // The shuffle and repeat entries are added only when the mode has a mapping, so an
            // unmapped mode leaves the key absent.
            if(map.containsKey(playMode))
                playerItem.playModes.put("shuffle-play-mode", (Integer) map.get(playMode));

            playMode = queueManager.getRepeatMode();
            map = new RepeatPlayModeMap();
            if(map.containsKey(playMode))
                playerItem.playModes.put("repeat-play-mode", (Integer) map.get(playMode));

            playMode = queueManager.getContinuousPlaybackMode();
            // The continuous playback mode is stored as is, with no mapping.
            playerItem.playModes.put("auto-play-mode", playMode);

            playerItem.playbackInfo = playerContext.createPlaybackInfo(false);
        }
    }

    @Override
    public final int getPosition() {
        return position;
    }

    @Override
    public final void start(PlaybackQueueManager queueManager, MediaPlayerContext playerContext,
                            ExecutorService executor, Handler handler, PlaybackQueueListener listener) {
        this.queueManager = queueManager;
        this.playerContext = playerContext;
        // A new Handler on the same looper, with this as its callback, delivers posted messages to
        // handleMessage on that looper's thread.
        this.handler = new Handler(handler.getLooper(), this);
        this.listener=listener;
        this.executor = executor;
        // Submitted last, so the handler and the other fields are already set when LoadTask runs
        // or reports an error.
        executor.submit(new LoadTask(this));
    }

    @Override
    public void setCurrentIndex(int idx) {
    }

    @Override
    public final void setStartIndex(int idx) {
        startIndex = idx;
    }

    @Override
    public void stop(boolean discard) {

    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean acceptsMode(int mode) {
        return true;
    }

    @Override
    public int getPreferredShuffleMode() {
        return -1;
    }

    @Override
    public String getQueueTitle() {
        return title;
    }

    @Override
    public int getUpdateProtocol() {
        return 2;
    }

    @Override
    public void onItemRemoved() {
    }

    @Override
    public void onItemMoved() {
    }

    @Override
    public void setItems(List items) {
    }

    @Override
    public boolean isIndexValid(int idx) {
        return true;
    }

    @Override
    public boolean isLoading() {return false;}

    public void prepare() {}

    /**
     * Runs on the executor thread through LoadTask; any Exception thrown here is posted to the
     * handler as message 2.
     */
    public abstract void loadItems() throws IOException;

    @Override
    public int getPlaybackMode() {return 2;}
}
