package com.telmerex.mobile.sdk.backend2;

import org.json.JSONObject;

/**
 * Receives the outcome of one HttpTask request.
 */
public interface ResponseListener {
    void onResponse(Result<JSONObject> result);
}
