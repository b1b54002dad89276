/*
 * Runs analytics networking on its own looper thread. Messages to its AnalyticsHandler can fetch a
 * sampling configuration, upload usage counters, set the sample rate, or quit the looper. Both
 * network calls first ask AnalyticsScheduler whether they are allowed, then report their outcome
 * back to it. Both go through one POST helper that retries after exceptions or non-200 replies.
 * The thread must be started before createHandler is called, and messages can be sent only after
 * that.
 */
package com.norratia.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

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
import org.json.JSONObject;

public final class AnalyticsThread extends HandlerThread
{
  /**
   * Public so callers can post messages to it; null until createHandler runs.
   */
  public AnalyticsHandler handler;

  /**
   * Maximum attempts per post call, counting the first.
   */
  private static int maxRetries = 5;
  /**
   * Used as both the connect timeout and the socket read timeout, in milliseconds.
   */
  private static int timeoutMillis = 20000;

  public AnalyticsThread(String name)
  {
    super(name);
  }

  /**
   * HandlerThread.getLooper returns null before start() and otherwise waits for the looper, so
   * this must run after start().
   */
  public final synchronized void createHandler()
  {
    handler = new AnalyticsHandler(getLooper(), this);
  }

  public final void fetchConfig() {
    if (!AnalyticsScheduler.canFetchConfig()) return;

    HttpResponse response = post("analyticsConfig", new NameValuePair[0]);
    if (response != null)
      if (response.getStatusLine().getStatusCode() == 200) {
        try {
          BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
          StringBuilder builder = new StringBuilder();
          String line = null;
          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
          JSONObject jsonResponse = new JSONObject(builder.toString());
          long nextInterval = jsonResponse.getLong("config_time_interval");
          // The scheduler gets 10000 divided by the sample rate, so a rate of 50 passes 200. A
          // rate of 0 throws ArithmeticException, which lands in the catch below.
          AnalyticsScheduler.setConfig(10000 / jsonResponse.getInt("data_sample_rate"), nextInterval);
        } catch (Exception e) {
          Norratia.logger.error("Error parsing response object from analytics configuration.");
          e.printStackTrace();
          // Any read or parse failure gives the scheduler Integer.MAX_VALUE and 86400 as fallback
          // values.
          AnalyticsScheduler.setConfig(2147483647, 86400L);
        }
      }
  }

  public final void sendData(Bundle bundle)
  {
    if (!AnalyticsScheduler.canSendData()) return;

    // Each field is read from the bundle as a string under the same key it is sent with; a missing
    // key yields a null value.
    HttpResponse response = post("analyticsData", new BasicNameValuePair[] { new BasicNameValuePair("recording_count", bundle.getString("recording_count")), new BasicNameValuePair("ui_open_count", bundle.getString("ui_open_count")), new BasicNameValuePair("replay_count", bundle.getString("replay_count")), new BasicNameValuePair("share_count", bundle.getString("share_count")), new BasicNameValuePair("video_view_count", bundle.getString("video_view_count")), new BasicNameValuePair("data_sample_rate", bundle.getString("data_sample_rate")) });

    // Only a 200 reply is reported to the scheduler as a completed send.
    if ((response != null) && 
      (response.getStatusLine().getStatusCode() == 200))
      AnalyticsScheduler.onDataSent();
  }

  /**
   * Wraps the pairs in a list, builds one request with ApiRequests.createPost, and executes it up
   * to maxRetries times, stopping at the first 200 reply. It returns that reply, the last non-200
   * reply, or null if every attempt threw, so callers must check the status themselves. For
   * example, two failures followed by a 200 leave i at 2, and no give-up error is logged.
   */
  private static HttpResponse post(String endpoint, NameValuePair... params)
  {
    List paramList = new ArrayList();
    NameValuePair[] pairs = params; int length = pairs.length; for (int j = 0; j < length; j++) { NameValuePair param = pairs[j];
      paramList.add(param);
    }

    BasicHttpParams connectionParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(connectionParams, timeoutMillis);
    HttpConnectionParams.setSoTimeout(connectionParams, timeoutMillis);

    HttpClient client = new DefaultHttpClient(connectionParams);
    HttpPost securePost = ApiRequests.createPost(endpoint, paramList);

    HttpResponse response = null;
    int i = 0;
    while (i < maxRetries) {
      try {
        response = client.execute(securePost);
        if (response.getStatusLine().getStatusCode() == 200)
          break;
        Norratia.logger.warn("Response from analytics not OK, retrying...");
      }
      catch (Exception e)
      {
        Norratia.logger.warn("Something went wrong connecting to analytics, retrying...");
        e.printStackTrace();
      }
      i++;
    }
    
    // i reaches maxRetries only when the loop ran out without a break.
    if (i >= maxRetries) {
      Norratia.logger.error("After trying " + maxRetries + " times, unable to connect to analytics. Giving up.");
    }
    return response;
  }

  public static void setSampleRate(int value)
  {
    AnalyticsScheduler.setSampleRate(value);
  }

  final class AnalyticsHandler extends Handler
  {
    private AnalyticsThread thread;
    private Looper looper;

    public AnalyticsHandler(Looper looper, AnalyticsThread thread)
    {
      super(looper);
      this.looper = looper;
      this.thread = thread;
    }

    @Override
    public final void handleMessage(Message message) {
      // Codes: 0 quits the looper, 1 fetches config, 2 sends the message's data bundle, and 3 sets
      // the sample rate from its "event" int.
      switch (message.what) {
      case 0:
        looper.quit();
        break;
      case 1:
        thread.fetchConfig();
        break;
      case 2:
        thread.sendData(message.getData());
        break;
      case 3:
        setSampleRate(message.getData().getInt("event"));
      }
    }
  }
}
