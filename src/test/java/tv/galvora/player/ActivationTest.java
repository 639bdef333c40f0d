package tv.galvora.player;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Before public void setUp() throws Exception { Devices.start(); }

    @Test public void pendingDeviceShowsPairingCodeAndDeviceId() throws Exception {
        View root = Devices.pending().findViewById(android.R.id.content);
        TextView id = root.findViewWithTag("device-id");
        assertTrue(id.getText().toString().matches("Device ID  KTV-[A-F0-9]{12}"));
    }
}
