/*
 * Inner registration reply holding a status object and a token string, both left null when the
 * JSON lacks them.
 */
package com.ixdarex.android.apps.kaba_api.API.Response;

import com.google.gson.annotations.SerializedName;

public class PrepareCustomRegistrationResponse
{

    @SerializedName("status")
    public  PrepareCustomRegistrationResponseStatus status = null;

    @SerializedName("token")
    public  String token = null;
}
