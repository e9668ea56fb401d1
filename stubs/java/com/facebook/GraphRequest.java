/*
 * Stand-in for the Facebook SDK class com.facebook.GraphRequest (not served here), written from
 * its callers in this app. It sends nothing.
 */
package com.facebook;

import android.os.Bundle;

/**
 * A request to the Facebook Graph API. Requests need a logged-in user, which never happens here,
 * so nothing is ever sent and the callback is not called.
 */
public class GraphRequest {

    /** Receives the JSON answer of a request. */
    public interface GraphJSONObjectCallback {
        void onCompleted(org.json.JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    /** A request for the logged-in user's own profile. */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /** Would send the request; nothing is sent here. */
    public void executeAsync() {
    }
}
