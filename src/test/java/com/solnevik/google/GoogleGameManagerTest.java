/*
 * Tests GoogleGameManager's Play Games flows, together with SnapshotCoordinator and
 * SelectSnapshotActivity. The flows are login, saved games, the saved-games screen, conflict
 * resolution and leaderboards. Each test resets both singletons and the cached snapshots client
 * and signs out, then signs in through LoginActivity when it needs an account. The manager's work
 * runs on the main looper, so each step is followed by idle() before its Unity message is read
 * with unity(), which counts messages per method across the whole test. Activities started for
 * result are taken with next(), and their answers go back through onActivityResult with the
 * request code the manager used.
 */
package com.solnevik.google;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.solnevik.api.ServerTest;
import com.solnevik.login.LoginActivity;
import com.solnevik.statistics.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

public class GoogleGameManagerTest extends ServerTest {
    /**
     * The load and save request codes; passing one of them to onActivityResult or
     * processOpenDataOrConflict chooses whether a resolved snapshot is loaded or written.
     */
    private static final int RC_LOAD_SNAPSHOT = 9005, RC_SAVE_SNAPSHOT = 9004;
    private GoogleGameManager games;

    /** A fresh manager and coordinator (both singletons), and nobody signed in. */
    @Before
    public void setUp() {
        // Clearing both instances and the static snapshots client makes getInstance build a fresh
        // manager bound to this test's Activity and sign-in state.
        ReflectionHelpers.setStaticField(GoogleGameManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GoogleGameManager.class, "mSnapshotsClient", null);
        ReflectionHelpers.setStaticField(SnapshotCoordinator.class, "instance", null);
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        idle();
        games = GoogleGameManager.getInstance();
    }

    @Test
    public void loginGameAnswersThePlayerOnlyWhenSignedIn() throws Exception {
        // Without a sign-in the login answers Code -1; after signIn it answers 200 with the chosen
        // id and name.
        games.loginGame(activity);
        idle();
        assertEquals(-1, JSON.parseObject(unity("loginGame", 1)).getIntValue("Code"));

        signIn("g-1", "Ann");
        games.loginGame(activity);
        idle();
        JSONObject player = JSON.parseObject(unity("loginGame", 2));
        assertEquals("200 g-1 Ann", player.getIntValue("Code") + " " + player.getString("UserID") + " " + player.getString("UserName"));

        games.loginGame(activity);
        new Handler(Looper.getMainLooper()).post(() -> GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut());
        idle(); // signed out after the sign-in and before the player is fetched
        assertEquals(-1, JSON.parseObject(unity("loginGame", 3)).getIntValue("Code"));
    }

    @Test
    public void saveThenLoadRoundTripsToUnityAndTheCallBacks() throws Exception {
        signIn("g-2", "Ann");
        // Outcome's implicit constructor is protected and this class lives in another package, so
        // an anonymous subclass ({}) is how one is created here.
        Outcome saved = new Outcome() {}, loaded = new Outcome() {};
        games.setSaveCallBack(saved);
        games.setLoadCallBack(loaded);
        games.saveGame(activity, "slot", "{\"level\":3}");
        idle();
        assertEquals(200, JSON.parseObject(unity("saveGame", 1)).getIntValue("Code"));
        // The save callback receives the fixed success text shown, not the saved data.
        assertEquals("ok 存档成功", saved.get());
        games.loadGame(activity, "slot");
        idle();
        // data() asserts Code 200 and returns the Data field, so the Unity message and the load
        // callback both carry the saved JSON unchanged.
        assertEquals("{\"level\":3}", data(unity("loadGame", 1)));
        assertEquals("ok {\"level\":3}", loaded.get());

        // A save that does not exist yet is opened as a new, empty one
        games.loadGame(activity, "never-saved");
        idle();
        assertEquals("", data(unity("loadGame", 2)));
    }

    @Test
    public void saveAndLoadFailWhenNotSignedIn() throws Exception {
        games.saveGame(activity, "slot", "x");
        idle();
        assertEquals(-1, JSON.parseObject(unity("saveGame", 1)).getIntValue("Code"));
        games.loadGame(activity, "slot");
        idle();
        assertEquals(-1, JSON.parseObject(unity("loadGame", 1)).getIntValue("Code"));
    }

    @Test
    public void savedGamesScreenLoadsTheChosenSaveOrSavesTheLastDataAsANewOne() throws Exception {
        signIn("g-3", "Ann");
        // One save exists before the screen opens, so the first snapshot listed is "first".
        games.saveGame(activity, "first", "alpha");
        idle();
        // The screen is started for result, and the metadata of every save travels in its
        // "snapshots" extra.
        games.showSnapshots("Saves", true, true);
        idle();
        ShadowActivity.IntentForResult screen = next();
        ArrayList<SnapshotMetadata> saves = screen.intent.getParcelableArrayListExtra("snapshots");
        assertEquals("first", saves.get(0).getUniqueName());
        // Answering with a chosen snapshot's metadata, under the request code the screen was
        // started with, loads that save.
        games.onActivityResult(screen.requestCode, RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, saves.get(0)));
        idle();
        assertEquals("alpha", data(unity("loadGame", 1)));

        // Answering "new" writes the last saved data as a new save; the second listing then holds
        // two saves, one named with the snapshotTemp- prefix.
        games.onActivityResult(screen.requestCode, RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        idle();
        assertEquals(200, JSON.parseObject(unity("saveGame", 2)).getIntValue("Code"));
        games.showSnapshots("Saves", true, true);
        idle();
        saves = next().intent.getParcelableArrayListExtra("snapshots");
        assertEquals(2, saves.size());
        assertTrue((saves.get(0).getUniqueName() + saves.get(1).getUniqueName()).contains("snapshotTemp-"));
    }

    @Test
    public void newSaveChosenBeforeAnySaveIsAnEmptySave() throws Exception {
        signIn("g-10", "Ann");
        games.loginGame(activity);
        games.showSnapshots("Saves", true, true);
        idle();
        games.onActivityResult(next().requestCode, RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        idle();
        assertEquals(200, JSON.parseObject(unity("saveGame", 1)).getIntValue("Code"));
    }

    @Test
    public void saveThatMeetsAConflictIsWrittenIntoTheResolvedSnapshot() throws Exception {
        signIn("g-11", "Ann");
        games.saveGame(activity, "slot", "mine");
        idle();
        // A conflict fed in under the save code returns null and writes the pending data "mine"
        // into the resolved snapshot, as the later load shows.
        assertNull(games.processOpenDataOrConflict(RC_SAVE_SNAPSHOT, conflict("old", 1000, "new", 2000), 0));
        idle();
        assertEquals(200, JSON.parseObject(unity("saveGame", 2)).getIntValue("Code"));
        games.loadGame(activity, "slot");
        idle();
        assertEquals("mine", data(unity("loadGame", 1)));
    }

    @Test
    public void conflictPickerAnswerResolvesThenLoadsOrSaves() throws Exception {
        signIn("g-4", "Ann");
        games.saveGame(activity, "slot", "mine");
        idle();
        ArrayList<SnapshotMetadata> versions = new ArrayList<>();
        versions.add(version("slot", "theirs", 1000).getMetadata());
        versions.add(version("slot", "mine", 2000).getMetadata());
        // The picker's intent is built by hand with both versions, a conflict id and a retry
        // count, which its answer must hand back.
        Intent pick = new Intent(activity, SelectSnapshotActivity.class).putParcelableArrayListExtra("snapshotmetaList", versions)
                .putExtra("conflictId", "conflict-1").putExtra("retrycount", 1);
        SelectSnapshotActivity picker = Robolectric.buildActivity(SelectSnapshotActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.snapshot_list);
        // Clicking row 1 picks "mine"; the picker then finishes, and its result carries the
        // conflict id and retry count it was given.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        Intent answer = shadowOf(picker).getResultIntent();
        assertEquals("conflict-1 1", answer.getStringExtra("conflictId") + " " + answer.getIntExtra("retrycount", 0));

        // The same answer resolves the conflict for a load and then for a save; each run reports
        // Code 200.
        games.onActivityResult(RC_LOAD_SNAPSHOT, RESULT_OK, answer);
        idle();
        assertEquals("mine", data(unity("loadGame", 1)));
        games.onActivityResult(RC_SAVE_SNAPSHOT, RESULT_OK, answer);
        idle();
        assertEquals(200, JSON.parseObject(unity("saveGame", 2)).getIntValue("Code"));
    }

    @Test
    public void conflictKeepsTheNewestVersionAndOnATieTheFirst() throws Exception {
        signIn("g-5", "Ann");
        games.saveGame(activity, "slot", "base");
        idle();
        // With times 1000 and 2000 the later version, "new", is kept; with equal times 3000 and
        // 3000 the first version, "first", is kept.
        assertNull(games.processOpenDataOrConflict(RC_LOAD_SNAPSHOT, conflict("old", 1000, "new", 2000), 0));
        idle();
        games.loadGame(activity, "slot");
        idle();
        assertEquals("new", data(unity("loadGame", 1)));

        games.processOpenDataOrConflict(RC_LOAD_SNAPSHOT, conflict("first", 3000, "second", 3000), 0);
        idle();
        games.loadGame(activity, "slot");
        idle();
        assertEquals("first", data(unity("loadGame", 2)));
    }

    @Test
    public void conflictResolutionGivesUpAfterTheRetryLimit() throws Exception {
        signIn("g-6", "Ann");
        games.saveGame(activity, "slot", "base");
        idle();
        SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();
        // The open that answered the conflict keeps the name open until the resolved snapshot closes
        coordinator.open(PlayGames.getSnapshotsClient(activity), "slot", false);
        idle();
        // At MAX_SNAPSHOT_RESOLVE_RETRIES - 1 the manager gives up, so nothing closes "slot" and
        // the wait stays pending; one retry fewer lets it resolve, which closes the snapshot.
        games.processOpenDataOrConflict(RC_LOAD_SNAPSHOT, conflict("a", 1, "b", 2), GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES - 1);
        idle();
        assertFalse(coordinator.waitForClosed("slot").isComplete());

        games.processOpenDataOrConflict(RC_LOAD_SNAPSHOT, conflict("a", 1, "b", 2), GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES - 2);
        idle();
        assertTrue(coordinator.waitForClosed("slot").isComplete());
    }

    @Test
    public void waitForClosedAndOpenWaitForTheCloseOfThatName() {
        signIn("g-7", "Ann");
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();
        // The first open of "slot" succeeds. waitForClosed and a second open of the same name both
        // stay pending until that snapshot is closed, while a name never opened counts as closed
        // at once.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> first = coordinator.open(client, "slot", true);
        idle();
        Task<Result> closed = coordinator.waitForClosed("slot");
        Task<SnapshotsClient.DataOrConflict<Snapshot>> second = coordinator.open(client, "slot", true);
        idle();
        assertTrue(coordinator.waitForClosed("other").isComplete());
        assertFalse(closed.isComplete() || second.isComplete());

        // Discarding and closing the first snapshot completes the wait and lets the queued second
        // open succeed.
        coordinator.discardAndClose(client, first.getResult().getData());
        idle();
        assertTrue(closed.isComplete() && second.isSuccessful());
    }

    @Test
    public void leaderboardRanksTheSubmittedScoresAndShowsItsScreens() throws Exception {
        Outcome beforeAnyActivity = new Outcome() {};
        // No Activity has reached the manager yet, so the load fails straight away; "failed null"
        // is Outcome's prefix followed by the message it got.
        games.loadLeaderBoard("board", 2, beforeAnyActivity);
        assertEquals("failed null", beforeAnyActivity.get());

        signIn("g-8", "Ann");
        // loginGame runs first so the manager has the Activity that the later leaderboard calls
        // use.
        games.loginGame(activity);
        games.submitLeaderBoardScore("board", 1200);
        idle();
        signIn("g-9", "Ben");
        // Scores of 1200 from the first account and 800 then 500 from the second: the load reports
        // 800 at rank 2, so the second account keeps its higher score behind 1200.
        games.submitLeaderBoardScore("board", 800);
        games.submitLeaderBoardScore("board", 500);
        idle();
        Outcome loaded = new Outcome() {};
        // An unknown time span counts as all-time
        games.loadLeaderBoard("board", 7, loaded);
        idle();
        String score = unity("PlayerLeaderboardScore", 1);
        assertEquals("ok " + score, loaded.get());
        JSONObject json = JSON.parseObject(score);
        assertEquals("2 800 Ben", json.getString("Rank") + " " + json.getString("RawScore") + " " + json.getString("DisplayName"));

        games.showLeaderBoard();
        idle();
        // Both leaderboard screens are started with request code 1001, and the board screen
        // receives the unknown span 7 as timeSpan 2.
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS 1001", screen(next()));
        games.showLeaderBoard("board", 7);
        idle();
        ShadowActivity.IntentForResult board = next();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES 1001", screen(board));
        assertEquals(2, board.intent.getIntExtra("timeSpan", -1));
    }

    @Test
    public void leaderboardWithoutSignInOrAScoreAnswersEmptyAndFails() throws Exception {
        // With nobody signed in, and later with a signed-in player who has no score, Unity gets an
        // empty message and the callback fails.
        games.loginGame(activity);
        idle();
        Outcome notSignedIn = new Outcome() {}, noScore = new Outcome() {};
        games.loadLeaderBoard("board", 2, notSignedIn);
        idle();
        assertEquals("", unity("PlayerLeaderboardScore", 1));
        assertTrue(notSignedIn.get().startsWith("failed"));

        signIn("g-12", "Ann");
        games.loadLeaderBoard("board", 2, noScore);
        idle();
        assertEquals("", unity("PlayerLeaderboardScore", 2));
        assertTrue(noScore.get().startsWith("failed"));
    }

    private static String screen(ShadowActivity.IntentForResult started) {
        return started.intent.getAction() + " " + started.requestCode;
    }

    private static String data(String loadGame) {
        JSONObject json = JSON.parseObject(loadGame);
        assertEquals(200, json.getIntValue("Code"));
        return json.getString("Data");
    }

    private static SnapshotsClient.DataOrConflict<Snapshot> conflict(String first, long at, String second, long secondAt) {
        // The null data part makes this a conflict answer with id conflict-1, holding two versions
        // of "slot" with the given data and modification times.
        return new SnapshotsClient.DataOrConflict<>(null,
                new SnapshotsClient.SnapshotConflict("conflict-1", version("slot", first, at), version("slot", second, secondAt)));
    }

    private static Snapshot version(String name, String data, long modified) {
        // The description embeds the time, and the data is stored as the bytes of the string in
        // the platform's default charset.
        return new Snapshot(new SnapshotMetadata(name, "Modified at " + modified, modified), data.getBytes());
    }

    /** The Google login the game starts; the user picks the account on the sign-in screen. */
    private void signIn(String id, String name) {
        // jump starts LoginActivity, which is then built from that recorded intent; answering the
        // sign-in screen it launched with an id and display name signs that account in.
        LoginActivity.jump(activity, 1);
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(login).receiveResult(next().intent, RESULT_OK, new Intent().putExtra("id", id).putExtra("displayName", name));
        idle();
    }

    /** The newest start for result (Robolectric records each one twice: started, and started for result). */
    private ShadowActivity.IntentForResult next() {
        // Discards the plain "started" record first, so later getNextStartedActivity calls do not
        // find a screen that next() has already taken.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
