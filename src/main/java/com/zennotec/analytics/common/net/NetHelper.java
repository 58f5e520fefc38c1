/*
 * Posts a listener's event payload to its server URL as a form-encoded HTTP body and reports the
 * outcome through the same listener. The three-argument send builds the body with buildQuery and
 * writes it. It follows at most one redirect by calling itself with isRedirects true, then reads
 * the response with slurp. Results arrive as onSuccess or onError, and closeStream releases the
 * streams and the connection.
 */
package com.zennotec.analytics.common.net;

import android.net.Uri;
import android.text.TextUtils;

import com.zennotec.analytics.common.listener.OnSendDataListener;
import com.zennotec.analytics.common.utils.LogUtils;
import com.zennotec.analytics.common.utils.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

class NetHelper {
    private static final String TAG = "NetHelper";

    public void send(OnSendDataListener onSendDataListener) {
        if (onSendDataListener != null) {
            String serverUrl = onSendDataListener.getServerUrl();
            send(serverUrl, false, onSendDataListener);
        }
    }

    public void send(String serverUrl, boolean isRedirects, OnSendDataListener onSendDataListener) {
        OutputStream out = null;
        InputStream in = null;
        BufferedOutputStream hout = null;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection == null) {
                onSendDataListener.onError(-1, String.format("can not connect %s, it shouldn't happen", url));
                return;
            }
            // The custom socket factory is applied only to HTTPS connections; plain HTTP ignores
            // it.
            if (onSendDataListener.getSslSocketFactory() != null &&
                    connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(onSendDataListener.getSslSocketFactory());
            }
            // Automatic redirects are off; the code below resends the same body to the Location
            // target itself, and does so only once.
            connection.setInstanceFollowRedirects(false);

            String querys = buildQuery(onSendDataListener);
            // An empty or null body means the listener's map held no data, gzip or instant_event
            // value; it is reported as error -1 and nothing is sent.
            if (TextUtils.isEmpty(querys)) {
                onSendDataListener.onError(-1, "unknown net error");
                return;
            }
            // Fixed-length streaming sends the body without buffering it whole, and the declared
            // length matches the UTF-8 bytes written below.
            connection.setFixedLengthStreamingMode(querys.getBytes(StandardCharsets.UTF_8).length);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            out = connection.getOutputStream();
            hout = new BufferedOutputStream(out);
            hout.write(querys.getBytes(StandardCharsets.UTF_8));
            hout.flush();
            int responseCode = connection.getResponseCode();
            LogUtils.i(TAG, "responseCode: " + responseCode);
            // Only the first request may redirect; the recursive call passes isRedirects true, so
            // a second redirect response is read as a plain reply and, being outside 200-299, goes
            // to onError.
            if (!isRedirects && NetworkUtils.needRedirects(responseCode)) {
                String location = NetworkUtils.getLocation(connection, serverUrl);
                if (!TextUtils.isEmpty(location)) {
                    // Streams are closed before recursing so the new request does not keep this
                    // connection open; the finally block still runs after the return.
                    closeStream(hout, out, in, connection);
                    send(location, true, onSendDataListener);
                    return;
                }
            }

            // HttpURLConnection throws FileNotFoundException for error statuses such as 404, so
            // the error stream supplies the body instead.
            try {
                in = connection.getInputStream();
            } catch (FileNotFoundException e) {
                in = connection.getErrorStream();
            }

            final byte[] responseBody = slurp(in);
            in.close();
            in = null;
            String response = new String(responseBody, StandardCharsets.UTF_8);
            // Any 2xx code counts as success and the body is discarded; other codes pass the
            // decoded body as the error message.
            if (responseCode >= 200 && responseCode < 300) {
                onSendDataListener.onSuccess();
            } else {
                onSendDataListener.onError(responseCode, response);
            }
        } catch (Exception e) {
            // Malformed URLs, timeouts and I/O failures all reach the listener as error -1 with
            // the exception message.
            onSendDataListener.onError(-1, "Exception: " + e.getMessage());
        } finally {
            closeStream(hout, out, in, connection);
        }
    }


    /**
     * Builds the form body from the listener's map; absent or empty keys are skipped, so a map
     * without them gives an empty query.
     */
    private String buildQuery(OnSendDataListener onSendDataListener) {
        Uri.Builder builder = new Uri.Builder();
        HashMap<String, String> params = onSendDataListener.getMap();
        String data = params.get("data");
        if (!TextUtils.isEmpty(data)) {
            // crc is String.hashCode of the unencoded data, for example "{}" gives 3938, and it
            // can be negative.
            builder.appendQueryParameter("crc", String.valueOf(data.hashCode()));
            builder.appendQueryParameter("data_list", data);
        }
        String gzip = params.get("gzip");
        if (!TextUtils.isEmpty(gzip)) {
            builder.appendQueryParameter("gzip", gzip);
        }
        String instantEvents = params.get("instant_event");
        if (!TextUtils.isEmpty(instantEvents)) {
            builder.appendQueryParameter("instant_event", instantEvents);
        }
        return builder.build().getEncodedQuery();
    }

    /**
     * Closes each resource on its own and logs any failure, so one failing close does not stop the
     * rest; null arguments are skipped.
     */
    private void closeStream(OutputStream hout, OutputStream out, InputStream in, HttpURLConnection connection) {
        if (null != hout) {
            try {
                hout.close();
            } catch (Exception e) {
                LogUtils.i(TAG, e.getMessage());
            }
        }
        if (null != out) {
            try {
                out.close();
            } catch (Exception e) {
                LogUtils.i(TAG, e.getMessage());
            }
        }
        if (null != in) {
            try {
                in.close();
            } catch (Exception e) {
                LogUtils.i(TAG, e.getMessage());
            }
        }
        if (null != connection) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                LogUtils.i(TAG, e.getMessage());
            }
        }
    }

    /**
     * Reads to end of stream in 8192-byte chunks and returns all bytes; the caller closes the
     * stream.
     */
    private static byte[] slurp(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[8192];
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }
}
