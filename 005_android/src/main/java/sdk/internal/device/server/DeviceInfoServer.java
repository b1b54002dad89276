package sdk.internal.device.server;

import com.google.gson.Gson;
import com.norratia.android.server.model.DeviceInfoBuilderResponse;
import com.norratia.android.server.model.DeviceInfoBuilder;
import com.norratia.android.server.request.DeviceConfigRequest;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches this device's encoder config from the config server.
 */
public final class DeviceInfoServer {
   /**
    * Returns the config of the answer, or null on a status other than 200, an answer without one,
    * or any network or parse error.
    */
   public static DeviceInfoBuilder fetchDeviceInfoBuilder() {
      try {
         // A new client for each call, with default settings.
         HttpResponse response = new DefaultHttpClient().execute(new DeviceConfigRequest());
         // Any status other than 200 gives null without the body being read.
         if(response.getStatusLine().getStatusCode() != 200) {
            return null;
         }
         // UTF-8 is used only when the response declares no charset.
         String json = EntityUtils.toString(response.getEntity(), "UTF-8");
         DeviceInfoBuilderResponse answer = new Gson().fromJson(json, DeviceInfoBuilderResponse.class);
         // Gson returns null for an empty body, which also ends in null here.
         return answer != null ? answer.response : null;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
