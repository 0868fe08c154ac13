package com.telmerex.mobile.sdk.backend2;

import android.os.AsyncTask;

import com.telmerex.mobile.sdk.a.ac;
import com.telmerex.mobile.sdk.a.ad;
import com.telmerex.mobile.sdk.a.b;
import com.telmerex.mobile.sdk.a.y;
import com.telmerex.mobile.sdk.callback.ResponseListener;
import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.error.SdkException;
import com.telmerex.mobile.sdk.model3.ErrorDetail;
import com.telmerex.mobile.sdk.model3.SdkStatus;

import java.io.Reader;
import java.security.cert.CertificateException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-shot task. It runs the POST on a background thread and delivers the Result on the main
 * thread.
 */
public class HttpTask extends AsyncTask<Object, Void, Result<JSONObject>>
{
    public final static y JSON_MEDIA_TYPE = y.a("application/json; charset=utf-8");

    private ResponseListener callback;
    private HttpClient clientConfig;

    public HttpTask(HttpClient config, ResponseListener callback)
    {
        this.callback = callback;
        this.clientConfig = config;
    }

    @Override
    protected Result<JSONObject> doInBackground(Object... args)
    {
        return executeRequest(args);
    }

    @Override
    protected void onPostExecute(Result<JSONObject> result)
    {
        deliver(result);
    }

    protected Result<JSONObject> executeRequest(Object... params)
    {
        try {
            // Expects exactly two arguments: the relative URL, then the JSON body. Any other count
            // yields a failed Result instead of an exception.
            if (params.length != 2) {
                return new Result<>(new RuntimeException("Invalid parameters"));
            }
            String relativeUrl = (String) params[0];
            JSONObject json = (JSONObject) params[1];

            ac request = buildRequest(buildUrl(relativeUrl), relativeUrl, json);

            // The header is added here on top of the interceptor registered in HttpClient.
            request = clientConfig.addAuthHeader(request);

            b response = clientConfig.getClient().a(request).a();

            JSONObject responseJson = parseResponse(response, relativeUrl);

            return new Result<>(responseJson);
        } catch (Exception e) {
            // Only the direct cause is checked. A CertificateException nested deeper, or any
            // failure without custom trust, is passed on unchanged.
            if (clientConfig.isCustomTrust() && (e.getCause() instanceof CertificateException)) {
                ErrorDetail errorDetail = new ErrorDetail(ErrorCode.HTTP_SSL_PINNING.getCode(), e.getLocalizedMessage());
                SdkStatus errorInfo = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR, errorDetail);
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

        if (!url.endsWith("/")) {
            url = url + "/";
        }

        // For example, base ".../api" with "synchronize" gives ".../api/Synchronize".
        return url + ResponseHelper.capitalize(relativeUrl);
    }

    JSONObject parseResponse(b response, String relativeUrl) throws SdkException
    {
        // For an unsuccessful HTTP status, the status code itself becomes the error detail code.
        if (!response.c()) {
            String description = String.format("HTTP status code %s (%s) received", response.b(), response.d());

            ErrorDetail errorDetail = new ErrorDetail(response.b(), description);
            SdkStatus errorInfo = new SdkStatus(SdkStatus.StatusCode.BACKEND_HTTP_ERROR, errorDetail);

            throw new SdkException(errorInfo);
        } else if (response.g().b() == 0) {
            ErrorDetail errorDetail = new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(), "Empty response received");
            SdkStatus errorInfo = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR, errorDetail);

            throw new SdkException(errorInfo);
        } else {
            JSONObject responseJson = null;
            try {
                Reader reader = response.g().d();
                // Unparseable text becomes an empty object. Unwrapping it then throws
                // JSONException, reported as INVALID_RESPONSE.
                responseJson = ResponseHelper.parseJsonOrEmpty(readAll(reader));
                // For "synchronize" the payload must sit under the key "synchronizeResponse".
                responseJson = ResponseHelper.unwrapNamed(relativeUrl + "Response", responseJson);
            } catch (JSONException e) {
                ErrorDetail errorDetail = new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(), "Problem parsing/unwrapping response");
                SdkStatus errorInfo = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR, errorDetail);

                throw new SdkException(errorInfo);
            }

            return responseJson;
        }
    }

    private ac buildRequest(String url, String relativeUrl, JSONObject bodyJson) throws JSONException
    {
        // The body is wrapped under a lower-case name, e.g. "synchronizeRequest", even though the
        // URL path is capitalised.
        JSONObject wrappedBodyJson = ResponseHelper.wrapWithName(relativeUrl + "Request", bodyJson);

        ad body_request = ad.a(JSON_MEDIA_TYPE, wrappedBodyJson.toString());

        ac.a builder = new ac.a();

        builder.a(url).a(body_request);

        ac request = builder.a();

        return request;
    }

    private String readAll(Reader reader)
    {
        String content = "";
        // The \A delimiter makes the whole stream one token. An empty stream yields "".
        Scanner scanner = new Scanner(reader).useDelimiter("\\A");
        if (scanner.hasNext()) {
            content = scanner.next();
        }

        return content;
    }
}
