package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for Play Games Services v2's SnapshotContents (not served here): the bytes of an open
 * saved game.
 */
public class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }
}
