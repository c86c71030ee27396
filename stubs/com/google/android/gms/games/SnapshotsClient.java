package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games Services v2's SnapshotsClient (not served here). The saved games are kept
 * in memory per player and unique name. open answers a copy of the kept one (creating an empty one
 * when asked, else failing with status 26570, not found); commitAndClose keeps the contents and the
 * description; resolveConflict keeps the snapshot it is given under its name. It answers no
 * conflict of its own: conflicts come from other devices, which this stand-in has not. The saved
 * games screen is an Intent (action {@link #SELECT_SNAPSHOT_SCREEN}) whose "snapshots" extra lists
 * the player's saves, newest first; its result is the user's part: {@link #EXTRA_SNAPSHOT_METADATA}
 * for a chosen save, {@link #EXTRA_SNAPSHOT_NEW} for a new one.
 */
public class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
    public static final String SELECT_SNAPSHOT_SCREEN = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";
    private static final int SNAPSHOT_NOT_FOUND = 26570;
    /** Player id to unique name to the kept snapshot. */
    private static final Map<String, Map<String, Snapshot>> saved = new HashMap<>();
    private final Context context;

    SnapshotsClient(Context context) {
        this.context = context;
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        public DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        public SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        return PlayGames.answer(() -> {
            Map<String, Snapshot> saves = saves();
            Snapshot kept = saves.get(fileName);
            if (kept == null && !createIfNotFound) {
                throw new ApiException(new Status(SNAPSHOT_NOT_FOUND, "Snapshot not found: " + fileName));
            } else if (kept == null) {
                saves.put(fileName, kept = new Snapshot(new SnapshotMetadata(fileName, "", System.currentTimeMillis()), new byte[0]));
            }
            return new DataOrConflict<>(copy(kept), null);
        });
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), false);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        return PlayGames.answer(() -> {
            SnapshotMetadata old = snapshot.getMetadata();
            SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(),
                    change.getDescription() == null ? old.getDescription() : change.getDescription(), System.currentTimeMillis());
            saves().put(old.getUniqueName(), new Snapshot(metadata, snapshot.getSnapshotContents().readFully()));
            return metadata;
        });
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return PlayGames.answer(() -> null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        return PlayGames.answer(() -> {
            Snapshot kept = copy(snapshot);
            saves().put(kept.getMetadata().getUniqueName(), kept);
            return new DataOrConflict<>(copy(kept), null);
        });
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return PlayGames.answer(() -> {
            ArrayList<SnapshotMetadata> list = new ArrayList<>();
            for (Snapshot snapshot : saves().values()) {
                list.add(snapshot.getMetadata().freeze());
            }
            list.sort((a, b) -> Long.compare(b.getLastModifiedTimestamp(), a.getLastModifiedTimestamp()));
            return new Intent(SELECT_SNAPSHOT_SCREEN).putExtra("title", title).putExtra("allowAddButton", allowAddButton)
                    .putExtra("allowDelete", allowDelete)
                    .putParcelableArrayListExtra("snapshots", new ArrayList<>(list.subList(0, Math.min(maxSnapshots, list.size()))));
        });
    }

    /** The signed-in player's saves. */
    private Map<String, Snapshot> saves() throws ApiException {
        String player = PlayGames.player(context).getId();
        if (!saved.containsKey(player)) {
            saved.put(player, new HashMap<>());
        }
        return saved.get(player);
    }

    private static Snapshot copy(Snapshot snapshot) throws IOException {
        return new Snapshot(snapshot.getMetadata().freeze(), snapshot.getSnapshotContents().readFully());
    }
}
