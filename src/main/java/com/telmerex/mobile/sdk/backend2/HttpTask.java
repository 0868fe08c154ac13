/*
 * Runs one JSON POST to the backend off the main thread and hands a Result back to a listener on
 * the main thread. executeRequest wraps the body under "<relativeUrl>Request", posts it to the
 * base URL joined with the capitalized relative URL, and unwraps the reply from
 * "<relativeUrl>Response"; HttpClient supplies the base URL, the auth header and the configured
 * OkHttp client. Failures come back as a Result holding the exception instead of being thrown, so
 * deliver still runs.
 */
package com.telmerex.mobile.sdk.backend2;

import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import java.io.Reader;
import java.security.cert.CertificateException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<Object, Void, Result<JSONObject>>
{
    public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private ResponseListener callback;
    private HttpClient clientConfig;

    public HttpTask(HttpClient config, ResponseListener callback)
    {
        this.callback = callback;
        this.clientConfig = config;
    }

    /**
     * Runs on AsyncTask's worker thread, so the blocking execute() call below stays off the UI
     * thread.
     */
    @Override
    protected Result<JSONObject> doInBackground(Object... args)
    {
        return executeRequest(args);
    }

    /**
     * AsyncTask calls this on the main thread with what doInBackground returned, so the listener
     * runs there.
     */
    @Override
    protected void onPostExecute(Result<JSONObject> result)
    {
        deliver(result);
    }

    protected Result<JSONObject> executeRequest(Object... params)
    {
        try {
            // Arguments arrive untyped through execute(relativeUrl, bodyJson); any other count
            // becomes an error Result before the casts are tried.
            if (params.length != 2) {
                return new Result<>(new RuntimeException("Invalid parameters"));
            }
            String relativeUrl = (String) params[0];
            JSONObject json = (JSONObject) params[1];

            Request request = buildRequest(buildUrl(relativeUrl), relativeUrl, json);

            // The header is sent up front; since it then already equals the token, HttpClient's
            // authenticator returns null on a 401 and the status surfaces as an HTTP error in
            // parseResponse.
            request = clientConfig.addAuthHeader(request);

            Response response = clientConfig.getClient().newCall(request).execute();

            JSONObject responseJson;
            // Closing in finally releases the connection even when parseResponse throws.
            try {
                responseJson = parseResponse(response, relativeUrl);
            } finally {
                response.close();
            }

            return new Result<>(responseJson);
        } catch (Exception e) {
            // With custom trust, a certificate failure carried as the cause is reported as an SSL
            // pinning error; other exceptions go back as they are and are classified later by
            // ResponseHelper.
            if (clientConfig.isCustomTrust() && (e.getCause() instanceof CertificateException)) {
                ErrorReason errorDetail = new ErrorReason(ErrorCode.HTTP_SSL_PINNING.getCode(), e.getLocalizedMessage());
                SdkStatus2 errorInfo = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, errorDetail);
                SdkException sdkException = new SdkException(errorInfo);
                return new Result<>(sdkException);
            } else {
                return new Result<>(e);
            }
        }
    }

    protected void deliver(Result<JSONObject> result)
    {
        callback.onResponse(result);
    }

    String buildUrl(String relativeUrl)
    {
        String url = clientConfig.getBaseUrl();

        // Example: base "host/api" with "synchronize" gives "host/api/Synchronize"; a base already
        // ending in a slash gets no second one.
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        return url + ResponseHelper.capitalize(relativeUrl);
    }

    JSONObject parseResponse(Response response, String relativeUrl) throws SdkException
    {
        if (!response.isSuccessful()) {
            String description = String.format("HTTP status code %s (%s) received", response.code(), response.message());

            ErrorReason errorDetail = new ErrorReason(response.code(), description);
            SdkStatus2 errorInfo = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_HTTP_ERROR, errorDetail);

            throw new SdkException(errorInfo);
        } else if (response.body().contentLength() == 0) {
            ErrorReason errorDetail = new ErrorReason(ErrorCode.INVALID_RESPONSE.getCode(), "Empty response received");
            SdkStatus2 errorInfo = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, errorDetail);

            throw new SdkException(errorInfo);
        } else {
            JSONObject responseJson = null;
            try {
                Reader reader = response.body().charStream();
                responseJson = ResponseHelper.parseJsonOrEmpty(readAll(reader));
                // The payload must sit under the uncapitalized name plus "Response", e.g.
                // "synchronizeResponse"; a missing key throws JSONException and becomes
                // INVALID_RESPONSE.
                responseJson = ResponseHelper.unwrapNamed(relativeUrl + "Response", responseJson);
            } catch (JSONException e) {
                ErrorReason errorDetail = new ErrorReason(ErrorCode.INVALID_RESPONSE.getCode(), "Problem parsing/unwrapping response");
                SdkStatus2 errorInfo = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, errorDetail);

                throw new SdkException(errorInfo);
            }

            return responseJson;
        }
    }

    private Request buildRequest(String url, String relativeUrl, JSONObject bodyJson) throws JSONException
    {
        JSONObject wrappedBodyJson = ResponseHelper.wrapWithName(relativeUrl + "Request", bodyJson);

        RequestBody body_request = RequestBody.create(JSON_MEDIA_TYPE, wrappedBodyJson.toString());

        Request.Builder builder = new Request.Builder();

        builder.url(url).post(body_request);

        Request request = builder.build();

        return request;
    }

    private String readAll(Reader reader)
    {
        String content = "";
        // The \A delimiter matches only at the start of input, so the whole stream is read as one
        // token; an empty stream leaves the result "".
        Scanner scanner = new Scanner(reader).useDelimiter("\\A");
        if (scanner.hasNext()) {
            content = scanner.next();
        }

        return content;
    }
}
