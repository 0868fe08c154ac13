/*
 * Parses the IsValidRequest flag of a key-request reply, which stays false when the JSON omits it.
 */
package com.ixdarex.android.apps.kaba_api.API.Response;

import com.google.gson.annotations.SerializedName;
import com.ixdarex.android.apps.salto_api.Object.BaseObject;

public class RequestKeyResponse extends BaseObject
{

    @SerializedName("IsValidRequest")
    public boolean isValidRequest = false;

}
