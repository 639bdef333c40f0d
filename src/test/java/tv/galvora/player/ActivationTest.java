package tv.galvora.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Before public void setUp() throws Exception { Devices.start(); }

    @Test public void pendingDeviceShowsPairingCodeAndDeviceId() throws Exception {
        View root = Devices.pending().findViewById(android.R.id.content);
        TextView id = root.findViewWithTag("device-id");
        assertTrue(id.getText().toString().matches("Device ID  KTV-[A-F0-9]{12}"));
    }

    @Test public void pairingScreenKeepsPollingTheConfig() throws Exception {
        View root = Devices.pending().findViewById(android.R.id.content);
        String code = ((TextView) root.findViewWithTag("pairing-code")).getText().toString();
        Devices.stop();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.POLL_MS));
            Devices.await(() -> Devices.shows(root, Service.message(new Service.Failure(Service.Reason.NETWORK, 0))));
            assertTrue(Devices.shows(root, code));
        } finally {
            Devices.start();
        }
    }

    @Test public void unreachableServiceShowsItsMessageAndRetryReachesThePairingCode() throws Exception {
        Devices.stop();
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        String message = Service.message(new Service.Failure(Service.Reason.NETWORK, 0));
        Devices.await(() -> Devices.shows(root, message));
        assertTrue(Devices.shows(root, "Connection problem"));
        ArrayList<View> retry = new ArrayList<>();
        root.findViewsWithText(retry, "Retry", View.FIND_VIEWS_WITH_TEXT);
        retry.removeIf(view -> !(view instanceof Button) || !((Button) view).getText().toString().equals("Retry"));
        Devices.start();
        retry.get(0).performClick();
        Devices.await(() -> {
            TextView code = root.findViewWithTag("pairing-code");
            return code != null && code.getText().toString().matches("[A-Z2-9]{8}");
        });
        assertTrue(((TextView) root.findViewWithTag("device-id")).getText().toString().matches("Device ID  KTV-[A-F0-9]{12}"));
    }

    @Test public void expiredAndDisabledStatesAreShownAsSuch() throws Exception {
        MainActivity activity = Devices.pending();
        View root = activity.findViewById(android.R.id.content);
        String[][] states = {{"expired", "Access expired"}, {"disabled", "Device disabled"}};
        for (String[] state : states) {
            activity.configured(new JSONObject().put("deviceId", "KTV-00000000000" + state[0].length())
                    .put("status", state[0]).put("expiresAt", 1_000L).put("playlistUrl", "").put("playback", new JSONObject()));
            assertTrue(Devices.shows(root, state[1]));
            assertTrue(Devices.shows(root, "Device ID  KTV-00000000000" + state[0].length()));
            assertTrue(Devices.shows(root, "Check again"));
            assertNull(root.findViewWithTag("pairing-code"));
            assertFalse(Devices.shows(root, "Activate this device"));
        }
    }
}
