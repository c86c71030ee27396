/*
 * Shows a picker over snapshot metadata passed in by the starter and returns the chosen entry. The
 * conflict id and retry count are echoed back so the starter can carry on the work it began.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.solnevik.statistics.R;

import java.util.ArrayList;

/**
 * Lists the SnapshotMetadata of the "snapshotmetaList" extra (name and description). Choosing one
 * finishes with RESULT_OK and "snapshotmeta", plus the "conflictId" and "retrycount" the activity
 * was started with.
 */
public class SelectSnapshotActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solnevik_select_snapshot);
        // The extra must be present; the loop below reads it without a null check.
        final ArrayList<SnapshotMetadata> snapshots = getIntent().getParcelableArrayListExtra("snapshotmetaList");
        ArrayList<String> rows = new ArrayList<>();
        for (SnapshotMetadata metadata : snapshots) {
            // Each row shows the unique name and the description on two lines, and a row's
            // position indexes straight back into snapshots.
            rows.add(metadata.getUniqueName() + "\n" + metadata.getDescription());
        }
        ListView list = findViewById(R.id.snapshot_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent reply = new Intent();
            reply.putExtra("snapshotmeta", snapshots.get(position));
            reply.putExtra("conflictId", getIntent().getStringExtra("conflictId"));
            // The retry count falls back to 0 when the starter passed none.
            reply.putExtra("retrycount", getIntent().getIntExtra("retrycount", 0));
            setResult(RESULT_OK, reply);
            finish();
        });
    }
}
