package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Play Games Services v2's Player (not served here): the signed-in Google account's
 * id, display name and photo.
 */
public class Player {
    private final GoogleSignInAccount account;

    Player(GoogleSignInAccount account) {
        this.account = account;
    }

    public String getPlayerId() {
        return account.getId();
    }

    public String getDisplayName() {
        return account.getDisplayName();
    }

    public Uri getIconImageUri() {
        return account.getPhotoUrl();
    }

    /** The real one returns a CurrentPlayerInfo, which callers only print; this prints the player. */
    public String getCurrentPlayerInfo() {
        return "CurrentPlayerInfo{playerId=" + getPlayerId() + ", displayName=" + getDisplayName() + "}";
    }
}
