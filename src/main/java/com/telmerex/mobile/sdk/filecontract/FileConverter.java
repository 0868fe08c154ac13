package com.telmerex.mobile.sdk.filecontract;

import com.telmerex.mobile.sdk.model.CallbackException;

import org.json.JSONArray;

/**
 * Maps one JSON array to another; failures are reported as CallbackException.
 */
public interface FileConverter {

    /**
     * Converts the given data.
     *
     * @param input the source
     * @return the converted data as JSONArray
     */
    JSONArray convert(JSONArray input) throws CallbackException;
}
