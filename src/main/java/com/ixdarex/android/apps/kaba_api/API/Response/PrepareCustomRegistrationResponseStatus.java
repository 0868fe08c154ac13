/*
 * Status of a registration reply; code stays 0 and description null when the JSON omits them.
 */
package com.ixdarex.android.apps.kaba_api.API.Response;

import com.google.gson.annotations.SerializedName;

public class PrepareCustomRegistrationResponseStatus
{

    @SerializedName("code")
    public  int code = 0;

    @SerializedName("description")
    public String description = null;
}
