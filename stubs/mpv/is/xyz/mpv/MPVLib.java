// Stand-in for libmpv's MPVLib: keeps options and properties in memory and fakes the events of
// loadfile, stop and a seek to the end, so the app runs on a desktop JVM without the native
// library.
package is.xyz.mpv;

import android.content.Context;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public final class MPVLib {
    public static final MPVLib INSTANCE = new MPVLib();

    // mpv event ids used by the callers
    private static final int END_FILE = 7, FILE_LOADED = 8, PLAYBACK_RESTART = 21;

    /** Receives mpv event ids. */
    public interface EventObserver {
        void event(int id);
    }

    private static EventObserver observer;
    // Options and properties share one map; "options/NAME" is stored as NAME.
    private final Map<String, Object> values = new HashMap<>();
    private Surface surface;

    private MPVLib() {
    }

    public static synchronized void observer(EventObserver value) {
        observer = value;
    }

    private static synchronized EventObserver observer() {
        return observer;
    }

    public synchronized void create(Context context) {
        values.clear();
    }

    public synchronized void init() {
        values.putIfAbsent("idle-active", Boolean.TRUE);
    }

    public synchronized void destroy() {
        values.clear();
        surface = null;
    }

    private static String name(String name) {
        return name.startsWith("options/") ? name.substring("options/".length()) : name;
    }

    public synchronized void setOptionString(String name, String value) { values.put(name(name), value); }
    public synchronized void setPropertyString(String name, String value) { values.put(name(name), value); }
    public synchronized void setPropertyBoolean(String name, boolean value) { values.put(name(name), value); }
    public synchronized void setPropertyDouble(String name, double value) { values.put(name(name), value); }

    public synchronized String getPropertyString(String name) {
        Object value = values.get(name(name));
        if (value instanceof Boolean) return (Boolean) value ? "yes" : "no";
        return value == null ? null : value.toString();
    }

    public synchronized Boolean getPropertyBoolean(String name) {
        Object value = values.get(name(name));
        if (value == null || value instanceof Boolean) return (Boolean) value;
        // mpv flags read as "yes"/"no"
        String text = value.toString();
        return "yes".equals(text) || "true".equals(text);
    }

    public synchronized Double getPropertyDouble(String name) {
        Object value = values.get(name(name));
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return value == null ? null : Double.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized Integer getPropertyInt(String name) {
        Double value = getPropertyDouble(name);
        return value == null ? null : value.intValue();
    }

    public void command(String[] args) {
        int[] events;
        synchronized (this) {
            if (args == null || args.length == 0) return;
            switch (args[0]) {
                case "loadfile":
                    values.put("path", args.length > 1 ? args[1] : "");
                    values.put("idle-active", Boolean.FALSE);
                    values.put("eof-reached", Boolean.FALSE);
                    events = new int[]{FILE_LOADED, PLAYBACK_RESTART};
                    break;
                case "stop":
                    values.put("idle-active", Boolean.TRUE);
                    events = new int[]{END_FILE};
                    break;
                case "seek":
                    Double position = args.length > 1 ? parse(args[1]) : null;
                    if (position == null) return;
                    values.put("time-pos", position);
                    // A seek to the end ends the file: with keep-open off, mpv unloads it and idles.
                    Double duration = getPropertyDouble("duration");
                    if (duration == null || position < duration) return;
                    values.remove("eof-reached");
                    values.put("idle-active", Boolean.TRUE);
                    events = new int[]{END_FILE};
                    break;
                default:
                    return;
            }
        }
        // The observer is called outside the lock, as mpv reports events from its own thread.
        EventObserver target = observer();
        if (target != null) for (int id : events) target.event(id);
    }

    private static Double parse(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized void attachSurface(Surface value) { surface = value; }
    public synchronized void detachSurface() { surface = null; }
}
