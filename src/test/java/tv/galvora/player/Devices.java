package tv.galvora.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import tv.galvora.stubs.AndroidKeyStoreProvider;
import tv.galvora.stubs.DeviceService;

/** Test helpers: the device-service stand-in, the keystore stand-in, waiting and screen texts. */
final class Devices {
    private static DeviceService service;

    /** Installs the keystore stand-in and starts the device-service stand-in on port 443. */
    static void start() throws Exception {
        AndroidKeyStoreProvider.install();
        if (service == null) {
            service = DeviceService.start(443, new File(System.getProperty("device.service.keystore")),
                    "changeit".toCharArray(), new File(System.getProperty("device.service.release")));
        }
    }

    static void stop() {
        if (service != null) service.stop();
        service = null;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds while worker
     * threads do their part.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Starts MainActivity and waits for the stand-in's pairing code: a registered, pending device. */
    static MainActivity pending() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        await(() -> {
            TextView code = root.findViewWithTag("pairing-code");
            return code != null && code.getText().toString().matches("[A-Z2-9]{8}");
        });
        return activity;
    }

    /** An active config, as the device service sends once an administrator activates the device. */
    static JSONObject active(String playlistUrl, long expiresAt, String userAgent) throws Exception {
        return new JSONObject().put("deviceId", "KTV-0123456789AB").put("status", "active")
                .put("expiresAt", expiresAt).put("playlistUrl", playlistUrl)
                .put("playback", new JSONObject().put("userAgent", userAgent));
    }

    static boolean shows(View view, String text) {
        for (String shown : texts(view)) if (shown.contains(text)) return true;
        return false;
    }
}
