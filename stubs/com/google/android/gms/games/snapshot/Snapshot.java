package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games Services v2's Snapshot (not served here): an open saved game, its
 * metadata and contents.
 */
public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] bytes) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(bytes);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
