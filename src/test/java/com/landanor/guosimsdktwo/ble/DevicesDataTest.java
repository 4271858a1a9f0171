/*
 * Robolectric tests of DevicesData's key fetching, record and battery uploads, offline record
 * cache and sign-out, run against KeyServer instances. Each test keeps its servers in a list that
 * the After method stops. That method also resets NetWorkManger to the settings URL, because some
 * tests point it elsewhere. State goes through the SDK's own SharedPreferences file, opened by
 * SavaSharedPreferences.init, so stored entries such as guosim-appToken and unlock-record are set
 * and read directly.
 */
package com.landanor.guosimsdktwo.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landanor.guosimsdktwo.network.NetWorkManger;
import com.landanor.guosimsdktwo.until.SavaSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.KeyServer;
import stubs.Phone;

/** The key and record jobs through DevicesData, against the key-server stand-in, as an app of the SDK calls them. */
@RunWith(RobolectricTestRunner.class)
public class DevicesDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * init also sets the package Context that the SDK helpers read, before any DevicesData call.
     */
    private final SavaSharedPreferences saved = SavaSharedPreferences.init(context);
    private final List<KeyServer> servers = new ArrayList<>();

    @After
    public void stopServers() throws Exception {
        servers.forEach(KeyServer::stop);
        // initUrl changes static state, so a test that redirects it would otherwise leak into the
        // next test.
        NetWorkManger.initUrl(KeyServer.settingUrl());
    }

    private KeyServer serve(boolean onSetting) throws Exception {
        // true binds the settings port so the default URLs reach it; false takes any free port
        // (0), which is reachable only through url().
        KeyServer server = onSetting ? KeyServer.start(KeyServer.DATA) : new KeyServer(KeyServer.DATA, 0);
        servers.add(server);
        return server;
    }

    private String devices() throws InterruptedException {
        StringBuilder ids = new StringBuilder();
        // Joins the device_ids from Phone.keys with spaces, e.g. "Sk2001".
        for (Mapping mapping : Phone.keys()) {
            ids.append(mapping.getDevice_id()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void thirdPartyFetchGetsAnAppTokenThenTheUsersList() throws Exception {
        KeyServer server = serve(true);
        // appid, app secret and user id: the server issues an app token first and then returns
        // that user's list.
        DevicesData.getDeviceData("app-demo", "demo-secret", "u-2001", context);
        assertEquals("Sk2001", devices());
        // The user id is stored under is_thire_app, which later selects the third-party endpoints.
        assertEquals("u-2001", saved.getSaveString("is_thire_app"));

        // The stored app token is used again; an unknown one (301) leads to a new token and the list.
        saved.cleanKey("guosim-devices");
        saved.save("guosim-appToken", "stale-token");
        DevicesData.getDeviceData(server.url(), "app-demo", "demo-secret", "u-2001", context);
        assertEquals("Sk2001", devices());
        // The replacement is whatever token the server issued, so only inequality is checked.
        assertNotEquals("stale-token", saved.getSaveString("guosim-appToken"));
    }

    @Test
    public void fetchesGoToTheServerThatTheCallerNames() throws Exception {
        // other listens on a free port, so a list arriving proves that the URL argument was used
        // instead of the setting.
        KeyServer other = serve(false);
        DevicesData.getDeviceData(other.url(), "app-demo", "demo-secret", "u-2001", context);
        assertEquals("Sk2001", devices());

        saved.cleanKey("guosim-devices");
        // Own-user form: user token, server URL and context.
        DevicesData.getDeviceData("YOUR_USER_TOKEN", serve(false).url(), context);
        // In the default data, this user's list starts with these two ids.
        assertTrue(devices().startsWith("Slock0001 Slock0002"));
    }

    @Test
    public void aRejectedTokenLeavesTheStoredListAlone() throws Exception {
        serve(true);
        // A stored one-item list; a rejected token must neither overwrite nor clear it.
        saved.save("guosim-devices", "[{\"device_id\":\"Slock0001\"}]");
        DevicesData.getDeviceData("NOT_A_TOKEN", context);
        // No condition can signal the reply, so it gets one second to be handled.
        Phone.runUntil(() -> false, 1000);
        assertEquals("Slock0001", devices());
    }

    @Test
    public void recordsGoToTheOwnOrThirdPartyEndpointAndBatteryOnlyForOwnUsers() throws Exception {
        KeyServer server = serve(true);
        saved.save("guosim-appToken", "YOUR_USER_TOKEN");
        // The value "false" marks an own user, so uploads go to pushRecord and pushDeviceBattery
        // with the user token.
        saved.save("is_thire_app", "false");
        DevicesData.pushRecord("Slock0001", 1, context);
        DevicesData.pushDeviceBattery("Sk0601", 410, context);
        // Uploads are asynchronous; this waits up to 5000 ms for both to reach the server.
        Phone.runUntil(() -> server.records.size() == 1 && server.batteries.size() == 1, 5000);
        assertEquals("pushRecord u-1001 Slock0001 1", record(server, 0));
        assertEquals(Integer.valueOf(410), server.batteries.get("Sk0601"));

        DevicesData.getDeviceData("app-demo", "demo-secret", "u-2001", context);
        // Called so that the third-party fetch has finished before the uploads.
        devices();
        DevicesData.pushRecord("Sk2001", 2, context);
        DevicesData.pushDeviceBattery("Sk2001", 300, context);
        Phone.runUntil(() -> server.records.size() == 2, 5000);
        // The extra 500 ms gives a battery upload time to arrive if one were sent, so the count
        // check below is meaningful.
        Phone.runUntil(() -> false, 500);
        assertEquals("appPushRecord u-2001 Sk2001 2", record(server, 1));
        // Still one entry: the third-party user's battery level was not uploaded.
        assertEquals(1, server.batteries.size());
    }

    /**
     * Formats one kept record as endpoint, user, device_id and event_type, separated by spaces.
     */
    private static String record(KeyServer server, int index) {
        return server.records.get(index).get("endpoint") + " " + server.records.get(index).get("user") + " "
                + server.records.get(index).get("device_id") + " " + server.records.get(index).get("event_type");
    }

    @Test
    public void failedUploadsAreCachedAndSentWhenTheNetworkComesBack() throws Exception {
        saved.save("guosim-appToken", "YOUR_USER_TOKEN");
        saved.save("is_thire_app", "false");
        // Registers the receiver so that later connectivity broadcasts can start the history
        // upload.
        DevicesData.initNetBoradcast(context);
        // No server: the post fails.
        DevicesData.pushRecord("Slock0001", 1, context);
        // The failed post appends the record to unlock-record.
        Phone.runUntil(() -> saved.getSaveString("unlock-record").contains("Slock0001"), 5000);
        KeyServer server = serve(true);
        // A reply whose status is not 1, and one that is not a record reply at all.
        saved.save("guosim-appToken", "NOT_A_TOKEN");
        DevicesData.pushRecord("Slock0002", 2, context);
        Phone.runUntil(() -> saved.getSaveString("unlock-record").contains("Slock0002"), 5000);
        saved.save("guosim-appToken", "YOUR_USER_TOKEN");
        // The "none/" prefix makes every endpoint unknown, so the server answers 404 with no
        // status.
        NetWorkManger.initUrl(server.url() + "none/");
        DevicesData.pushRecord("Sk0006", 1, context);
        Phone.runUntil(() -> saved.getSaveString("unlock-record").contains("Sk0006"), 5000);
        NetWorkManger.initUrl(server.url());
        // Three failures leave three cached entries separated by ";".
        assertEquals(3, saved.getSaveString("unlock-record").split(";").length);
        // Entries keep their order, each written as event_type:N,device_id:ID,date:….
        assertTrue(saved.getSaveString("unlock-record").startsWith("event_type:1,device_id:Slock0001,date:"));

        // Network down: nothing is sent.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // With no active network the receiver reports -1 and nothing is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.runUntil(() -> false, 500);
        assertTrue(server.records.isEmpty());

        // A rejected history upload keeps the cache.
        saved.save("guosim-appToken", "NOT_A_TOKEN");
        // Called directly, the history upload is rejected (301) and the whole cache must stay.
        DevicesData.pushHistoryRecord(context);
        Phone.runUntil(() -> false, 500);
        assertEquals(3, saved.getSaveString("unlock-record").split(";").length);

        saved.save("guosim-appToken", "YOUR_USER_TOKEN");
        // A connected Wi-Fi network makes the broadcast start the history upload, and the cache
        // empties once the server accepts it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.runUntil(() -> saved.getSaveString("unlock-record").isEmpty(), 5000);
        // History entries arrive in cache order through pushHistoryPush, one record each; index 1
        // is the Slock0002 entry.
        assertEquals("pushHistoryPush u-1001 Slock0001 1", record(server, 0));
        assertEquals("pushHistoryPush u-1001 Sk0006 1", record(server, 2));
        // Unregisters the receiver so it does not outlive this test.
        DevicesData.removeBordcast(context);
    }

    @Test
    public void aHistoryReplyWithoutErrKeepsTheCacheAndDoesNotCrash() throws Exception {
        KeyServer server = serve(true);
        Phone.crashes.clear();
        saved.save("guosim-appToken", "YOUR_USER_TOKEN");
        saved.save("is_thire_app", "false");
        // One cached entry in the history format.
        saved.save("unlock-record", "event_type:1,device_id:Slock0001,date:1000");
        // The record endpoint answers with "status" and no "err".
        NetWorkManger.pushHistoryPush = NetWorkManger.pushRecord;
        DevicesData.pushHistoryRecord(context);
        // Waits for the server to keep the request, then 300 ms more for the reply to be handled.
        Phone.runUntil(() -> !server.records.isEmpty(), 5000);
        Phone.runUntil(() -> false, 300);
        assertEquals(Collections.emptyList(), Phone.crashes);
        // A reply without err is not treated as accepted, so the cache is unchanged.
        assertEquals("event_type:1,device_id:Slock0001,date:1000", saved.getSaveString("unlock-record"));
    }

    @Test
    public void signOutForgetsTheTokenAndTheDevices() {
        saved.save("guosim-appToken", "YOUR_USER_TOKEN");
        saved.save("guosim-devices", "[{\"device_id\":\"Slock0001\"}]");
        saved.save("unlock-record", "event_type:1,device_id:Slock0001");
        // cleanData removes the token and the device list but leaves unlock-record in place.
        DevicesData.cleanData(context);
        assertEquals("", saved.getSaveString("guosim-appToken"));
        // Once the key is gone, getSaveMapping returns an empty list.
        assertTrue(saved.getSaveMapping("guosim-devices").isEmpty());
        assertEquals("event_type:1,device_id:Slock0001", saved.getSaveString("unlock-record"));
    }
}
