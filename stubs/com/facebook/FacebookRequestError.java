package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookRequestError (not served here): the error of a Graph answer.
 */
public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
