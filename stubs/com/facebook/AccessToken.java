package com.facebook;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's AccessToken (not served here): the token a login gave, issued
 * for the account its login screen returned (kept for the Graph stand-in to answer from).
 */
public final class AccessToken {
    private static AccessToken current;
    final Bundle account;

    /**
     * @param account the login screen's result: "id", "name", "email", "picture" (url) and
     *                "graph_domain" ("facebook" when absent)
     */
    public AccessToken(Bundle account) {
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return account.getString("id");
    }

    public String getGraphDomain() {
        return account.getString("graph_domain", "facebook");
    }
}
