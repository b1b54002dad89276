/*
 * Runs the analytics network calls for the SDK on a named worker thread. initHandler fetches the
 * remote analytics config when NorratiaAnalytics says a refresh is due, and passes the parsed
 * values back through updateConfig. sendAnalytics posts six counters taken from a Bundle and calls
 * onDataUploaded after a successful reply. Both calls go through postWithRetry. It builds the
 * request with ApiRequests.createPostRequest and may return null or a non-200 response, so each
 * caller checks both.
 */
package com.norratia.android;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

final public class AnalyticsThread extends WorkerThread {
    /**
     * Total number of attempts postWithRetry makes in one call, counting the first try. It is
     * static, so every call shares it.
     */
    private static int maxRetries = 5;
    /**
     * Used as both the connect timeout and the socket read timeout, in milliseconds, on each
     * client that postWithRetry creates.
     */
    private static int timeoutMillis = 20000;

    public AnalyticsThread() {
        super("vidcap-analytics");
    }

    /**
     * Supplies the handler for this worker, built on this thread's looper with a reference back to
     * this thread.
     */
    @Override
    protected WorkerHandler createWorkerHandler() {
        return new PlayerHandler(getLooper(), this);
    }

    /**
     * Does nothing unless NorratiaAnalytics reports that a refresh is due. A null response or any
     * status other than 200 also leaves the stored config unchanged, and no fallback is applied.
     */
    public void initHandler() {
        HttpResponse response;
        Boolean getConfig = NorratiaAnalytics.shouldRefreshConfig();
        if (getConfig) {
            response = postWithRetry("analyticsConfig");
            if (response != null) {
                int status = response.getStatusLine().getStatusCode();
                if (status == 200) {
                    try {
                        // Lines are joined with no separator between them. This is harmless for a
                        // JSON body, because newlines between JSON tokens carry no meaning.
                        BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        StringBuilder total = new StringBuilder();
                        String line = null;
                        while ((line = r.readLine()) != null) {
                            total.append(line);
                        }

                        JSONObject json = new JSONObject(total.toString());
                        final long timestamp = json.getLong("config_time_interval");
                        final int sampleRate = json.getInt("data_sample_rate");
                        // The first argument is 10000 divided by data_sample_rate using integer
                        // division: a rate of 100 gives 100, and a rate of 3 gives 3333. A rate of
                        // 0 throws ArithmeticException and lands in the fallback below.
                        NorratiaAnalytics.updateConfig(10000 / sampleRate, timestamp);
                    } catch (Exception e) {
                        Norratia.NorratiaLogger.error("Error parsing response object from analytics configuration.");
                        e.printStackTrace();
                        // Reached on any read failure, malformed JSON, a missing field or a zero
                        // sample rate. In each of these cases the fixed fallback pair is stored.
                        NorratiaAnalytics.updateConfig(Integer.MAX_VALUE, 86400L);
                    }
                }
            }
        }

    }

    /**
     * The Bundle should hold all six counters as strings. A missing key makes Bundle.getString
     * return null, so that pair is sent with a null value.
     */
    public void sendAnalytics(Bundle data) {
        Boolean uploadData = NorratiaAnalytics.shouldUploadData();
        if (uploadData) {
            HttpResponse response = postWithRetry("analyticsData",
                    new BasicNameValuePair("recording_count", data.getString("recording_count")),
                    new BasicNameValuePair("ui_open_count", data.getString("ui_open_count")),
                    new BasicNameValuePair("replay_count", data.getString("replay_count")),
                    new BasicNameValuePair("share_count", data.getString("share_count")),
                    new BasicNameValuePair("video_view_count", data.getString("video_view_count")),
                    new BasicNameValuePair("data_sample_rate", data.getString("data_sample_rate"))
            );

            if (response != null) {
                int status = response.getStatusLine().getStatusCode();
                if (status == 200) {
                    NorratiaAnalytics.onDataUploaded();
                }
            }
        }
    }

    /**
     * The caller's pairs go first in the body, and createPostRequest then appends the common
     * parameters. The same request object is sent on every attempt, with no pause between
     * attempts.
     */
    private static HttpResponse postWithRetry(String urlKey, NameValuePair... optionalParams) {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        for (NameValuePair param : optionalParams) {
            nvp.add(param);
        }

        // Connection and socket timeouts
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
        HttpConnectionParams.setSoTimeout(params, timeoutMillis);
        HttpClient httpclient = new DefaultHttpClient(params);
        HttpPost request = ApiRequests.createPostRequest(urlKey, nvp);

        HttpResponse response = null;
        int i;
        // The loop leaves early only on a 200 status. Otherwise response keeps the last reply
        // actually received, which may be non-200, or stays null if every attempt threw.
        for (i = 0; i < maxRetries; i++) {
            try {
                response = httpclient.execute(request);
                int status = response.getStatusLine().getStatusCode();
                if (status == 200) {
                    break;
                }
                else {
                    Norratia.NorratiaLogger.warn("Response from analytics not OK, retrying...");
                }
            }
            catch (Exception e) {
                Norratia.NorratiaLogger.warn("Something went wrong connecting to analytics, retrying...");
                e.printStackTrace();
            }
        }

        // i reaches maxRetries only when no attempt returned 200, because the break leaves i below
        // that value.
        if (i >= maxRetries) {
            Norratia.NorratiaLogger.error("After trying " + maxRetries + " times, unable to connect to analytics. Giving up.");
        }
        return response;
    }

    /**
     * Passes the rate unchanged to NorratiaAnalytics.incrementCounter. Nothing in this class reads
     * it.
     */
    public static void setSampleRate(int rate) {
        NorratiaAnalytics.incrementCounter(rate);
    }
}
