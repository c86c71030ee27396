package com.solnevik.google;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands each snapshot call on to the SnapshotsClient and keeps the unique names of the snapshots
 * opened through it until they are closed (committed, discarded, or handed to a conflict
 * resolution), so that an open waits for the close of the same name.
 */
public class SnapshotCoordinator {

    private static SnapshotCoordinator instance;
    private final Set<String> opened = new HashSet<>();
    private final Map<String, List<TaskCompletionSource<Result>>> waiting = new HashMap<>();

    public static synchronized SnapshotCoordinator getInstance() {
        if (instance == null) {
            instance = new SnapshotCoordinator();
        }
        return instance;
    }

    /**
     * Completes with Status.RESULT_SUCCESS once no snapshot of that name is open.
     */
    public synchronized Task<Result> waitForClosed(String filename) {
        if (!opened.contains(filename)) {
            return Tasks.forResult(Status.RESULT_SUCCESS);
        }
        List<TaskCompletionSource<Result>> waiters = waiting.get(filename);
        if (waiters == null) {
            waiting.put(filename, waiters = new ArrayList<>());
        }
        TaskCompletionSource<Result> source = new TaskCompletionSource<>();
        waiters.add(source);
        return source.getTask();
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String filename, boolean createIfMissing) {
        return open(client, filename, createIfMissing, null);
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        return open(client, metadata.getUniqueName(), false, metadata);
    }

    /**
     * Waits for the name to close, marks it open and opens it; a failed open closes it again. An
     * open that answers a conflict stays open until the resolved snapshot is closed.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> open(final SnapshotsClient client, final String filename,
                                                              final boolean createIfMissing, final SnapshotMetadata metadata) {
        return waitForClosed(filename).continueWithTask(task -> {
            synchronized (this) {
                if (opened.contains(filename)) {
                    // Another open of the name came first
                    return open(client, filename, createIfMissing, metadata);
                }
                opened.add(filename);
            }
            Task<SnapshotsClient.DataOrConflict<Snapshot>> open =
                    metadata != null ? client.open(metadata) : client.open(filename, createIfMissing);
            return open.continueWithTask(done -> {
                if (!done.isSuccessful()) {
                    setClosed(filename);
                }
                return done;
            });
        });
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        return closing(snapshot, client.commitAndClose(snapshot, change));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        return closing(snapshot, client.discardAndClose(snapshot));
    }

    /**
     * The resolution uses up the open snapshot it is given; the snapshot it answers is not kept
     * open here.
     */
    public Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client, String conflictId, Snapshot snapshot) {
        return closing(snapshot, client.resolveConflict(conflictId, snapshot));
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title, boolean allowAddButton,
                                                boolean allowDelete, int maxSnapshots) {
        return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots);
    }

    /**
     * The returned task ends after the snapshot's name is closed.
     */
    private <T> Task<T> closing(Snapshot snapshot, Task<T> call) {
        final String filename = snapshot.getMetadata().getUniqueName();
        return call.continueWithTask(done -> {
            setClosed(filename);
            return done;
        });
    }

    private void setClosed(String filename) {
        List<TaskCompletionSource<Result>> waiters;
        synchronized (this) {
            opened.remove(filename);
            waiters = waiting.remove(filename);
        }
        if (waiters != null) {
            for (TaskCompletionSource<Result> waiter : waiters) {
                waiter.setResult(Status.RESULT_SUCCESS);
            }
        }
    }
}
