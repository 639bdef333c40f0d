/*
 * Calls the remote Service on behalf of this device. register must run first: it loads or creates
 * the DeviceIdentity, whose secret is passed to every later call. The device id is kept in the
 * "device" preferences, so the service is asked for one only once. Before register, trending
 * returns an empty array and the viewing and report calls do nothing, while config and pairing
 * need the identity to be set.
 */
package tv.galvora.player;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceClient {
  private final Context context;
  private DeviceIdentity identity;

  DeviceClient(Context context) { this.context = context.getApplicationContext(); }

  String register(String platform) throws Exception {
    // The identity is rebuilt on every call, even when a stored id is returned, because the other
    // methods read its secret.
    identity = new DeviceIdentity(context);
    String stored = context.getSharedPreferences("device", 0).getString("id", "");
    // A stored id short-circuits registration, so the service is contacted only while no id has
    // been saved.
    if (!stored.isEmpty()) return stored;
    String created = Service.call("register", "POST", new JSONObject()
        .put("installationId", identity.installation)
        .put("deviceSecret", identity.secret)
        .put("platform", platform), null).getString("deviceId");
    context.getSharedPreferences("device", 0).edit().putString("id", created).apply();
    return created;
  }

  JSONObject config() throws Exception {
    return Service.call("config", "GET", null, identity.secret);
  }

  JSONArray trending() throws Exception {
    if (identity == null) return new JSONArray();
    // optJSONArray returns null when the response has no "movieKeys" array.
    return Service.call("trending", "GET", null, identity.secret).optJSONArray("movieKeys");
  }

  void movieView(String movieKey) throws Exception {
    if (identity != null) Service.call("movie-view", "POST", new JSONObject().put("movieKey", movieKey), identity.secret);
  }

  void clearViewing() throws Exception {
    if (identity != null) Service.call("movie-view", "DELETE", null, identity.secret);
  }

  void playbackReport(int status, int code, String detail, boolean playing) throws Exception {
    if (identity != null) {
      Service.call("playback-report", "POST", new JSONObject()
          .put("httpStatus", status)
          .put("errorCode", code)
          .put("engine", detail)
          .put("playing", playing)
          .put("network", NetworkWatch.kind(context))
          .put("appVersion", "1.4.3"), identity.secret);
    }
  }

  JSONObject pairing() throws Exception {
    return Service.call("pairing", "POST", new JSONObject(), identity.secret);
  }
}
