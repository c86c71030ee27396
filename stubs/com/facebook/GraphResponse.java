package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse (not served here): an answer of the Graph stand-in.
 */
public class GraphResponse {
    private final JSONObject object;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject object, FacebookRequestError error) {
        this.object = object;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return object;
    }
}
