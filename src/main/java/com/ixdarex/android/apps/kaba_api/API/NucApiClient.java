package com.ixdarex.android.apps.kaba_api.API;

import com.ixdarex.android.apps.utils.DebugLog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit client for the hotel server. The scalars converter comes first, so the key request's
 * answer is read as a plain String.
 */
public class NucApiClient {

    /**
     * Returns null when the client cannot be built, e.g. for a base URL without a trailing "/".
     */
    public static Retrofit getClient(String baseUrl) {
        try {
            return new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } catch (Exception e) {
            DebugLog.e("NucApiClient", "getClient: " + e);
            return null;
        }
    }
}
