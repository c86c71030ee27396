package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer (not served here): holds the result of a share.
 */
public interface Sharer {
    class Result {
    }
}
