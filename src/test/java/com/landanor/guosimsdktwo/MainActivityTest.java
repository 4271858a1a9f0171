/*
 * Robolectric test of MainActivity's start. With the key server serving the default data,
 * launching shows the openLock button, fetches the user's keys and registers a
 * NetBroadcastReceiver that destroy unregisters.
 */
package com.landanor.guosimsdktwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.widget.TextView;

import com.landanor.guosimsdktwo.network.NetBroadcastReceiver;
import com.landanor.guosimsdktwo.ble.Mapping;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.KeyServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void stopServer() {
        // Each test starts its server on the port from the settings, so stopping it here frees
        // that port for the next test.
        Phone.server.stop();
    }

    /**
     * Scans the application's registered receivers for any NetBroadcastReceiver instance.
     */
    private boolean receiverRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof NetBroadcastReceiver);
    }

    @Test
    public void startShowsOpenLockFetchesTheUsersKeysAndWatchesTheNetworkUntilDestroyed() throws Exception {
        Phone.server = KeyServer.start(KeyServer.DATA);
        MainActivity activity = Phone.launch();

        TextView openLock = activity.findViewById(R.id.openLock);
        assertEquals("开门", openLock.getText().toString());
        assertTrue(openLock.isClickable());
        List<Mapping> keys = Phone.keys();
        assertEquals("Slock0001", keys.get(0).getDevice_id());
        // The default data gives this user eleven keys, with Slock0001 first.
        assertEquals(11, keys.size());
        assertTrue(receiverRegistered());

        Phone.app.destroy();
        assertFalse(receiverRegistered());
    }
}
