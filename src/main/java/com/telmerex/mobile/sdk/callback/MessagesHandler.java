/*
 * Sends pending changes held in a FileSession to the backend and commits them once the backend
 * accepts the response. buildMessagesRequest calls rollback on the session, then puts the array
 * from exportChanges under lcMessages. handle calls commit only after parseResponse succeeds, then
 * reports to the LcMessageCallback. The mobileAppInstanceId saved by the build step is what handle
 * uses when reporting a CORE_ERROR, so the build has to come first. Each CallbackException from
 * the session is rethrown as a BackendException through JsonUtils.wrapError.
 */
package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.filecontract.FileSession;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.listener.LcMessageCallback;
import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesHandler extends BaseResponseHandler implements ResponseHandler {
    private final LcMessageCallback messagesListener;
    private final FileSession messageStore;
    /**
     * Written by buildMessagesRequest and read by handle for reportError; a second build
     * overwrites it.
     */
    private String mobileAppInstanceId;

    public MessagesHandler(
        BackendClient callback,
        LcMessageCallback messagesListener,
        FileSession messageStore) {
        super(callback);

        this.messagesListener = messagesListener;
        this.messageStore = messageStore;
    }

    private void acknowledgeMessages() throws BackendException {
        try {
            messageStore.rollback();
        } catch (CallbackException e) {
            throw JsonUtils.wrapError(e);
        }
    }

    private JSONArray fetchMessages() throws BackendException {
        JSONArray messages;
        try {
            messages = messageStore.exportChanges();
        } catch (CallbackException e) {
            throw JsonUtils.wrapError(e);
        }

        return messages;
    }

    private void clearMessages() throws BackendException {
        try {
            messageStore.commit();
        } catch (CallbackException e) {
            throw JsonUtils.wrapError(e);
        }
    }

    public JSONObject buildMessagesRequest(String mobileAppInstanceId) throws BackendException {
        this.mobileAppInstanceId = mobileAppInstanceId;

        // rollback runs before exportChanges, so the exported array reflects the session as it is
        // after that rollback.
        acknowledgeMessages();

        JSONArray messages = fetchMessages();

        JSONObject json = new JSONObject();
        try {
            json.put("mobileAppInstanceId", this.mobileAppInstanceId);
            json.put("lcMessages", messages);
        } catch (JSONException e) {
            throw JsonUtils.wrapError(e);
        }

        return json;
    }

    @Override
    public void handle(ApiResult apiResult) {
        SdkStatus2 status = new SdkStatus2();
        try {
            parseResponse(apiResult);
            try {
                // commit runs only after a successful response; if it throws, the failure becomes
                // CORE_ERROR, is reported to the backend, and the listener gets that status
                // instead of success.
                clearMessages();
                LcMessageCallback ml = messagesListener;
                if (ml != null) {
                    ml.onLcMessageResult(status);
                }
            } catch (Exception e) {
                status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                throw new BackendException(status);
            }
        } catch (BackendException e) {
            status = e.getStatus();
            if (status.getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(mobileAppInstanceId, apiResult.getMessage(), e);
            }
            LcMessageCallback ml = messagesListener;
            if (ml != null) {
                ml.onLcMessageResult(e.getStatus());
            }
        }
    }
}
