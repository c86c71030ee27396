/*
 * Signs a player in to Google Play Games, reads and shows leaderboards, and loads and saves game
 * data as Play Games snapshots for a Unity game. Results go to Unity through
 * UnityPlayerBridge.sendMsg on the PottingMobile object, as JSON strings with a Code field, and to
 * the optional NetCallBack listeners. Both saveSnapshot and loadFromSnapshot open through
 * waitForClosedAndOpen, which waits on SnapshotCoordinator for the file to close before opening
 * it. Conflicts are resolved by keeping the newest snapshot, and the flow then re-enters
 * onActivityResult with a built Intent. Calls share the last Activity passed in, the current save
 * name, the last saved bytes and a static SnapshotsClient, so loginGame, saveGame or loadGame must
 * run before the leaderboard methods do anything.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameManager {

    /**
     * Method names on the Unity object: snapshot load replies from loadFromSnapshot go to
     * loadGame, and save replies from saveSnapshot go to saveGame.
     */
    private static final String LOAD_GAME = "loadGame";
    private static final String SAVE_GAME = "saveGame";
    private static final String TAG = "GoogleGameManager";
    public static final int TIME_OUT = 9999;
    /**
     * This is the last Activity given to loginGame, saveGame or loadGame. The other methods use it
     * for clients, string resources and starting UIs, and the leaderboard methods return early
     * while it is null.
     */
    private Activity activity;

    /**
     * These listeners are optional, and when null, results reach only Unity. A load success
     * receives the raw saved string rather than the JSON sent to Unity.
     */
    private NetCallBack mLoadCallBack;
    private NetCallBack mSaveCallBack;
    private CountDownTimer mcd;

    public void setLoadCallBack(NetCallBack callBack) {
        mLoadCallBack = callBack;
    }

    public void setSaveCallBack(NetCallBack callBack) {
        mSaveCallBack = callBack;
    }


    private static GoogleGameManager instance;

    private GoogleGameManager() {
    }

    /**
     * The instance is created lazily inside a lock on the class, so two first callers do not each
     * build their own instance.
     */
    public static GoogleGameManager getInstance() {
        synchronized (GoogleGameManager.class) {
            if (instance == null) {
                instance = new GoogleGameManager();
            }
        }
        return instance;
    }

    /**
     * Signs in, then fetches the current player and reports id, name and icon URI as JSON through
     * LoginUtils.getLoginSuccess. A failed or unauthenticated sign-in, or a failed player fetch,
     * goes to getLoginError; both calls pass the value 2.
     */
    public void loginGame(final Activity activity) {
        // The Activity is stored here so that later leaderboard calls have one to work with after
        // a login.
        this.activity = activity;
        final GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        gamesSignInClient.signIn().addOnCompleteListener(task -> {
            // Both checks are needed, because a sign-in task can finish successfully and still
            // report that the player is not authenticated.
            if (task.isSuccessful() && task.getResult().isAuthenticated()) {

                PlayGames.getPlayersClient(GoogleGameManager.this.activity).getCurrentPlayer().addOnCompleteListener(task1 -> {
                    if (!task1.isSuccessful()) {
                        LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录" + task1.getException(), 2);
                        return;
                    }
                    LogUtils.e("" + task1.getResult().getCurrentPlayerInfo());
                    JSONObject object = new JSONObject();
                    // If a put throws, the exception is only printed, and the object reported
                    // keeps just the fields put before it.
                    try {
                        object.put("id", task1.getResult().getPlayerId());
                        object.put("name", task1.getResult().getDisplayName());
                        object.put("picture", task1.getResult().getIconImageUri());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    LoginUtils.getLoginSuccess(object, 2);
                    LogUtils.e(object.toString());
                });
            } else {
                // A failed task has no result, report its exception instead
                Object reason = task.isSuccessful() ? task.getResult() : task.getException();
                LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录" + reason, 2);
            }
        });
    }

    /**
     * This is the unique snapshot name opened when no usable metadata is given. saveGame and
     * loadGame set it, and onActivityResult replaces it with a picked name or a timestamped one;
     * it defaults to snapshotTemp.
     */
    private String currentSaveName = "snapshotTemp";

    /**
     * The string is encoded with the platform default charset, matching the decoding in
     * loadFromSnapshot. No metadata is passed, so the snapshot is opened by filename.
     */
    public void saveGame(Activity activity, String filename, String gameData) {
        this.activity = activity;
        this.currentSaveName = filename;
        saveSnapshot(null, gameData.getBytes());
    }

    /**
     * The client is set here because loadFromSnapshot does not fetch one itself and treats a null
     * client as not signed in.
     */
    public void loadGame(Activity activity, String filename) {
        this.activity = activity;
        this.currentSaveName = filename;
        mSnapshotsClient = PlayGames.getSnapshotsClient(this.activity);
        loadFromSnapshot(null);
    }

    /**
     * This overload has no callback, so the score or the failure reaches only Unity.
     */
    public void loadLeaderBoard(String leaderboardID, int collectionLevel) {
        loadLeaderBoard(leaderboardID, collectionLevel, null);
    }

    /**
     * Loads the signed-in player's score on one leaderboard for the given time span and collection
     * 0. A found score is sent as JSON to Unity's PlayerLeaderboardScore and to callBack, and the
     * other outcomes send Unity an empty string.
     */
    public void loadLeaderBoard(String leaderboardID, int collectionLevel, final NetCallBack callBack) {
        // With no Activity yet, the callback gets the text "null" and Unity gets no message.
        if (null == activity) {
            if (callBack != null) {
                callBack.failed("null");
            }
            return;
        }
        // Unknown time spans fall back to all-time
        if (collectionLevel != 0 &&
                collectionLevel != 1 &&
                collectionLevel != 2) {
            // For example, a level of 5 becomes 2, while 0 and 1 pass through unchanged.
            collectionLevel = 2;
        }
        PlayGames.getLeaderboardsClient(activity).loadCurrentPlayerLeaderboardScore(leaderboardID, collectionLevel, 0)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onComplete(Task<AnnotatedData<LeaderboardScore>> task) {
                        // This object is also sent as the failure text, so a missing score gives
                        // callBack.failed the string "{}".
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // On a failed task getResult throws. The outer catch only prints that,
                            // and the failure listener below does the reporting.
                            if (task.getResult() != null) {
                                // The AnnotatedData wrapper can hold a null score when the player
                                // has none on this board.
                                LeaderboardScore score = task.getResult().get();
                                if (score != null) {
                                    try {
                                        jsonObject.put("DisplayRank", score.getDisplayRank());
                                        jsonObject.put("DisplayScore", score.getDisplayScore());
                                        jsonObject.put("Rank", score.getRank());
                                        jsonObject.put("RawScore", score.getRawScore());
                                        jsonObject.put("DisplayName", score.getScoreHolderDisplayName());
                                        jsonObject.put("IconImageUrl", score.getScoreHolderIconImageUrl());
                                        LogUtils.d("PlayerLeaderboardScore", jsonObject.toString());

                                        UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", jsonObject.toString());
                                        if (callBack != null) {
                                            callBack.success(jsonObject.toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                                        if (callBack != null) {
                                            callBack.failed(jsonObject.toString());
                                        }
                                    }
                                } else {
                                    UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                                    if (callBack != null) {
                                        callBack.failed(jsonObject.toString());
                                    }
                                }
                            } else {
                                // In this branch only Unity is told; callBack is not called.
                                UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Unity gets an empty string and the callback gets the exception text, and then
                // handleException logs the status.
                UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                if (callBack != null) {
                    callBack.failed(e.toString());
                }
                handleException(e, "");
            }
        });

    }

    /**
     * Opens the Play Games screen listing every leaderboard, using request code 1001, which
     * onActivityResult has no branch for.
     */
    public void showLeaderBoard() {

        if (null == activity) {
            return;
        }

        LeaderboardsClient client = PlayGames.getLeaderboardsClient(activity);
        Task<Intent> intentTask = client.getAllLeaderboardsIntent();
        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                activity.startActivityForResult(intent, 1001);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                handleException(e, activity.getString(R.string.leaderboards_exception));
            }
        });
    }

    /**
     * Opens one leaderboard at the given time span, with the same fallback to 2 as
     * loadLeaderBoard, and collection 0.
     */
    public void showLeaderBoard(String leaderboardID, int collectionLevel) {

        if (null == activity) {
            return;
        }

        // Unknown time spans fall back to all-time
        if (collectionLevel != 0 &&
                collectionLevel != 1 &&
                collectionLevel != 2) {
            collectionLevel = 2;
        }


        LeaderboardsClient client = PlayGames.getLeaderboardsClient(activity);
        Task<Intent> intentTask = client.getLeaderboardIntent(leaderboardID, collectionLevel, 0);
        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                activity.startActivityForResult(intent, 1001);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                handleException(e, activity.getString(R.string.leaderboards_exception));
            }
        });
    }

    /**
     * No task is kept here, so a submitted score is not followed by any success or failure report.
     */
    public void submitLeaderBoardScore(String leaderboardID, long score) {

        if (null == activity) {
            return;
        }

        PlayGames.getLeaderboardsClient(activity).submitScore(leaderboardID, score);
    }

    // Disconnected from PlayGames
    private void onDisconnected() {
        LogUtils.d(TAG, "onDisconnected()");
        mSnapshotsClient = null;
    }

    // Connected to PlayGames
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        LogUtils.d(TAG, "onConnected(): connected to Google APIs");
    }

    /**
     * Fetches a client for the stored Activity, so that Activity must already be set.
     */
    private void onAccountChanged() {
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
    }

    /**
     * Load the snapshot selection UI from the SnapshotsClient
     *
     * @param title                     UI title string
     * @param allowAddButton            allow users to add a new saved game "New Saved Game"
     * @param allowDelete               allow deleting snapshots "Available Saves"
     */
    public void showSnapshots(String title, boolean allowAddButton, boolean allowDelete) {
        // The shared client is refreshed so that loads and saves started from the picker's result
        // use the current Activity. The picker's choice returns through onActivityResult under
        // RC_LIST_SAVED_GAMES.
        int maxNumberOfSavedGamesToShow = 5;
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        SnapshotCoordinator.getInstance().getSelectSnapshotIntent(mSnapshotsClient,
                title,
                allowAddButton,
                allowDelete,
                maxNumberOfSavedGamesToShow).addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    activity.startActivityForResult(task.getResult(), RC_LIST_SAVED_GAMES);
                } else {
                    handleException(task.getException(),
                            activity.getString(R.string.show_snapshots_error));
                }
            }
        });
    }

    /**
     * Results from the UIs started here reach this class only through this method, and the class
     * also calls it itself after conflict resolution with a built Intent. The list code loads a
     * picked save or starts a new one, the select and load codes load the returned metadata, and
     * the save code writes the stored bytes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 选择游戏存档页面
        if (requestCode == RC_LIST_SAVED_GAMES) {
            // The result code is not read in this branch; only the extras decide whether to load
            // or to create a save.
            if (data != null) {
                if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                    // Load a snapshot.
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
                    // Adopting the picked name means later saves opened by name go to the same
                    // snapshot.
                    currentSaveName = snapshotMetadata.getUniqueName();
                    loadFromSnapshot(snapshotMetadata);
                } else if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {

                    // Create a new snapshot named with a unique string
                    currentSaveName = "snapshotTemp-" + System.currentTimeMillis();
                    // This writes the bytes from the last saveSnapshot call, or an empty array if
                    // there has been none, under the new timestamped name.
                    saveSnapshot(null, this.data);
                }
            }
        } else if (requestCode == RC_SELECT_SNAPSHOT) {
            // Get the selected snapshot metadata
            LogUtils.d(TAG, "Selected a snapshot!");
            if (resultCode == Activity.RESULT_OK) {
                // The key snapshotmeta is the same one that processOpenDataOrConflict and
                // resolveSnapshotConflict put into their built Intents.
                if (data != null && data.hasExtra("snapshotmeta")) {
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
                    currentSaveName = snapshotMetadata.getUniqueName();
                    LogUtils.d(TAG, "ok - loading " + currentSaveName);
                    // Load the game data from the Snapshot
                    loadFromSnapshot(snapshotMetadata);
                } else {
                    LogUtils.w(TAG, "Expected snapshot metadata but found none.");
                }
            }
        } else if (requestCode == RC_LOAD_SNAPSHOT) {
            // 读取存档
            LogUtils.d(TAG, "Loading a snapshot resultCode = " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("snapshotmeta")) {
                    String conflictId = data.getStringExtra("conflictId");
                    // Without the extra, the count starts at the maximum of 20.
                    // processOpenDataOrConflict then raises it to 21, which is already past the
                    // limit checked in processSnapshotOpenResult.
                    int retryCount = data.getIntExtra("retrycount", GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES);
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
                    // A missing conflictId means the metadata names a snapshot that can be opened
                    // and read directly.
                    if (conflictId == null) {
                        loadFromSnapshot(snapshotMetadata);
                    } else { // there has been a conflict so resolve it
                        LogUtils.d(TAG, "resolving " + snapshotMetadata);
                        resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                    }
                }
            }
        } else if (requestCode == RC_SAVE_SNAPSHOT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("snapshotmeta")) {
                    String conflictId = data.getStringExtra("conflictId");
                    int retryCount = data.getIntExtra("retrycount", GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES);
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
                    // With no conflict, this opens the snapshot the metadata names and writes
                    // this.data into it.
                    if (conflictId == null) { // no conflict
                        saveSnapshot(snapshotMetadata, this.data);
                    } else { // conflict so resolve it
                        LogUtils.d(TAG, "resolving " + snapshotMetadata);
                        resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                    }
                }
            }
        }
    }


    /**
     * These are request codes for startActivityForResult. onActivityResult branches on 9002 to
     * 9005, while 9001 and 9009 have no branch there.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SELECT_SNAPSHOT = 9003;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;
    private static final int RC_SAVED_GAMES = 9009;

    // Show the saved games UI
    private void showSavedGamesUI() {
        final int MAX_SNAPSHOTS_TO_SHOW = 5;
        PlayGames.getSnapshotsClient(activity)
                .getSelectSnapshotIntent(
                        "See My Saves", /* title */
                        true, /* allow add button */
                        true, /* allow delete button */
                        MAX_SNAPSHOTS_TO_SHOW)
                .addOnSuccessListener(
                        new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                activity.startActivityForResult(intent, RC_SAVED_GAMES);
                            }
                        });
    }


    /**
     * These are the last bytes given to saveSnapshot, empty before the first. They are written again
     * when the selection UI asks for a new save or when a save resumes after a conflict.
     */
    private byte[] data = new byte[0];

    /**
     * Opens the snapshot and performs the write operation for saving the given data.
     */
    void saveSnapshot(SnapshotMetadata snapshotMetadata, byte[] data) {
        // The client is fetched anew here, so a save does not depend on an earlier loadGame or
        // showSnapshots call.
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        // The bytes are stored first so that a retry after a conflict, or a new-save request from
        // the picker, can write them later.
        this.data = data;
        if (mSnapshotsClient == null) {
            // Code -2 is the "not signed in" reply; loadFromSnapshot sends the same code and
            // message to its own Unity method.
            String str = "{\"Code\":-2,\"Msg\":\"google game未登录\"}";
            UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, str);
            if (mSaveCallBack != null) {
                mSaveCallBack.failed("google game未登录");
            }
            // A NullPointerException is not an ApiException, so handleException logs it with
            // status 0.
            handleException(new NullPointerException(), activity.getString(R.string.write_snapshot_error));
            return;
        }
        // Perform the save operation
        waitForClosedAndOpen(snapshotMetadata).addOnCompleteListener(
                new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        SnapshotsClient.DataOrConflict<Snapshot> result = null;
                        try {
                            // getResult() throws when the open task failed; the failure listener
                            // below reports it, so the exception path only returns before any write.
                            result = task.getResult();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return;

                        }

                        // On a conflict this returns null and starts resolution in the background,
                        // which then saves the data again into the resolved snapshot.
                        Snapshot snapshot =
                                processOpenDataOrConflict(RC_SAVE_SNAPSHOT, result, 0);
                        if (snapshot == null) {
                            return;
                        }

                        String saveName = snapshot.getMetadata().getUniqueName();
                        LogUtils.d(TAG, "Writing data to snapshot: " + saveName);

                        // The write is committed and closed through the coordinator. Unity then
                        // gets Code 200 on success or Code -1 on failure, and the listener is told
                        // the same.
                        writeSnapshot(snapshot, data).addOnCompleteListener(
                                new OnCompleteListener<SnapshotMetadata>() {
                                    @Override
                                    public void onComplete(Task<SnapshotMetadata> task) {
                                        if (task.isSuccessful()) {
                                            LogUtils.i(TAG, "Snapshot saved!");
                                            UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, "{\"Code\":200,\"Msg\":\"存档成功\"}");
                                            if (mSaveCallBack != null) {
                                                mSaveCallBack.success("存档成功");
                                            }
                                        } else {
                                            UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                                            if (mSaveCallBack != null) {
                                                mSaveCallBack.failed(task.getException().toString());
                                            }
                                            handleException(task.getException(),
                                                    activity.getString(R.string.write_snapshot_error));
                                        }
                                    }
                                });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            // This runs when the chained open fails, which includes an open that follows a failed
            // wait for the file to close.
            @Override
            public void onFailure(Exception e) {
                UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                if (mSaveCallBack != null) {
                    mSaveCallBack.failed(e.toString());
                }
                handleException(e, activity.getString(R.string.write_snapshot_error));
            }
        });
    }

    /**
     * This is the limit checked in processSnapshotOpenResult. Direct opens start counting at 0,
     * and processOpenDataOrConflict adds one before resolution starts.
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 20;

    /**
     * Conflict resolution for when Snapshots are opened.
     *
     * @param requestCode original request code associated with the Snapshot selection
     * @param result      The opened snapshot
     * @param retryCount
     * @return The opened Snapshot if there is no conflict; null otherwise.
     */
    Snapshot processOpenDataOrConflict(int requestCode, final SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount
    ) {
        // For example, a direct open passing 0 enters resolution with a count of 1.
        retryCount++;

        // Without a conflict the open snapshot is returned, and the caller must close it:
        // loadFromSnapshot discards it and saveSnapshot commits it.
        if (!result.isConflict()) {
            return result.getData();
        }

        LogUtils.i(TAG, "Open resulted in a conflict!");

        // There was a conflict.  Try resolving it.
        processSnapshotOpenResult(result, retryCount).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
            @Override
            public void onComplete(Task<Snapshot> task) {
                try {
                    // getResult throws when resolution failed, such as after the retry limit. The
                    // catch below then prints it and logs that the conflict does not exist.
                    if (null != task && null != task.getResult()) {
                        // The resolved snapshot is closed here. It is not returned to the caller that
                        // started the open; a save is written again into the resolved snapshot.
                        SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, task.getResult()).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                handleException(e, "There was a problem discarding the snapshot!");
                                LogUtils.e(TAG, "There was a problem discarding the snapshot!" + e.getMessage());
                            }
                        });
                        // Only saves are run again. The resolved snapshot's metadata goes to the
                        // save branch of onActivityResult, which reopens it and writes this.data.
                        // A load has already reported failure for the null return.
                        if (requestCode == RC_SAVE_SNAPSHOT) {
                            onActivityResult(requestCode, Activity.RESULT_OK, new Intent("").putExtra("snapshotmeta", task.getResult().getMetadata().freeze()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, "The conflict that was being resolved doesn't exist");
                }
            }
        });


        // Null tells the caller that resolution is under way in the background and no snapshot is
        // available yet.
        return null;
    }

    /**
     * Resolve a snapshot that is in conflict by keeping the most recently modified version,
     * retrying while further conflicts come up.
     *
     * @param result     An unresolved snapshot
     * @param retryCount a counter to avoid hitting a limit of retries
     * @return A task representing the resolution process.
     */
    private Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result, final int retryCount) {
        // A result with no conflict is wrapped in a completed task, which ends the recursion
        // below.
        if (!result.isConflict()) {
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(result.getData());
            return source.getTask();
        }

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Resolve between conflicts by selecting the newest of the conflicting snapshots.
        Snapshot resolvedSnapshot = snapshot;

        // For example, timestamps of 1000 and 2000 pick the conflicting snapshot. On equal
        // timestamps, the one from getSnapshot is kept.
        if (snapshot.getMetadata().getLastModifiedTimestamp() <
                conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            resolvedSnapshot = conflictSnapshot;
        }

        return PlayGames.getSnapshotsClient(activity).resolveConflict(conflict.getConflictId(), resolvedSnapshot).continueWithTask(
                new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                            throws Exception {
                        LogUtils.e(TAG, "存档冲突--resolve snapshot conflicts");
                        // Each further conflict recurses with the count plus one. Starting from 1,
                        // counts below 20 may recurse, and at 20 the continuation throws, which
                        // fails the returned task.
                        if (retryCount < GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            // Recursively attempt again
                            return processSnapshotOpenResult(task.getResult(), retryCount + 1);
                        } else { // Failed, give up
                            throw new Exception("Could not resolve snapshot conflicts");
                        }
                    }
                });
    }

    /**
     * Resolves a snapshot that is in conflict.  Starts another activity to prompt the user to
     * resolve the conflict.
     *
     * @param requestCode request code to use when starting the conflict activity
     * @param snapshots   a list of conflicting snapshots from the SnapshotsClient
     * @param conflictId  the conflict id
     * @param retryCount  a counter to track and avoid hitting a limit of retries
     */
    private void selectSnapshotItem(int requestCode, ArrayList<Snapshot> snapshots,
                                    String conflictId, int retryCount) {
        // freeze gives immutable metadata copies that can be put into the Intent as a parcelable
        // list.
        ArrayList<SnapshotMetadata> snapshotMetadata = new ArrayList<>(snapshots.size());
        for (Snapshot snapshot : snapshots) {
            snapshotMetadata.add(snapshot.getMetadata().freeze());
        }

        Intent intent = new Intent(activity, SelectSnapshotActivity.class);

        // Set the ArrayList of metdata objects to the intent.  This is parcelable.
        intent.putParcelableArrayListExtra("snapshotmetaList", snapshotMetadata);

        // Set the conflict id and retry count so that they can be used callback when the
        // conflict has been resolved.
        intent.putExtra("conflictId", conflictId);
        // The keys conflictId and retrycount are the ones onActivityResult reads back for the load
        // and save request codes, together with snapshotmeta.
        intent.putExtra("retrycount", retryCount);

        LogUtils.d(TAG, "Starting activity to select snapshot");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Writes the data into the snapshot, updates its description and commits it.
     */
    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] data) {
        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes(data);
        // Create the change operation
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Modified data at: "+ Calendar.getInstance().getTime())
                .build();
        // Commit the operation
        return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);

    }

    /**
     * Resolve a snapshot that is in conflict.  Pass on the request code that was used when
     * starting this activity. This request code will be used when returning to a calling
     * activity via onActivityResult().
     *
     * @param requestCode        request code associated with the selected snapshot
     * @param conflictId         the conflict Id
     * @param retryCount         a counter to avoid hitting a limit of retries
     * @param snapshotMetadata   the metadata for the snapshot that we want to resolve.
     * @return A Task for resolving the conflict.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveSnapshotConflict(final int requestCode,
                                                                                   final String conflictId,
                                                                                   final int retryCount,
                                                                                   final SnapshotMetadata snapshotMetadata) {
        // Reopens the snapshot from the metadata, resolves conflictId with that opened data
        // through the coordinator, and passes the result through processOpenDataOrConflict again.
        // A clean snapshot is closed and fed back to onActivityResult as if a picker had returned
        // it.
        LogUtils.i(TAG, "Resolving conflict retry count = " + retryCount + " conflictid = " + conflictId);
        return waitForClosedAndOpen(snapshotMetadata).continueWithTask(
                new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        return SnapshotCoordinator.getInstance().resolveConflict(
                                mSnapshotsClient,
                                conflictId,
                                task.getResult().getData()).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                            @Override
                            public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                // A failed resolution is only logged; no message reaches Unity or
                                // the listeners from here.
                                if (!task.isSuccessful()) {
                                    String message = "There was a problem opening a file for resolving the conflict!";
                                    handleException(task.getException(), message);
                                    return;
                                }
                                // Try again
                                Snapshot snapshot =
                                        processOpenDataOrConflict(requestCode, task.getResult(), retryCount);
                                LogUtils.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot);

                                if (snapshot != null) {
                                    // The resolved snapshot is closed before onActivityResult reopens it.
                                    SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);
                                    Intent replyIntent = new Intent("");
                                    replyIntent.putExtra("snapshotmeta", snapshot.getMetadata().freeze());
                                    // Re-entering with the same request code makes a load read the
                                    // resolved snapshot and a save write this.data into it.
                                    onActivityResult(requestCode, Activity.RESULT_OK, replyIntent);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The client is static, so it lasts across Activities. loadGame, saveSnapshot, showSnapshots
     * and onAccountChanged set it, and onDisconnected clears it.
     */
    private static SnapshotsClient mSnapshotsClient;


    /**
     * Open the snapshot from the given metadata, or from the current save name, and load the
     * game data.
     */
    void loadFromSnapshot(final SnapshotMetadata snapshotMetadata) {

        // This method does not fetch a client, so it relies on an earlier call having set the
        // shared one.
        if (mSnapshotsClient == null) {
            String str = "{\"Code\":-2,\"Msg\":\"google game未登录\"}";
            UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, str);
            if (mLoadCallBack != null) {
                mLoadCallBack.failed("google game未登录");
            }
            handleException(new NullPointerException(), activity.getString(R.string.write_snapshot_error));
            return;
        }
        // Perform the read operation
        waitForClosedAndOpen(snapshotMetadata).addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                // A direct load starts at 0, so any conflict resolution begins at count 1.
                Snapshot snapshot = processOpenDataOrConflict(RC_LOAD_SNAPSHOT, snapshotDataOrConflict, 0);
                // A conflict also leads here, so Unity is told that loading failed and the save
                // does not exist, while resolution carries on in the background.
                if (snapshot == null) {
                    LogUtils.w(TAG, "Conflict was not resolved automatically, waiting for user to resolve.");
                    String str = "{\"Code\":-1,\"Data\":\"拉取存档失败,存档不存在\"}";
                    UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, str);
                    if (mLoadCallBack != null) {
                        mLoadCallBack.failed("拉取存档失败,存档不存在");
                    }
                    return;
                }
                try {
                    // The bytes are decoded with the default charset, matching the getBytes call
                    // in saveGame.
                    String readGame = new String(snapshot.getSnapshotContents().readFully());
                    JSONObject json = new JSONObject();
                    json.put("Code", 200);
                    json.put("Data", readGame);
                    UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, json.toString());
                    if (mLoadCallBack != null) {
                        // Unity receives the saved text wrapped as {"Code":200,"Data":...}, while
                        // the listener receives the text itself.
                        mLoadCallBack.success(readGame);
                    }
                    LogUtils.i(TAG, "Snapshot loaded:" + json.toString());
                } catch (IOException | JSONException e) {
                    LogUtils.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                    String str = "{\"Code\":-1,\"Data\":\"拉取存档失败\"}";
                    UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, str);
                    if (mLoadCallBack != null) {
                        mLoadCallBack.failed(e.getMessage());
                    }
                }
                // Close the snapshot without committing changes
                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        handleException(e, "There was a problem discarding the snapshot!");
                        LogUtils.e(TAG, "There was a problem discarding the snapshot!" + e.getMessage());
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // This handles a failed open, and the failed wait that comes before it, with the
                // same Code -1 reply that a read error sends.
                LogUtils.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                String str = "{\"Code\":-1,\"Data\":\"拉取存档失败\"}";
                UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, str);
                if (mLoadCallBack != null) {
                    mLoadCallBack.failed(e.getMessage());
                }
            }
        });
    }


    /**
     * Waits through the coordinator for an earlier use of the same name to close, then opens by
     * metadata or by name, passing true with the name. The continuation does not check the wait's
     * outcome, so the open also runs after a failed wait.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final SnapshotMetadata metadata) {

        // Metadata with no unique name falls back to currentSaveName. For example, saveGame passes
        // null, so the name given to saveGame is opened.
        final boolean useMetadata = (metadata != null && metadata.getUniqueName() != null);
        if (useMetadata) {
            LogUtils.i(TAG, "Opening snapshot using metadata: " + metadata);
        } else {
            LogUtils.i(TAG, "Opening snapshot using currentSaveName: " + currentSaveName);
        }
        final String fileName = (useMetadata ? metadata.getUniqueName() : currentSaveName);

        return SnapshotCoordinator.getInstance().waitForClosed(fileName).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                handleException(e, "There was a problem waiting for the file to close!");
                LogUtils.e(TAG, "There was a problem waiting for the file to close!" + e.getMessage());
            }
        }).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
            @Override
            public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task) throws Exception {
                // Open failures are logged and reported here, and they also pass on to the
                // listeners that callers attach to the returned task.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = useMetadata ? SnapshotCoordinator.getInstance().open(mSnapshotsClient, metadata) : SnapshotCoordinator.getInstance().open(mSnapshotsClient, fileName, true);
                return openTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtils.e(TAG, e.getMessage());

                        String message = (useMetadata ?
                                activity.getString(R.string.error_opening_metadata) :
                                activity.getString(R.string.error_opening_filename));
                        handleException(e, message);
                    }
                });

            }
        });
    }

    /**
     * Only logs the error. It formats a string resource with the details, the status code and the
     * exception, and adds one more line for three particular status codes. It reads a string from
     * the Activity, so one must be set.
     */
    private void handleException(Exception e, String details) {
        // The status stays 0 for any exception that is not an ApiException.
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        String message = activity.getString(R.string.status_exception_error, details, status, e);
        LogUtils.e(TAG, message);

        if (status == 26570) {
            LogUtils.i(TAG, "Error: Snapshot not found");
        } else if (status == 26572) {
            LogUtils.i(TAG, "Error: Snapshot contents unavailable");
        } else if (status == 26575) {
            LogUtils.i(TAG, "Error: Snapshot folder unavailable");
        }

    }
}
