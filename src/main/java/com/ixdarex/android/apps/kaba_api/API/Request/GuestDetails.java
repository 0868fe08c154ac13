/*
 * Request body for requestKey describing the device and the guest's reservation; Gson writes each
 * field under the capitalized key in its annotation, so lastName becomes LastName.
 */
package com.ixdarex.android.apps.kaba_api.API.Request;

import com.google.gson.annotations.SerializedName;
import com.ixdarex.android.apps.salto_api.Object.BaseObject;

public class GuestDetails extends BaseObject
{

    @SerializedName("AppDeviceUniqueId")
    public  String appDeviceUniqueId = null;

    @SerializedName("ReservationNumber")
    public String reservationNumber = null;

    @SerializedName("RoomNumber")
    public String roomNumber = null;

    @SerializedName("LastName")
    public String lastName = null;


}
