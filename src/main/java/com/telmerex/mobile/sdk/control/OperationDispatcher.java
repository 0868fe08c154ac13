/*
 * Routes one JSON service request to the file command named by its "operation" field and returns
 * that command's JSON reply. It gets the LC connection context from the registry, marks it as
 * waiting for an answer, and checks apiVersion and caller. It then calls the deploy, read, write
 * or delete command with the file manager, registry and context. The pending-answer flag is
 * cleared on both the normal and the error path, and every failure becomes an error reply, so
 * dispatch returns a JSONObject rather than throwing.
 */
package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.filecommand.DeployCommand;
import com.telmerex.mobile.sdk.filecommand.FileDeleter;
import com.telmerex.mobile.sdk.filecommand.ReadCommand;
import com.telmerex.mobile.sdk.filecommand.WriteCommand;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;

import org.json.JSONObject;

/**
 * Helper class taking service operation data, executing and returning the result data.
 */
public class OperationDispatcher {

    private RfStateManager registry;
    private FileObjectManager channel;

    public OperationDispatcher(final FileObjectManager channel, final RfStateManager registry) {
        this.channel = channel;
        this.registry = registry;
    }

    public JSONObject dispatch(final JSONObject request) {

        // This value is used if an error happens before the operation name is parsed from the request
        String operationName = "Unknown Operation";

        // get the appropriate context...
        ConnectionContext context = this.registry.getInterface(PluginInterfaceSource.LC);
        if (context == null) {

            // Thrown and caught at once so a missing context is reported in the same error-reply
            // format, under the placeholder operation name.
            try {
                throw new SdkException2(ResultCode.GENERAL_ERROR, "No context found");
            } catch (Exception e) {
                return JsonResponses.errorResponse(operationName, e);
            }
        }

        try {
            context.setPendingAnswer(true);

            JSONObject response;

            // Extract and check operation name, caller, and apiVersion parameters
            // Note: At this point, no content of the request is validated besides operation, caller, and apiVersion
            operationName = request.optString("operation", "EMPTY");
            String callerString = request.optString("caller");

            // Long.MAX_VALUE marks a missing or unparsable apiVersion; that case and any version
            // other than 3 both fail with WRONG_API_VERSION.
            long defaultApiVersion = Long.MAX_VALUE;
            long apiVersion = request.optLong("apiVersion", defaultApiVersion);

            if (apiVersion == defaultApiVersion) {
                throw new SdkException2(ResultCode.WRONG_API_VERSION, this.registry.getPrimaryBuffer());
            } else if (apiVersion != 3) {
                throw new SdkException2(ResultCode.WRONG_API_VERSION, this.registry.getPrimaryBuffer());
            }

            // valueOf("LC").name() yields "LC", so the caller must be exactly that string;
            // optString gives an empty string when the key is absent.
            if (callerString == null || !callerString.equals(CallerType.valueOf("LC").name())) {
                throw new SdkException2(ResultCode.INVALID_PARAMETER, "Invalid Caller");
            }

            // Store the processed operation name for the error handler
            if (operationName == null || operationName.equals("EMPTY")) {
                // Set before throwing so the error reply names this placeholder instead of
                // "EMPTY".
                operationName = "LC_UNKNOWN";
                throw new SdkException2(ResultCode.INVALID_PARAMETER, "Invalid Operation");
            }

            switch (operationName) {
                case "LC_DEPLOY_2":
                    response = DeployCommand.deploy(request, this.channel, this.registry, context);
                    break;

                case "LC_READ_2":
                    response = ReadCommand.read(request, this.channel, this.registry, context);
                    break;

                case "LC_WRITE":
                    response = WriteCommand.write(request, this.channel, this.registry, context);
                    break;

                case "LC_DELETE_2":
                    response = FileDeleter.deleteFiles(request, this.channel, this.registry, context);
                    break;

                // An unknown name produces an error reply without throwing, so execution still
                // reaches the pending-answer reset below.
                default:
                    response = JsonResponses.errorResponse(operationName,
                                                           new SdkException2(ResultCode.UNKNOWN_OPERATION,
                                                                            operationName));
                    break;
            }

            // reset the pending answer...
            context.setPendingAnswer(false);

            return response;
        } catch (Exception e) {

            // Clears the flag set at the start so the context is not left marked as waiting after
            // a failed command.
            if (context != null) context.setPendingAnswer(false);

            return JsonResponses.errorResponse(operationName, e);
        }
    }
}
