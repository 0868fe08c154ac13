package com.telmerex.mobile.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.json.ResultCode;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal helper class to send requests over a {@link BackendConnection}.
 */
public class BackendRequest {
    private final BackendConnection backend;
    private final ResponseHandler listener;

    /**
     * Main constructor.
     *
     * @param backend  The target backend connection.
     * @param listener Callback listener to call with the result.
     */
    public BackendRequest(BackendConnection backend, ResponseHandler listener) {
        this.backend = backend;
        this.listener = listener;
    }

    /**
     * Prepare an HTTPS request with given data.
     *
     * @param url             The URL to call.
     * @param endpointName    Name of the endpoint (required to properly wrap the data).
     * @param parsedForm      The requests data.
     * @return An initialized HTTPS Request.
     * @throws BackendException In case of any error.
     */
    @SneakyThrows
    private HttpsURLConnection prepareRequest(String url, String endpointName,
            JSONObject parsedForm) {
        try {
            HttpsURLConnection connection = backend.openConnection(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            backend.applyAuthHeader(connection);
            backend.applyUserAgent(connection);

            // The body is wrapped under "<endpoint>Request". Example: endpoint "getStatus" sends
            // {"getStatusRequest": {...}}.
            JSONObject body = JsonUtils.wrapObject(endpointName + "Request", parsedForm);
            // getOutputStream opens the connection, so the request is already sent before send()
            // calls connect().
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(body.toString());
            writer.flush();
            // Closing the writer also closes os. The body must be complete before the response is
            // read.
            writer.close();
            os.close();

            return connection;

        } catch (IOException | JSONException e) {
            String description =
                    String.format("Problem preparing request: '%s'", e.getLocalizedMessage());

            SdkStatus2 status;
            if (e instanceof IOException) {
                ErrorReason reason;
                // SSLHandshakeException is an IOException, so it must be tested first to get the
                // pinning code instead of the network-problem code.
                if (e instanceof SSLHandshakeException) {
                    reason = new ErrorReason(ResultCode.HTTP_SSL_PINNING.getCode(),
                            e.getLocalizedMessage());
                } else {
                    reason = new ErrorReason(ResultCode.HTTP_NETWORK_PROBLEM.getCode(), description);
                }
                // I/O failures map to BACKEND_ERROR. JSON failures from wrapObject map to
                // BACKEND_HTTP_ERROR with GENERAL_ERROR.
                status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, reason);
            } else {
                ErrorReason reason = new ErrorReason(ResultCode.GENERAL_ERROR.getCode(),
                        description);
                status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_HTTP_ERROR, reason);
            }

            throw new BackendException(status);
        }
    }

    /**
     * Extract a response code (999, if something went wrong).
     *
     * @param connection The target connection.
     * @return The HTTP response status code (or 999, if there is none).
     */
    private int getResponseCode(HttpsURLConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            // getResponseCode returns -1 when the response is not valid HTTP. Both that case and
            // any exception become 999, which parseResponse reports as a non-200 status.
            return responseCode != -1 ? responseCode : 999;
        } catch (Exception cause) {
            return 999;
        }
    }

    /**
     * Extract a response message, like 'OK' (or 'unknown response' in case of error).
     *
     * @param connection The target connection.
     * @return The HTTP response status message.
     */
    private String getResponseMessage(HttpsURLConnection connection) {
        try {
            String responseMessage = connection.getResponseMessage();
            return responseMessage != null ? responseMessage : "unknown response";
        } catch (Exception e) {
            return "unknown response";
        }
    }

    /**
     * Extract a correlation-id (or 'Not supplied by TS' if there is none).
     *
     * @param connection The target connection.
     * @return The correlation-id.
     */
    private String getCorrelationId(HttpsURLConnection connection) {
        String correlationId = connection.getHeaderField("X-Correlation-Id");
        return correlationId != null ? correlationId : "Not supplied by TS";
    }

    /**
     * Extract the raw body from an input stream (empty, if network goes down).
     *
     * @param is The input stream.
     * @return The body as String (empty if connection aborts).
     */
    private String readBody(Reader is) {
        // "\\A" matches only at the start of input, so the single token is the whole stream. An
        // empty stream gives "".
        Scanner body = new Scanner(is).useDelimiter("\\A");
        return body.hasNext() ? body.next() : "";
    }

    /**
     * Raw send call for a backend request.
     *
     * @param endpointName Target endpoint.
     * @param parsedForm   Data to transmit to the backend.
     */
    protected void send(String endpointName, JSONObject parsedForm) {
        // prepare executor to asynchronously handle request (and prepare main thread handler)
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // A new single-thread executor per request runs the blocking network work off the calling
        // thread. The result is handed back on the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());

        // initialize the network communication
        executor.execute(() -> {
            // prepare connection
            ApiResult result;
            // Every failure in this block becomes an error ApiResult rather than escaping the
            // executor. This includes a BackendException from prepareRequest or parseResponse.
            try {
                final String url = buildUrl(endpointName);
                final HttpsURLConnection connection = prepareRequest(url, endpointName, parsedForm);

                // perform request
                connection.connect();

                // parse result
                int responseCode = getResponseCode(connection);
                String responseMessage = getResponseMessage(connection);
                String correlationId = getCorrelationId(connection);
                String body = "";
                // The body is only read for HTTP 200. For other codes it stays empty and
                // parseResponse reports the status code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (Reader reader = new InputStreamReader(connection.getInputStream(),
                            StandardCharsets.UTF_8)) {
                        body = readBody(reader);
                    }
                }
                connection.disconnect();
                JSONObject parsedResult = parseResponse(responseCode, responseMessage, body,
                        endpointName);

                result = new ApiResult(parsedResult);
                // The correlation id replaces the default message, so a successful result carries
                // the id or "Not supplied by TS".
                result.setMessage(correlationId);
            } catch (Exception e) {
                result = new ApiResult(e);
            }
            // result is assigned in two branches, so it is not effectively final, and the lambda
            // needs this final copy.
            final ApiResult runnableResult = result;

            // forward result to callback
            handler.post(() -> listener.handle(runnableResult));
        });
        executor.shutdown();
    }

    /**
     * Add the destination at the end of a request URL.
     *
     * @param destination The target endpoint.
     * @return The final target URL.
     */
    String buildUrl(String destination) {
        String url = backend.getBaseUrl();
        // A slash is added only when the base lacks one. Example: base ".../api" and endpoint
        // "getStatus" give ".../api/GetStatus".
        if (!url.endsWith("/")) {
            url += "/";
        }
        return url + JsonUtils.capitalize(destination);
    }

    /**
     * Internal helper to parse backend responses.
     *
     * @param statusCode    Response code of the backend.
     * @param statusMessage Response message of the backend.
     * @param body          JSON data received from backend.
     * @param destination   Name of the endpoint (required to unwrap the data).
     * @return The parsed form of the JSON object.
     * @throws BackendException In case of any backend related problems.
     */
    JSONObject parseResponse(int statusCode, String statusMessage, String body,
            String destination) throws BackendException {
        // HTTP 200 - OK
        if (statusCode == HttpURLConnection.HTTP_OK) {
            if (!body.isEmpty()) {
                try {
                    JSONObject rawResult = JsonUtils.parseObject(body);
                    // parseObject returns an empty object for invalid JSON, so a malformed body
                    // fails here in unwrapObject. It gets the same parsing error as a missing
                    // "<destination>Response" wrapper.
                    return JsonUtils.unwrapObject(destination + "Response", rawResult);
                } catch (JSONException e) {
                    ErrorReason reason = new ErrorReason(ResultCode.INVALID_RESPONSE.getCode(),
                            "Problem parsing/unwrapping response");
                    SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, reason);
                    throw new BackendException(status);
                }
            }

            // This is reached only for a 200 response with an empty body.
            ErrorReason reason = new ErrorReason(ResultCode.INVALID_RESPONSE.getCode(),
                    "Empty response received");
            SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, reason);
            throw new BackendException(status);
        }

        // any other problem
        String description = String.format(Locale.ENGLISH, "HTTP status code '%d' (%s) received",
                statusCode, statusMessage);
        // The HTTP status itself becomes the reason code, for example 404 or the 999 fallback.
        ErrorReason reason = new ErrorReason(statusCode, description);
        SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_HTTP_ERROR, reason);
        throw new BackendException(status);
    }
}
