/*
 * Holds the Success flag of an unregistration reply, which is false unless the JSON sets it true.
 */
package com.ixdarex.android.apps.kaba_api.API.Response;

import com.google.gson.annotations.SerializedName;
import com.ixdarex.android.apps.salto_api.Object.BaseObject;

public class UnregistrationResponse extends BaseObject
{

    @SerializedName("Success")
    public boolean success = false;

}
