// Stand-in ExoPlayer-shaped type for the playback library: reads a file or an http(s) URL from the spec's position.
package com.apple.android.music.playback;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * ExoPlayer's BaseDataSource is abstract and only passes transfer events to its listeners. This
 * stub also opens local files and http(s) URLs itself, and it sends a Range header when only part
 * of the resource is requested.
 */
public class BaseDataSource implements DataSource {
    private final ArrayList<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;
    private InputStream stream;
    private HttpURLConnection connection;
    private long bytesRemaining;
    private boolean endOfInput;

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        endOfInput = false;
        boolean network = isNetwork();
        for (TransferListener listener : listeners) listener.onTransferInitialized(this, dataSpec);
        long length;
        if (network) {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            if (dataSpec.position != 0 || dataSpec.length != -1) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length == -1 ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + dataSpec.uri);
            }
            stream = connection.getInputStream();
            long contentLength = connection.getContentLengthLong();
            if (code == 200 && dataSpec.position > 0) {
                stream.skip(dataSpec.position);
                contentLength = contentLength == -1 ? -1 : contentLength - dataSpec.position;
            }
            length = dataSpec.length != -1 ? dataSpec.length : contentLength;
        } else {
            String path = dataSpec.uri.getPath();
            FileInputStream in = new FileInputStream(path);
            in.getChannel().position(dataSpec.position);
            stream = in;
            long available = in.getChannel().size() - dataSpec.position;
            length = dataSpec.length != -1 ? Math.min(dataSpec.length, available) : available;
        }
        bytesRemaining = length;
        for (TransferListener listener : listeners) listener.onTransferStart(this, dataSpec, network);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesRemaining == 0) {
            endOfInput = true;
            return -1;
        }
        int toRead = bytesRemaining == -1 ? length : (int) Math.min(length, bytesRemaining);
        int read = stream.read(buffer, offset, toRead);
        if (read == -1) {
            endOfInput = true;
            return -1;
        }
        if (bytesRemaining != -1) bytesRemaining -= read;
        for (TransferListener listener : listeners) listener.onBytesTransferred(this, dataSpec, isNetwork(), read);
        return read;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) stream.close();
        } finally {
            stream = null;
            if (connection != null) connection.disconnect();
            connection = null;
            if (dataSpec != null) {
                for (TransferListener listener : listeners) listener.onTransferEnd(this, dataSpec, isNetwork());
            }
        }
    }

    @Override
    public Uri getUri() {
        return dataSpec == null ? null : dataSpec.uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
    }

    @Override
    public boolean isEndOfInput() {
        return endOfInput;
    }

    private boolean isNetwork() {
        String scheme = dataSpec.uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }
}
