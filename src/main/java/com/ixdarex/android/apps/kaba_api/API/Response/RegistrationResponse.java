/*
 * Reply type of registerDevice: a request id plus the nested prepareCustomRegistrationResponse,
 * whose status and token callers reach through the response field.
 */
package com.ixdarex.android.apps.kaba_api.API.Response;

import com.google.gson.annotations.SerializedName;
import com.ixdarex.android.apps.salto_api.Object.BaseObject;

public class RegistrationResponse extends BaseObject
{

    @SerializedName("requestId")
    public  String requestId = null;
    @SerializedName("prepareCustomRegistrationResponse")
    public PrepareCustomRegistrationResponse response = null;

}
