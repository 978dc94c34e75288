package com.apple.android.music.playback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the key data of a downloaded file from the .nfo file beside it, named as the asset cache names them (the
 * file name cut at the first dot): the key server protocol, key server and certificate URLs.
 */
public final class LocalFileLoader {
    private final File file;

    public LocalFileLoader(File file) {
        this.file = file;
    }

    /** A missing or unreadable .nfo file throws. */
    public void load(AssetInfo info) throws IOException {
        String name = file.getName();
        int dot = name.indexOf('.');
        AssetInfo stored = new AssetInfo();
        stored.readFrom(new FileInputStream(new File(file.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + ".nfo")));
        info.keyServerProtocolType = stored.keyServerProtocolType;
        info.keyServerUrl = stored.keyServerUrl;
        info.keyCertUrl = stored.keyCertUrl;
    }
}
