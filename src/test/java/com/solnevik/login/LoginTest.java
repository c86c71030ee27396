/*
 * Starts the login, friend-finder, upload and share flows through LoginUtils, LoginActivity and
 * FacebookLoginActivity, answers the screens they open as a user would, and checks the JSON sent
 * to Unity, the login callback, toasts and whether each activity finishes. The helpers pair each
 * launch with its result: started() builds the activity the game's activity launched, and answer()
 * ends the screen an activity opened for result, then runs the main looper so posted work
 * completes. The Facebook session outlives a single flow, so facebookLogin() comes before flows
 * that need a token and loginOutToFacebook() ends it.
 */
package com.solnevik.login;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.solnevik.api.ServerTest;
import com.solnevik.callbcak.LoginCallBack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginTest extends ServerTest {

    @Test
    public void facebookLoginReachesUnityAndTheCallBackAndCancelAndErrorFail() throws Exception {
        // Holds the callback calls in order; the cancelled login below also reaches failed, which
        // is why the error login's entry is at index 2.
        List<String> got = new ArrayList<>();
        LoginUtils.setLoginCallBack(new LoginCallBack() {
            public void success(String json, String type) { got.add("ok " + json); }
            public void failed(String json, String type) { got.add("failed " + json); }
        });
        // Type 0 leads to the Facebook LOGIN_SCREEN, while type 1 in the Google tests leads to the
        // Google sign-in screen.
        LoginActivity.jump(activity, 0);
        LoginActivity login = started(LoginActivity.class);
        // The Intent returned is the screen LoginActivity opened, and its action tells which SDK
        // screen that was; the account extras come back as the result data.
        assertEquals(LoginManager.LOGIN_SCREEN, answer(login, RESULT_OK, facebookAccount("facebook")).getAction());
        String msg = unity("loginUseFacebookDidComplete", 1);
        JSONObject user = JSON.parseObject(msg);
        assertEquals(200, user.getIntValue("Code"));
        // The four user fields, joined with spaces, must match what facebookAccount() put in.
        assertEquals("fb-7 Alice alice@example.com https://example.com/alice.png", user.getString("UserID") + " "
                + user.getString("UserName") + " " + user.getString("UserEmail") + " " + user.getString("PictureURL"));
        assertEquals("ok " + msg, got.get(0));
        assertTrue(login.isFinishing());

        FacebookLoginActivity.jump(activity);
        FacebookLoginActivity cancelled = started(FacebookLoginActivity.class);
        answer(cancelled, RESULT_CANCELED, null);
        // Cancelling sends Code -1 and still finishes the activity.
        assertEquals(-1, JSON.parseObject(unity("loginUseFacebookDidComplete", 2)).getIntValue("Code"));
        assertTrue(cancelled.isFinishing());

        FacebookLoginActivity.jump(activity);
        answer(started(FacebookLoginActivity.class), RESULT_OK, new Intent().putExtra("error", "network down"));
        msg = unity("loginUseFacebookDidComplete", 3);
        // An OK result that carries an error extra also sends Code -1, with the error text, and
        // the callback's failed gets the same JSON.
        assertTrue(msg, msg.contains("\"Code\":-1") && msg.contains("network down"));
        assertEquals("failed " + msg, got.get(2));

        FacebookLoginActivity.jump(activity);
        FacebookLoginActivity loggedOut = started(FacebookLoginActivity.class);
        // The OK result is delivered, but the logout happens before the looper runs; Unity then
        // gets Code -1 with 190 in the message.
        shadowOf(loggedOut).receiveResult(next().intent, RESULT_OK, facebookAccount("facebook"));
        LoginUtils.loginOutToFacebook();
        idle();
        msg = unity("loginUseFacebookDidComplete", 4);
        assertTrue(msg, msg.contains("\"Code\":-1") && msg.contains("190"));
        assertTrue(loggedOut.isFinishing());
        // The callback is held through a static setter, so it is cleared to keep later tests from
        // adding to this list.
        LoginUtils.setLoginCallBack(null);
    }

    @Test
    public void googleLoginWithAndWithoutIdTokenKeepsTheAccountUntilSignOut() throws Exception {
        LoginActivity.jump(activity, 1);
        LoginActivity login = started(LoginActivity.class);
        assertEquals(GoogleSignIn.SIGN_IN_SCREEN, answer(login, RESULT_OK, googleAccount()).getAction());
        JSONObject user = JSON.parseObject(unity("loginUseGoogleDidComplete", 1));
        assertEquals(200, user.getIntValue("Code"));
        // Token is empty when no client id was given, which leaves a trailing space after the
        // picture URL.
        assertEquals("g-42 Bob bob@example.com https://example.com/bob.png ", user.getString("UserID") + " "
                + user.getString("UserName") + " " + user.getString("UserEmail") + " " + user.getString("PictureURL")
                + " " + user.getString("Token"));
        assertTrue(login.isFinishing());
        // The account stays signed in after LoginActivity finishes, until loginOutToGoogle.
        assertEquals("bob@example.com", GoogleSignIn.getLastSignedInAccount(activity).getEmail());

        LoginActivity.jumpGoogle(activity, "client-1.apps.googleusercontent.com");
        answer(started(LoginActivity.class), RESULT_OK, googleAccount());
        String token = JSON.parseObject(unity("loginUseGoogleDidComplete", 2)).getString("Token");
        // With a client id, Token has dot-separated parts; the second is URL-safe Base64 JSON
        // whose aud must be that client id and whose sub the account id g-42.
        String claims = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE));
        assertTrue(claims, claims.contains("\"aud\":\"client-1.apps.googleusercontent.com\"")
                && claims.contains("\"sub\":\"g-42\""));

        LoginUtils.loginOutToGoogle(activity);
        idle();
        assertEquals("onComplete", unity("signOut", 1));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void googleLoginWithoutAccountFails() throws Exception {
        LoginActivity.jump(activity, 1);
        LoginActivity login = started(LoginActivity.class);
        answer(login, RESULT_CANCELED, null);
        String msg = unity("loginUseGoogleDidComplete", 1);
        // A cancelled Google sign-in sends Code -1 with 12501 in the message.
        assertTrue(msg, msg.contains("\"Code\":-1") && msg.contains("12501"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void friendFinderOpensOnlyWithAGamingTokenAndAnswersUnity() throws Exception {
        // A login whose graph_domain is "facebook" opens no friend finder: next() is null because
        // nothing was started.
        facebookLogin("facebook");
        LoginUtils.openFriendFinderDeepLink(activity);
        assertNull(next());

        facebookLogin("gaming");
        String[] answers = {"0", "1", "closed by the server"};
        Intent[] results = {null, null, new Intent().putExtra("error", "closed by the server")};
        // Round 0 answers OK and expects "0", round 1 is cancelled and expects "1", and round 2
        // answers OK with an error extra whose text must reach Unity.
        for (int i = 0; i < 3; i++) {
            LoginUtils.openFriendFinderDeepLink(activity);
            gameAnswers(i == 1 ? RESULT_CANCELED : RESULT_OK, results[i]);
            assertTrue(unity("facebookFriendFinderResult", i + 1).contains(answers[i]));
        }

        LoginUtils.loginOutToFacebook();
        // After logout, the friend finder again starts nothing.
        LoginUtils.openFriendFinderDeepLink(activity);
        assertNull(next());
    }

    @Test
    public void uploadPhotoByPathAndUriNeedsAToken() throws Exception {
        File file = write(activity.getExternalFilesDir(null), "shot.png");
        facebookLogin("gaming");
        LoginUtils.uploadPhoto(activity, file.getPath());
        idle();
        // Unity gets "0", and a toast shows the media id as a run of digits.
        assertEquals("0", unity("facebookUploadComplete", 1));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Upload Complete. Media ID: \\d+"));

        LoginUtils.loginOutToFacebook();
        LoginUtils.uploadPhoto(activity, Uri.fromFile(file));
        idle();
        // Without a session the Uri upload fails and Unity gets the error text.
        assertTrue(unity("facebookUploadComplete", 2).contains("access token is required"));
    }

    @Test
    public void uploadVideoShowsMovesAndHidesTheBarAndNeedsAToken() throws Exception {
        File file = write(activity.getCacheDir(), "clip.mp4");
        facebookLogin("gaming");
        LoginUtils.uploadVideo(activity, file.getPath());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // uploadVideo adds its ProgressBar as the last child of the content view and shows it
        // before any task has run.
        ProgressBar bar = (ProgressBar) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        while (bar.getProgress() == 0) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(25, bar.getProgress());
        idle();
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("0", unity("facebookUploadComplete", 1));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Upload Complete. Media ID: \\d+"));

        LoginUtils.loginOutToFacebook();
        LoginUtils.uploadVideo(activity, Uri.fromFile(file));
        idle();
        assertTrue(unity("facebookUploadComplete", 2).contains("access token is required"));
    }

    @Test
    public void photoShareThroughJumpShareAnswersUnityAndFinishes() throws Exception {
        // Only the path is passed; the share screen gets a file Uri built from it in its "photos"
        // list extra.
        String path = new File(activity.getFilesDir(), "shot.png").getPath();
        LoginActivity.jumpShare(activity, path);
        LoginActivity share = started(LoginActivity.class);
        Intent screen = answer(share, RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(path)), screen.getParcelableArrayListExtra("photos").get(0));
        assertEquals("0", unity("facebookShareResult", 1));
        assertTrue(share.isFinishing());

        LoginActivity.jumpShare(activity, path);
        answer(started(LoginActivity.class), RESULT_CANCELED, null);
        // A cancelled share sends "1" where OK sent "0".
        assertEquals("1", unity("facebookShareResult", 2));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the newest start (Robolectric records each one twice: started, and started for result).
     */
    private ShadowActivity.IntentForResult next() {
        // The plain-start record is dropped so the next call pairs with the next launch; the
        // for-result record is returned, or null when nothing was started for result.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Android starts the activity the SDK asked the game's activity for. */
    private <T extends Activity> T started(Class<T> type) {
        Intent intent = next().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the built activity through create, start and resume before the test
        // answers its screens.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The user ends the screen that host started for result; returns that screen's Intent. */
    private Intent answer(Activity host, int resultCode, Intent data) {
        Intent screen = next().intent;
        // receiveResult calls the host's onActivityResult as if the screen had ended; idle() then
        // runs what the host posted.
        shadowOf(host).receiveResult(screen, resultCode, data);
        idle();
        return screen;
    }

    /** The user ends a screen the game's activity started; the game hands it to the CallbackManager. */
    private void gameAnswers(int resultCode, Intent data) {
        // The requestCode the screen was started with goes back with the result, so the
        // CallbackManager can route it to whoever asked.
        LoginUtils.getCallbackManager().onActivityResult(next().requestCode, resultCode, data);
        idle();
    }

    private void facebookLogin(String graphDomain) {
        FacebookLoginActivity.jump(activity);
        // graph_domain decides whether the friend finder opens: "gaming" opens it, "facebook" does
        // not.
        answer(started(FacebookLoginActivity.class), RESULT_OK, facebookAccount(graphDomain));
    }

    private static Intent facebookAccount(String graphDomain) {
        return new Intent().putExtra("id", "fb-7").putExtra("name", "Alice").putExtra("email", "alice@example.com")
                .putExtra("picture", "https://example.com/alice.png").putExtra("graph_domain", graphDomain);
    }

    private static Intent googleAccount() {
        // These fields come back as UserID, UserName, UserEmail and PictureURL, in that order in
        // the joined check.
        return new Intent().putExtra("id", "g-42").putExtra("displayName", "Bob")
                .putExtra("email", "bob@example.com").putExtra("photoUrl", "https://example.com/bob.png");
    }

    /** Writes a file to share; FileProvider forgets the roots it kept from an earlier test's folders. */
    private static File write(File dir, String name) throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        File file = new File(dir, name);
        // Writes 4000 zero bytes, replacing any earlier file with that name.
        Files.write(file.toPath(), new byte[4000]);
        return file;
    }
}
