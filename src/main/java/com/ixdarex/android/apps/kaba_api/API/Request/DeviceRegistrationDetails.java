/*
 * Request body for registerDevice, wrapping one PrepareCustomRegistrationRequest under the JSON
 * key prepareCustomRegistrationRequest.
 */
package com.ixdarex.android.apps.kaba_api.API.Request;

import com.google.gson.annotations.SerializedName;
import com.ixdarex.android.apps.salto_api.Object.BaseObject;

public class DeviceRegistrationDetails extends BaseObject
{

    @SerializedName("prepareCustomRegistrationRequest")
    public  PrepareCustomRegistrationRequest request = null;

}
