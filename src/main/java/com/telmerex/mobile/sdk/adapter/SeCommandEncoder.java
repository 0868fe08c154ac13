/*
 * Builds a new JSON array in which each element's seData has been passed through the session's
 * communicatePlugin call, with the element's operationId copied alongside the converted data.
 * Conversion stops at the first element that fails. That failure surfaces as a CallbackException,
 * which is thrown out of convert even though its signature declares no exception.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.filecontract.FileConverter;
import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SdkStatus2.StatusCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes SE commands through the session.
 */
public class SeCommandEncoder implements FileConverter {

    private Callback session;

    public SeCommandEncoder(Callback session) {
        this.session = session;
    }

    /**
     * Convert the data that will be send to the SE
     *
     * @param rawPackage contains payload to SE
     * @return converted JSONArray
     */
    @Override
    public JSONArray convert(JSONArray rawPackage) {
        try {
            JSONArray nativePackage = new JSONArray();
            // Elements are handled in input order, so output index i matches input index i. An
            // empty input gives an empty array.
            for (int i = 0; i < rawPackage.length(); i++) {
                try {
                    JSONObject dataPackage = rawPackage.getJSONObject(i);
                    final String seData = dataPackage.getString("seData");
                    final long operationId = dataPackage.getLong("operationId");
                    String command = session.communicatePlugin(seData);
                    JSONObject nativePackageElement = new JSONObject();
                    nativePackageElement.put("seData", command);
                    nativePackageElement.put("operationId", operationId);
                    nativePackage.put(nativePackageElement);
                } catch (JSONException e) {
                    // A missing or mistyped seData or operationId key ends up here and becomes a
                    // general error with reason code 1. Elements converted before it are
                    // discarded.
                    final String message = "Error while encode se commands";
                    ErrorReason reason = new ErrorReason(1, message);
                    SdkStatus2 status = new SdkStatus2(StatusCode.GENERAL_ERROR, reason);
                    throw new CallbackException(status, e);
                } catch (CoreException e) {
                    throw new CallbackException(e.getStatus(), e);
                }
            }
            return nativePackage;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler accepts the throw.
        // The exception object itself is rethrown unchanged.
        throw (T) thrown;
    }
}
