/*
 * Drives a multi-round synchronization through the backend's "synchronize" call. startSync stores
 * the instance id and force flag and sends the first request; each reply returns to onResponse,
 * which checks the status, applies file configs, runs any SE operations and then, by the returned
 * operation, sends the next request carrying the SE results, schedules a delayed retry, or reports
 * the end to the SyncListener. retryCount, forceSync, appInstanceId and the LC-pending flag are
 * shared across rounds, so startSync has to run before any reply arrives.
 */
package com.telmerex.mobile.sdk.sync;

import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.backend2.HttpClient;
import com.telmerex.mobile.sdk.backend2.ResponseHelper;
import com.telmerex.mobile.sdk.backend2.Result;
import com.telmerex.mobile.sdk.callback.ResponseListener;
import com.telmerex.mobile.sdk.core.Engine;
import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.model2.FileConfig;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.error.SdkException;
import com.telmerex.mobile.sdk.listener.SyncListener;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.CoreException;
import com.telmerex.mobile.sdk.model3.ErrorDetail;
import com.telmerex.mobile.sdk.model3.SdkStatus;
import com.telmerex.mobile.sdk.operation.SyncOperation;
import com.telmerex.mobile.sdk.source.FileInfoSource;
import com.telmerex.mobile.sdk.source.LcMessageSource;
import com.telmerex.mobile.sdk.source.SeOperationHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager implements ResponseListener {

    /**
     * Delay before a NOP retry, indexed by retryCount at the moment the retry is scheduled.
     */
    private static final long[] RETRY_DELAYS_MS = {500, 1000, 2000, 4000, 8000, 10000, 10000, 10000};
    private int maxRetries = 3;
    private int retryCount = 0;

    private Engine errorLogger;
    private SyncListener listener;
    private HttpClient httpClient;
    private SeOperationHandler seHandler;
    private FileInfoSource fileStore;
    private LcMessageSource lcSource;
    private boolean forceSync;
    private String appInstanceId;

    // Set when LC messages were added to a request; reset when read
    private boolean lcMessagesPending = false;

    /**
     * Bound to the main looper so delayed retries are posted back to the main thread, where
     * AsyncTask also delivers replies.
     */
    private Handler handler;

    public SyncManager(Engine errorLogger, HttpClient httpClient, SyncListener listener, SeOperationHandler seHandler, FileInfoSource fileStore, LcMessageSource lcSource) {
        this.errorLogger = errorLogger;
        this.httpClient = httpClient;
        this.listener = listener;
        this.seHandler = seHandler;
        this.fileStore = fileStore;
        this.lcSource = lcSource;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onResponse(Result<JSONObject> result) {
        // Cleared on the first reply, so only the opening request of a sync carries forceSync
        // true; later rounds and retries send false.
        forceSync = false;

        try {
            // Throws SdkException for transport failures and for a backend status code of 30000 or
            // more, both ending the sync in the catch below.
            JSONObject contentJson = ResponseHelper.unwrapResponse(result);

            List<FileConfig> fileConfigs = new ArrayList<>();
            JSONArray seOperations = null;
            SyncOperation operation;

            boolean hasSeOperations = false;

            try {
                // valueOf throws IllegalArgumentException for a name outside SyncOperation, mapped
                // below to UNKNOWN_OPERATION; a missing "operation" key throws JSONException
                // instead.
                operation = SyncOperation.valueOf(contentJson.getString("operation"));

                seOperations = contentJson.optJSONArray("seOperations");

                if (seOperations != null && seOperations.length() > 0) {
                    hasSeOperations = true;
                }

                JSONArray files = contentJson.optJSONArray("files");

                if (files != null) {
                    fileConfigs = parseFileInfos(files);
                }

            } catch (IllegalArgumentException e) {
                ErrorDetail errorDetail = new ErrorDetail(ErrorCode.UNKNOWN_OPERATION.getCode(), "unknown operation in response");
                SdkStatus errorInfo = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR, errorDetail);
                throw new SdkException(errorInfo);
            } catch (JSONException e) {
                ErrorDetail errorDetail = new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(), "invalid sync content");
                SdkStatus errorInfo = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR, errorDetail);
                throw new SdkException(errorInfo);
            }

            // Files are applied before SE operations run, whatever operation the reply names.
            passFilesToCore(fileConfigs);

            JSONArray seOperationResults = null;

            if (hasSeOperations) {
                seOperationResults = processSeOperations(seOperations);
            }

            // MORE_AVAILABLE and SYNCHRONIZE_META continue at once and reset the retry budget; NOP
            // waits and counts a retry; DONE reports success with the LC flag.
            switch (operation) {
                case MORE_AVAILABLE:
                    retryCount = 0;
                    sendRequest(seOperationResults);
                    break;
                case SYNCHRONIZE_META:
                    retryCount = 0;
                    sendRequest(seOperationResults);
                    break;
                case NOP:
                    // scheduleRetry reads retryCount before the increment here: the first NOP
                    // waits 500 ms and leaves the count at 1, the second waits 1000 ms, the third
                    // 2000 ms, and the fourth, seeing a count of 3, ends the sync.
                    scheduleRetry();
                    retryCount++;
                    break;
                case DONE:
                    SdkStatus state = new SdkStatus();
                    listener.onSyncFinished(state, takePendingFlag());
                    break;
                default:
                    SdkStatus errorInfo = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR, new ErrorDetail(ErrorCode.UNKNOWN_OPERATION.getCode(), "Unknown operation"));
                    listener.onSyncFinished(errorInfo, takePendingFlag());
            }
        } catch (SdkException e) {
            // Only core errors are logged to the engine; every failure ends the sync with the
            // pending flag reported as false.
            if (e.getStatus().getStatus() == SdkStatus.StatusCode.CORE_ERROR) {
                errorLogger.logError(appInstanceId, e);
            }
            listener.onSyncFinished(e.getStatus(), false);
        }
    }

    /**
     * A CoreException from the handler becomes a GENERAL_ERROR SdkException, which ends the sync
     * in onResponse.
     */
    JSONArray processSeOperations(JSONArray seOperations) throws SdkException {
        JSONArray seRespArray = null;
        try {
            seRespArray = seHandler.process(seOperations);
        } catch (CoreException e) {
            throw ResponseHelper.fromThrowable(e);
        }
        return seRespArray;
    }

    /**
     * Each config is applied on its own: a failure is logged if it is a core error and then
     * skipped, so the remaining files still apply and the sync goes on.
     */
    void passFilesToCore(List<FileConfig> fileConfigs) {
        for (FileConfig fileConfig : fileConfigs) {
            try {
                fileStore.applyFileConfig(fileConfig);
            } catch (CoreException e) {
                if (e.getStatus().getStatus() == SdkStatus.StatusCode.CORE_ERROR) {
                    errorLogger.logError(appInstanceId, e);
                }
            }
        }
    }

    private void scheduleRetry() throws SdkException {
        // Once the budget is spent, a run of NOP replies ends as a success, not an error, and the
        // count is reset.
        if (retryCount >= maxRetries) {
            retryCount = 0;
            listener.onSyncFinished(new SdkStatus(), takePendingFlag());

        } else {
            listener.onSyncRetry(new SdkStatus(), takePendingFlag());
            // The retry runs later outside onResponse's try, so its own SdkException has to be
            // caught and reported here.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendRequest(null);
                    } catch (SdkException e) {
                        listener.onSyncFinished(e.getStatus(), false);
                    }

                }
            }, RETRY_DELAYS_MS[retryCount]);
        }

    }

    /**
     * Must come before any reply is handled, since sendRequest and onResponse use the
     * appInstanceId stored here.
     */
    public void startSync(String appInstanceId, boolean force) throws SdkException {
        this.appInstanceId = appInstanceId;
        this.forceSync = force;
        retryCount = 0;
        sendRequest(null);
    }

    private void sendRequest(JSONArray seBackendResponses) throws SdkException {
        List<FileInfo> fileInfos = loadFileInfos();
        // LC messages are fetched anew each round; once any are sent, the pending flag stays set
        // until DONE, a retry notice or the retry limit reads it.
        JSONArray lcBackendResponses = loadLcMessages();

        if (lcBackendResponses.length() > 0) {
            setPendingFlag(true);
        }

        // seBackendResponses is null on the first request and on retries, and holds the SE
        // handler's results when the previous reply listed SE operations.
        JSONObject syncRequestJson = buildSyncRequest(appInstanceId, forceSync, fileInfos, seBackendResponses, lcBackendResponses);

        httpClient.postJson("synchronize", syncRequestJson, this);
    }

    /**
     * One malformed entry fails the whole list as a GENERAL_ERROR, so no file from that reply is
     * applied.
     */
    List<FileConfig> parseFileInfos(JSONArray fileConfigsJsonArray) throws SdkException {
        List<FileConfig> fileConfigs = new ArrayList<>();
        try {
            for (int i = 0; i < fileConfigsJsonArray.length(); i++) {
                JSONObject fileConfigJson = fileConfigsJsonArray.getJSONObject(i);

                fileConfigs.add(FileConfig.fromJson(fileConfigJson));
            }
        } catch (ConfigParseException | JSONException e) {
            throw ResponseHelper.fromThrowable(e);
        }
        return fileConfigs;
    }

    JSONObject buildSyncRequest(String appInstanceId, boolean forceSync, List<FileInfo> fileInfoList, JSONArray seBackendResponses, JSONArray lcBackendResponses) {
        JSONObject syncContentJson = new JSONObject();

        try {
            JSONObject contentJson = new JSONObject();
            JSONArray fileInfoArray = new JSONArray();

            if (fileInfoList != null && fileInfoList.size() > 0) {
                for (FileInfo fileInfo : fileInfoList) {
                    fileInfoArray.put(FileInfo.toJson(fileInfo));
                }

                contentJson.put("fileInfos", fileInfoArray);
            }

            contentJson.put("forceSync", forceSync);

            syncContentJson.put("syncContent", contentJson);
            syncContentJson.put("mobileAppInstanceId", appInstanceId);
            // org.json's put drops the key for a null value, so "seOperations" is absent when
            // there are no SE results.
            syncContentJson.put("seOperations", seBackendResponses);

            if (lcBackendResponses != null && lcBackendResponses.length() > 0) {
                syncContentJson.put("lcMessages", lcBackendResponses);
            }

        } catch (ConfigParseException | JSONException e)

        {
        }

        return syncContentJson;
    }

    private JSONArray loadLcMessages() throws SdkException {
        JSONArray jsonArray;

        try {
            // Unlike file infos, a failure here aborts the round with a GENERAL_ERROR.
            jsonArray = lcSource.getLcMessages();
        } catch (CoreException e) {
            throw ResponseHelper.fromThrowable(e);
        }

        return jsonArray;
    }

    List<FileInfo> loadFileInfos() {
        List<FileInfo> fileInfos;
        try {
            // A store failure counts as no known files, so the request still goes out, just
            // without fileInfos.
            fileInfos = fileStore.getFileInfos();
        } catch (CoreException ex) {
            fileInfos = new ArrayList<>();
        }
        return fileInfos;
    }

    /**
     * Read-and-clear, so the LC flag is reported once per sync end or retry notice; later calls
     * return false until new messages are sent.
     */
    public boolean takePendingFlag() {
        boolean flag = this.lcMessagesPending;
        this.lcMessagesPending = false;
        return flag;
    }

    private void setPendingFlag(boolean flag) {
        this.lcMessagesPending = flag;
    }
}
