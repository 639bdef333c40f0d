package tv.galvora.player;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Before public void setUp() throws Exception { Devices.start(); }

    @Test public void pendingDeviceShowsPairingCodeAndDeviceId() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        Devices.await(() -> {
            TextView code = root.findViewWithTag("pairing-code");
            return code != null && code.getText().toString().matches("[A-Z2-9]{8}");
        });
        TextView id = root.findViewWithTag("device-id");
        assertTrue(id.getText().toString().matches("Device ID  KTV-[A-F0-9]{12}"));
        System.out.println(Devices.texts(root));
    }
}
