/*
 * Holds two string key constants, one for the user id and one for the token.
 */
package com.solnevik.api.config;

public class SpConfig {
    /**
     * 保存用户的id
     */
    public static final String USER_ID = "USER_ID";

    /**
     * 保存用户的token
     */
    public static final String TOKEN = "TOKEN";
}
