/*
 * Inner registration payload carrying only the public registration id sent by registerDevice.
 */
package com.ixdarex.android.apps.kaba_api.API.Request;

import com.google.gson.annotations.SerializedName;

public class PrepareCustomRegistrationRequest
{
    @SerializedName("publicRegistrationId")
    public String publicRegistrationId = null;
}
