/*
 * Persists favourites, recently watched ids, resume positions and a few settings in the "watch"
 * SharedPreferences file. The constructor loads everything into fields. Each mutator changes the
 * field and then writes asynchronously with apply. The recent list and positions are capped at 100
 * both when loading and when updating. The settings fields are package-visible, so writing them
 * directly skips persistence; the setters below are what store them.
 */
package tv.galvora.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WatchState
{
    final Set<String> favourites = new HashSet<>();
    final List<String> recent = new ArrayList<>();
    int engine, sort, quality;
    boolean rows;
    private final SharedPreferences prefs;
    private final Map<String, Long> positions = new LinkedHashMap<>();

    WatchState(Context ctx)
    {
        prefs = ctx.getSharedPreferences("watch", Context.MODE_PRIVATE);
        // Copies into a separate set; toggle likewise stores a fresh copy instead of the live
        // field.
        favourites.addAll(prefs.getStringSet("favourites", Collections.emptySet()));
        quality = prefs.getInt("quality", 0);
        // Clamps only on load, e.g. a stored 7 becomes 4 and -1 becomes 0. sort(int) stores any
        // value.
        sort = Math.max(0, Math.min(4, prefs.getInt("sort", 0)));
        engine = prefs.getInt("engine", 0);
        rows = prefs.getBoolean("rows", true);
        // Both documents are parsed in one try. Malformed recent JSON stops loading before
        // positions, which then stay empty, though ids already added are kept.
        try {
            JSONArray array = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < Math.min(100, array.length()); i++) recent.add(array.getString(i));
            JSONObject object = new JSONObject(prefs.getString("positions", "{}"));
            Iterator<String> keys = object.keys();
            while (keys.hasNext() && positions.size() < 100) {
                String key = keys.next();
                // A non-numeric value becomes 0, which position(String) treats the same as no
                // entry.
                positions.put(key, object.optLong(key));
            }
        } catch (JSONException ignored) {}
    }
    void toggle(String id)
    {
        // remove returns false when the id is absent, and only then is it added.
        if (!favourites.remove(id)) favourites.add(id);
        prefs.edit().putStringSet("favourites", new HashSet<>(favourites)).apply();
    }
    /**
     * Favourites and settings are left untouched.
     */
    void clearHistory() { recent.clear(); positions.clear(); prefs.edit().remove("recent").remove("positions").apply(); }
    /**
     * Moves the id to the front and drops the oldest entry past 100.
     */
    void watched(String id) { recent.remove(id); recent.add(0, id); if (recent.size() > 100) recent.remove(recent.size() - 1); prefs.edit().putString("recent", new JSONArray(recent).toString()).apply(); }
    /**
     * Unknown ids read as 0.
     */
    long position(String id) { Long v = positions.get(id); return v == null ? 0L : v; }
    void position(String id, long ms)
    {
        // Removing before putting moves the id to the end of insertion order, so eviction drops
        // the least recently updated entry. A value of 0 or less just deletes the entry.
        positions.remove(id); if (ms > 0) positions.put(id, ms);
        while (positions.size() > 100) positions.remove(positions.keySet().iterator().next());
        prefs.edit().putString("positions", new JSONObject(positions).toString()).apply();
    }
    /**
     * The setters store values without any range check.
     */
    void engine(int value) { engine = value; prefs.edit().putInt("engine", value).apply(); }
    void sort(int value) { sort = value; prefs.edit().putInt("sort", value).apply(); }
    void quality(int value) { quality = value; prefs.edit().putInt("quality", value).apply(); }
    void rows(boolean value) { rows = value; prefs.edit().putBoolean("rows", value).apply(); }
}
