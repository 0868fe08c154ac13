package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.network.ApiResult;

/**
 * Receives the result of one backend request. BackendConnection calls it on the backend handler
 * thread.
 */
public interface ResponseHandler {
    void handle(ApiResult result);
}
