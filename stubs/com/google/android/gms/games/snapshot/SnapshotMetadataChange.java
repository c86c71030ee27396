package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games Services v2's SnapshotMetadataChange (not served here): the metadata a
 * commit sets (here the description).
 */
public class SnapshotMetadataChange {
    private final String description;

    private SnapshotMetadataChange(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static final class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
