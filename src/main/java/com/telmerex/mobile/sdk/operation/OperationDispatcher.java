package com.telmerex.mobile.sdk.operation;

import com.telmerex.mobile.sdk.control.CallerType;
import com.telmerex.mobile.sdk.control.ResultCode;
import com.telmerex.mobile.sdk.handler.DeleteOperation;
import com.telmerex.mobile.sdk.handler.DeployOperation;
import com.telmerex.mobile.sdk.handler.ReadOperation;
import com.telmerex.mobile.sdk.handler.WriteOperation;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import org.json.JSONObject;

/**
 * Accepts a JSON object containing all the mandatory information
 * an LC operation (Deploy, Delete, Read or Write) requires for its execution and dispatches them
 * to the associated implemented functions.
 *
 */
public class OperationDispatcher {
    private ReaderConfig settings;
    private Session session;

    /**
     * Creates an operation dispatcher which is to be used to execute the LC operations
     * {@code operation} containing the plugin's reader settings {@code settings}
     * that are configured for the current plugin.
     *
     * @param settings the reader settings that are configured for the {@code operation} to be executed.
     * @param session the session the operations are executed in.
     */
    public OperationDispatcher(ReaderConfig settings, Session session) {
        this.settings = settings;
        this.session = session;
    }

    /**
     * Takes a JSON encapsulated LC operation's code and executes the associated function.
     *
     * @param request the JSON encoded LC operation to be executed. The request is to be
     *                formatted like:
     *                {
     *                  "operation": "request to be made : e.g. LC_WRITE",
     *                  "apiVersion": 3,
     *                  "caller": "LC",
     *                  ...operation's specific parameters
     *                }
     * @return the response to the request as a JSON object. If an error occurred, the status and its
     * code are returned by a JSON object like:
     *                  {
     *                  "operation": "request that was made : e.g. LC_WRITE",
     *                  "status": {
     *                      "code": 0,
     *                      "description" : "textual representation of status code",
     *                      "info" : "optional textual information to status code"
     *                  }
     *                  If a request was successful, the operation's specific parameters are returned.
     */
    public JSONObject dispatch(JSONObject request) {
        // Stays as this label when request itself is null: calling optString on it throws before
        // assignment, and the catch reports it under this name.
        String operation = "Unknown Operation";
        JSONObject result = null;

        try {
            // Read first so every later error response names the requested operation.
            operation = request.optString("operation", "EMPTY");

            String caller = request.optString("caller");
            // Long.MAX_VALUE marks a missing or non-numeric apiVersion; a request sending that
            // exact value is treated the same way.
            long version = request.optLong("apiVersion", Long.MAX_VALUE);

            if (version == Long.MAX_VALUE) {
                throw new LcException(ResultCode.INVALID_PARAMETER, "Invalid API Version");
            }

            // The version is checked before caller and operation, so a request wrong in several
            // ways reports the version error.
            if (version != 3L) {
                throw new LcException(ResultCode.WRONG_API_VERSION, session.getLastResponse());
            }

            if ((caller == null) || !caller.equals(CallerType.LC.name())) {
                throw new LcException(ResultCode.INVALID_PARAMETER, "Invalid Caller");
            }

            if ((operation == null) || operation.equals("EMPTY")) {
                // Set before throwing so the error response reports LC_UNKNOWN rather than the
                // internal default.
                operation = "LC_UNKNOWN";
                throw new LcException(ResultCode.INVALID_PARAMETER, "Invalid Operation");
            }

            switch (operation) {
                case "LC_DEPLOY_2":
                    result = DeployOperation.execute(request, settings, session);
                    break;
                case "LC_READ_2":
                    result = ReadOperation.execute(request, settings);
                    break;
                case "LC_WRITE":
                    result = WriteOperation.execute(request, settings);
                    break;
                case "LC_DELETE_2":
                    result = DeleteOperation.execute(request, settings, session);
                    break;
                case "LC_UNKNOWN":
                default:
                    // An unrecognised name is answered with UNKNOWN_OPERATION and the name as
                    // info, without throwing.
                    result = ResponseBuilder.errorResponse(operation, new LcException(ResultCode.UNKNOWN_OPERATION, operation));
                    break;
            }
        } catch (Exception e) {
            // Any exception, including one from a handler, becomes an error response, so dispatch
            // never throws.
            result = ResponseBuilder.errorResponse(operation, e);
        }
        return result;
    }
}
