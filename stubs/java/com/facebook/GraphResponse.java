/*
 * Stand-in for the Facebook SDK class com.facebook.GraphResponse (not served here), written from
 * its callers in this app.
 */
package com.facebook;

import org.json.JSONObject;

/** The answer to a {@link GraphRequest}. */
public class GraphResponse {

    private final JSONObject mJSONObject;

    GraphResponse(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    /** The answer's JSON body, or null. */
    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + mJSONObject + "}";
    }
}
