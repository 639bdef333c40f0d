/*
 * Builds DeviceIdentity twice on one application context and checks that the second reads back the
 * same installation and secret, and that the secret never appears in plain text in the identity
 * preferences.
 */
package tv.galvora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {
    /**
     * Installs the keystore provider the secret's encryption uses before each test.
     */
    @Before public void setUp() throws Exception { Devices.start(); }

    @Test public void givesTheSameInstallationAndSecretAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceIdentity first = new DeviceIdentity(context), again = new DeviceIdentity(context);
        // The secret is 64 lowercase hex digits.
        assertTrue(first.secret.matches("[0-9a-f]{64}"));
        assertEquals(first.installation, again.installation);
        assertEquals(first.secret, again.secret);
        // Only the encrypted secret is saved.
        assertFalse(context.getSharedPreferences("identity", 0).getAll().toString().contains(first.secret));
    }
}
