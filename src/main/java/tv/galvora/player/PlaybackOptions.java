/*
 * Holds process-wide HTTP header settings for playback: a provider User-Agent persisted in shared
 * preferences, and the header map chosen for the current entry. Raw header names from playlists
 * map to User-Agent or Referer, and values pass through clean, where an empty result means
 * rejected. Both fields are volatile and replaced whole with unmodifiable maps, so other threads
 * see either the old or the new set. initialize loads the saved agent, configure updates and
 * persists it, and select builds the map that headers returns.
 */
package tv.galvora.player;

import android.content.Context;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class PlaybackOptions {
    private static volatile String providerAgent = "";
    private static volatile Map<String, String> current = Collections.emptyMap();

    static void initialize(Context context) {
        // Drops entry headers left from earlier use; the stored agent is re-cleaned, so an invalid
        // saved value becomes empty.
        current = Collections.emptyMap();
        providerAgent = clean("User-Agent", context.getSharedPreferences("playback-provider", Context.MODE_PRIVATE)
                .getString("user-agent", ""));
    }

    static void configure(Context context, JSONObject config) {
        JSONObject playback = config.optJSONObject("playback");
        // Without a playback object the agent is unchanged; a playback object lacking userAgent
        // clears it and persists the empty string.
        if (playback == null) return;
        providerAgent = clean("User-Agent", playback.optString("userAgent", ""));
        context.getSharedPreferences("playback-provider", Context.MODE_PRIVATE).edit()
                .putString("user-agent", providerAgent).apply();
    }

    static String userAgent() {
        // An empty agent falls back to the app name plus the build's version name.
        return providerAgent.isEmpty() ? "GalvoraTV/" + BuildConfig.VERSION_NAME : providerAgent;
    }

    static String headerName(String name) {
        // Names match case-insensitively; any other name returns "" and sanitized drops it.
        if (name.equalsIgnoreCase("http-user-agent") || name.equalsIgnoreCase("user-agent")) return "User-Agent";
        if (name.equalsIgnoreCase("http-referrer") || name.equalsIgnoreCase("http-referer") ||
                name.equalsIgnoreCase("referer") || name.equalsIgnoreCase("referrer")) return "Referer";
        return "";
    }

    static String clean(String header, String raw) {
        // Limits are 2048 characters for Referer and 256 otherwise, so a 300-character User-Agent
        // returns "". Any character outside printable ASCII 32–126, including tabs and accented
        // letters, rejects the whole value.
        if (raw == null || raw.isEmpty() || raw.length() > (header.equals("Referer") ? 2048 : 256)) return "";
        for (int i = 0; i < raw.length(); i++) {
            char value = raw.charAt(i);
            if (value < 32 || value > 126) return "";
        }
        // A Referer must also parse as an http or https URL with a host and no user info.
        if (header.equals("Referer")) {
            try {
                URL url = new URL(raw);
                if ((!url.getProtocol().equals("https") && !url.getProtocol().equals("http")) ||
                        url.getHost().isEmpty() || url.getUserInfo() != null) return "";
            } catch (Exception exception) {
                return "";
            }
        }
        return raw.trim();
    }

    static Map<String, String> sanitized(Map<String, String> raw) {
        LinkedHashMap<String, String> clean = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            String name = headerName(entry.getKey());
            if (name.isEmpty()) continue;
            String value = clean(name, entry.getValue());
            // Aliases collapse to one name, so "referrer" followed by "http-referer" keeps only
            // the later value.
            if (!value.isEmpty()) clean.put(name, value);
        }
        return Collections.unmodifiableMap(clean);
    }

    static void select(Playlist.Entry entry) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        // The default agent goes in first so an entry's own User-Agent replaces it during putAll.
        headers.put("User-Agent", userAgent());
        headers.putAll(entry.headers);
        current = Collections.unmodifiableMap(headers);
    }

    static String header(Map<String, String> headers, String name, String fallback) {
        return headers.containsKey(name) ? headers.get(name) : fallback;
    }

    static Map<String, String> headers() { return current; }
}
