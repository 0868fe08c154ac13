/*
 * Runs a multi-round file synchronisation with the backend. buildSyncRequest produces the request
 * body and records the instance id. Each reply reaching handle stores the received file packages
 * in the FileAccess store, converts any seOperations through the FileConverter and saves the new
 * metadata version. When the reply's done value is 0 the RfCallback gets a success status;
 * otherwise the converted operations go back in a new synchronizeNeonFiles request after done
 * milliseconds, with this object again as the response handler, so rounds repeat until done is 0
 * or an error stops them. Errors reach the listener through onStatus, and CORE_ERROR ones are also
 * passed to reportError.
 */
package com.telmerex.mobile.sdk.callback;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.filecontract.FileAccess;
import com.telmerex.mobile.sdk.filecontract.FileConverter;
import com.telmerex.mobile.sdk.json.DataPackage;
import com.telmerex.mobile.sdk.json.FileMetadata;
import com.telmerex.mobile.sdk.listener.RfCallback;
import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.network.ApiResult;
import com.telmerex.mobile.sdk.network.BackendConnection;
import com.telmerex.mobile.sdk.network.JsonUtils;

/**
 * Handles the synchronizeNeonFiles request and its responses.
 */
public class SyncTask extends BaseResponseHandler implements ResponseHandler {

    /**
     * May be null; each callback checks it first.
     */
    private final RfCallback listener;

    private final FileAccess metadataStore;

    private final FileConverter seClient;

    private String instanceId;

    /**
     * Bound to the main looper, so delayed follow-up requests and their error callbacks run on the
     * main thread, whichever thread built this task.
     */
    private final Handler handler;

    private final BackendConnection dispatcher;

    public SyncTask(final BackendClient backendClient, final RfCallback listener, final FileAccess metadataStore, final FileConverter seClient, final BackendConnection dispatcher) {
        super(backendClient);

        this.listener = listener;
        this.metadataStore = metadataStore;
        this.seClient = seClient;
        this.handler = new Handler(Looper.getMainLooper());
        this.dispatcher = dispatcher;
    }

    private void requestSync(final String instanceId, final JSONArray seOperations) throws JSONException {
        // Follow-up rounds always send forceSync as false.
        final JSONObject object = buildSyncRequest(instanceId, false, seOperations);
        this.dispatcher.sendRequest("synchronizeNeonFiles", object, this);
    }

    private List parseFiles(final JSONArray packages) {

        final List<DataPackage> files = new ArrayList<>();

        try {
            for (int i = 0; i < packages.length(); i++) {
                files.add(DataPackage.fromJson(packages.getJSONObject(i)));
            }

        } catch (Exception e) {
            // A single malformed package aborts the whole parse; the wrapped error is thrown
            // unchecked and ends up in handle's catch block.
            throw sneakyThrow(JsonUtils.wrapError(e));
        }

        return files;
    }

    private void applyFiles(final List files) throws BackendException {
        // Stops at the first file the store rejects. Files stored before it are not undone here,
        // and the metadata version is not advanced.
        for (final DataPackage file : (List<DataPackage>) files) {
            try {
                this.metadataStore.setState(file);
            } catch (Exception e) {
                final SdkStatus2 status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                throw new BackendException(status);
            }
        }
    }

    private JSONArray processOperations(final JSONArray operations) throws BackendException {
        try {
            return this.seClient.convert(operations);
        } catch (CallbackException e) {
            throw JsonUtils.wrapException(e);
        }
    }


    public JSONObject buildSyncRequest(final String instanceId, final boolean forceSync, final JSONArray seOperations) throws JSONException {

        final JSONObject data = new JSONObject();

        this.instanceId = instanceId;

        final long version = this.metadataStore.getVersion();

        data.put("mobileAppInstanceId", this.instanceId);
        data.put("metadataVersion", version);
        data.put("forceSync", forceSync);
        // Only when the stored metadata version is 1 is the local file history sent as
        // migrationInfos. Entries whose toJson returns null are skipped, and any exception drops
        // the array as a whole.
        if (version == 1) {
            try {
                final List<FileMetadata> history = this.metadataStore.getHistory();
                final JSONArray migrationInfos = new JSONArray();
                for (int i = 0; i < history.size(); i++) {
                    final JSONObject fileObject = history.get(i).toJson(history.get(i));
                    if (fileObject != null) {
                        migrationInfos.put(fileObject);
                    }
                }
                data.put("migrationInfos", migrationInfos);
            } catch (Exception e) {
                // migration infos are left out on failure
            }

        }
        // A null seOperations removes the key, so rounds with nothing to send carry no
        // seOperations field.
        data.put("seOperations", seOperations);

        return data;
    }

    /**
     * handle the response of the backend
     * <p>
     * if all process done ==> notify callback with success or error
     * <p>
     * if not all process done ==> schedule delayed an additional request
     *
     * @param result The response
     */
    @Override
    public void handle(final ApiResult result) {

        BackendException backendException = null;

        JSONObject syncObject = null;

        try {
            syncObject = parseResponse(result);
        } catch (BackendException be) {
            backendException = be;
        }

        if (backendException == null) {
            try {
                // getInt and getLong throw when done or metadataVersion is missing, so such a
                // reply goes through the CORE_ERROR classification below; files and seOperations
                // are optional.
                final int done = syncObject.getInt("done");
                final long metadataVersion = syncObject.getLong("metadataVersion");
                final JSONArray packages = syncObject.optJSONArray("files");

                // parse packages
                List files = new ArrayList();
                if (packages != null) {
                    files.addAll(parseFiles(packages));
                }

                JSONArray newOperations;

                // get seOperations if property exists
                JSONArray seOperations = syncObject.optJSONArray("seOperations");
                // An empty array counts as no operations, which leaves newOperations null.
                final boolean containsOperations = seOperations != null && seOperations.length() > 0 ? true : false;

                applyFiles(files);

                newOperations = null;
                if (containsOperations) {
                    newOperations = processOperations(seOperations);
                }

                // Reached only after every file is applied and every operation converted, so a
                // failure in those steps never calls setVersion.
                this.metadataStore.setVersion(metadataVersion);

                if (done == 0) {
                    if (this.listener != null) {
                        this.listener.onStatus(new SdkStatus2());
                    }
                } else {
                    final JSONArray finalNewOperations = newOperations;
                    // the value of "done" is used as delay for the next request
                    this.handler.postDelayed(() -> {
                        try {
                            // Reuses the instance id recorded by the first buildSyncRequest call.
                            requestSync(SyncTask.this.instanceId, finalNewOperations);
                        } catch (Exception e) {
                            try {

                                // Failures sending the follow-up go straight to the listener;
                                // unlike failures inside handle, they are not passed to
                                // reportError.
                                final SdkStatus2 status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                                throw new BackendException(status);
                            } catch (BackendException be) {
                                if (SyncTask.this.listener != null) {
                                    SyncTask.this.listener.onStatus(be.getStatus());
                                }
                            }
                        }
                    }, done);
                }
            } catch (Exception e) {
                try {

                    // Every exception from this block is passed through classifyError with
                    // CORE_ERROR, including BackendExceptions from applyFiles and
                    // processOperations.
                    final SdkStatus2 status = JsonUtils.classifyError(SdkStatus2.StatusCode.CORE_ERROR, e);
                    throw new BackendException(status);
                } catch (BackendException be) {
                    backendException = be;
                }
            }
        }

        if (backendException != null) {

            if (backendException.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(this.instanceId, result.getMessage(), backendException);
            }

            if (this.listener != null) {
                this.listener.onStatus(backendException.getStatus());
            }
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
