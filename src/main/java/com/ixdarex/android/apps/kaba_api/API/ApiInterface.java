/*
 * Declares a Retrofit service with two JSON POST calls: one requests a key from guest reservation
 * details, and one prepares a device registration whose reply parses into RegistrationResponse.
 */
package com.ixdarex.android.apps.kaba_api.API;

import com.ixdarex.android.apps.kaba_api.API.Request.DeviceRegistrationDetails;
import com.ixdarex.android.apps.kaba_api.API.Request.GuestDetails;
import com.ixdarex.android.apps.kaba_api.API.Response.RegistrationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiInterface
{
    /**
     * The path is relative, so Retrofit resolves it against the client's base URL, and the reply
     * body is kept as a String.
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/v1/requestkey")
    Call<String> requestKey(@Body GuestDetails guestDetails);

    @Headers({"Content-Type: application/json"})
    @POST("public/mobileappserver/PrepareCustomRegistration")
    Call<RegistrationResponse> registerDevice(@Body DeviceRegistrationDetails deviceRegistrationDetails);
}
