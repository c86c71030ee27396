/*
 * Holds a saved game's name, description and timestamp, parcelled and restored in that order.
 */
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Play Games Services v2's SnapshotMetadata (not served here): a saved game's unique
 * name, description and last-modified time, parcelable into Intents.
 */
public class SnapshotMetadata implements Parcelable {
    private final String uniqueName;
    private final String description;
    private final long lastModifiedTimestamp;

    /**
     * Play Games offers SnapshotMetadata as an interface; this stub is a plain class built
     * directly.
     */
    public SnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /** A copy detached from any open snapshot. */
    public SnapshotMetadata freeze() {
        return new SnapshotMetadata(uniqueName, description, lastModifiedTimestamp);
    }

    @Override
    public String toString() {
        return "SnapshotMetadata{" + uniqueName + ", " + description + ", " + lastModifiedTimestamp + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueName);
        out.writeString(description);
        out.writeLong(lastModifiedTimestamp);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readLong());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}
