/*
 * Builds a Retrofit instance whose OkHttp client puts one Authorization header, computed once from
 * user and password, on every request, and parses answers with Gson. Any exception while building
 * is logged and turned into a null return, so callers must check for null.
 */
package com.ixdarex.android.apps.kaba_api.API;

import com.ixdarex.android.apps.utils.DebugLog;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the pre-registration server: every request carries Basic auth.
 */
public class TelmerexApiClient {

    /**
     * Returns null when the client cannot be built, e.g. for a base URL without a trailing "/".
     */
    public static Retrofit getClient(String baseUrl, String user, String password) {
        try {
            // OkHttp's Credentials.basic yields "Basic " followed by the Base64 of
            // "user:password".
            final String credentials = Credentials.basic(user, password);
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // header() replaces any Authorization header already on the request
                            // instead of adding a second one.
                            return chain.proceed(chain.request().newBuilder()
                                    .header("Authorization", credentials).build());
                        }
                    })
                    .build();
            return new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } catch (Exception e) {
            DebugLog.e("TelmerexApiClient", "getClient: " + e);
            return null;
        }
    }
}
