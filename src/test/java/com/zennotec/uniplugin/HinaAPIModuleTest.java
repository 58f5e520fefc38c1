/*
 * Drives HinaAPIModule as the uni-app host would, through PluginExample. startHost starts the
 * module and a local CollectionServer, and each test calls the module, flushes and reads the
 * events the server received. The tests cover how init reads its options, tracking and timers,
 * preset and common properties, profile calls and identity. They also cover upload results, the
 * network policy, a change of server URL and clear.
 */
package com.zennotec.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.zennotec.analytics.HinaCloudSDK;
import com.zennotec.analytics.HinaConfig;
import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.install.HinaLibManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import examples.PluginExample;
import testing.Host;

/** The uni-app host's calls, through to the collection server. */
@RunWith(RobolectricTestRunner.class)
public class HinaAPIModuleTest {
    /**
     * Owns the server and the module for one test; stopServer closes it afterwards.
     */
    private final PluginExample host = new PluginExample();
    private standin.CollectionServer server;
    private HinaAPIModule module;

    private void startHost(JSONObject options) throws Exception {
        module = host.startHost(options);
        server = host.server;
    }

    private static JSONObject options() {
        return PluginExample.options();
    }

    /**
     * Flushes until the server holds the given number of events; returns false if they never
     * arrive.
     */
    private boolean flushUntil(int events) {
        return host.flushUntil(events);
    }

    @org.junit.After
    public void stopServer() {
        host.stopServer();
    }

    /**
     * Finds the server's events whose name or type matches, and requires exactly one. The profile
     * calls are matched by type this way.
     */
    private org.json.JSONObject only(String nameOrType) {
        List<org.json.JSONObject> found = server.named(nameOrType);
        assertEquals(nameOrType, 1, found.size());
        return found.get(0);
    }

    @Test
    public void initTakesTheOptionsAndIsSkippedWithoutAUniAppInstance() throws Exception {
        // A module made without the uni-app instance skips init and track. The SDK instance it
        // leaves is not of the HinaCloudSDK class itself.
        PluginExample.forgetSdk();
        HinaAPIModule orphan = new HinaAPIModule();
        orphan.init(options());
        orphan.track("Ignored", null);
        assertFalse(HinaCloudSDK.getInstance().getClass() == HinaCloudSDK.class);

        JSONObject options = options();
        // These options are all smaller than the values the config ends up with (5000, 50 and 16
        // MiB), so none of them is taken as given.
        options.put("flushInterval", 1000);
        options.put("flushPendSize", 10);
        options.put("maxCacheSizeForAndroid", 1024);
        // Policy 3 turns on app start and app end but not page views.
        options.put("autoTrackTypePolicy", 3);
        startHost(options);
        HinaConfig config = HinaContext.getInstance().getHinaConfig();
        assertEquals(server.url("/sa"), config.getServerUrl());
        assertTrue(config.isEnableLog());
        assertEquals(5000, config.getFlushInterval());
        assertEquals(50, config.getFlushPendSize());
        assertEquals(16 * 1024 * 1024L, config.getMaxCacheSize());
        assertEquals(255, config.getNetworkTypePolicy());
        assertTrue(config.isAutoTrackAppStart() && config.isAutoTrackAppEnd() && !config.isAutoTrackAppScreen());
    }

    @Test
    public void trackIsStoredAndUploadedWithItsProperties() throws Exception {
        startHost(options());
        // An empty name and one starting with a digit are rejected, so only Pay is stored.
        module.track("", null);
        module.track("9invalid", null);
        module.track("Pay", new JSONObject(Map.of("amount", 12.5, "currency", "CNY")));
        assertTrue(flushUntil(1));
        // A further 300 ms gives any stray uploads time to arrive before the count is checked.
        Host.run(300);
        assertEquals(1, server.events.size());
        org.json.JSONObject event = only("Pay");
        assertEquals("track", event.getString("type"));
        org.json.JSONObject properties = event.getJSONObject("properties");
        assertEquals(12.5, properties.getDouble("amount"), 0);
        assertEquals("Android", properties.getString("H_lib"));
        assertEquals(module.getDeviceUId(), event.getString("device_uid"));
        assertTrue(event.has("send_time"));
    }

    @Test
    public void timerEventLeavesOutTheTimeInTheBackground() throws Exception {
        startHost(options());
        // The activity is started so that stopping it can send the app to the background while the
        // timer runs.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        module.trackTimerStart("Read");
        Host.run(1000);
        // Running 1 s in the foreground, 2 s in the background and 1 s in the foreground should
        // give about 2 s, not 4 s, so the check allows 1.9 to 2.8.
        activity.stop();
        Host.run(2000);
        activity.start();
        Host.run(1000);
        module.trackTimerEnd("Read", new JSONObject());
        module.trackTimerStart("Wait");
        // Ending with null properties still gives the event a duration.
        module.trackTimerEnd("Wait", null);
        assertTrue(flushUntil(2));
        double duration = only("Read").getJSONObject("properties").getDouble("event_duration");
        assertTrue("duration " + duration, duration >= 1.9 && duration < 2.8);
        assertTrue(only("Wait").getJSONObject("properties").has("event_duration"));
    }

    @Test
    public void presetAndCommonPropertiesAreAdded() throws Exception {
        startHost(options());
        // The preset properties come back as a JSON object that must hold these six keys.
        JSONObject preset = module.getPresetProperties();
        for (String key : Arrays.asList("H_os", "H_os_version", "H_model", "H_app_id", "H_lib_version", "H_network_type")) {
            assertTrue(key, preset.containsKey(key));
        }
        // Common properties are added to later events, but a key the event sets itself keeps the
        // event's value.
        module.registerCommonProperties(new JSONObject(Map.of("channel", "store", "plan", "basic")));
        module.track("Open", new JSONObject(Map.of("plan", "pro")));
        assertTrue(flushUntil(1));
        org.json.JSONObject properties = only("Open").getJSONObject("properties");
        assertEquals("store", properties.getString("channel"));
        assertEquals("the event's own value wins", "pro", properties.getString("plan"));
    }

    @Test
    public void eachProfileCallReachesTheServer() throws Exception {
        startHost(options());
        module.userSet(new JSONObject(Map.of("name", "Han Meimei")));
        module.userSetOnce(new JSONObject(Map.of("first_seen", "2026-12-16")));
        module.userAdd(new JSONObject(Map.of("points", 5)));
        // A non-numeric value for userAdd is dropped, so the seven calls give six events.
        module.userAdd(new JSONObject(Map.of("points", "five")));
        // The list a, b, a uploads as two tags.
        module.userAppend("tags", Arrays.asList("a", "b", "a"));
        module.userUnset("age");
        module.userDelete();
        assertTrue(flushUntil(6));
        Host.run(300);
        assertEquals("the non-number add is dropped", 6, server.events.size());
        assertEquals("Han Meimei", only("user_set").getJSONObject("properties").getString("name"));
        assertEquals("2026-12-16", only("user_setOnce").getJSONObject("properties").getString("first_seen"));
        assertEquals(5, only("user_add").getJSONObject("properties").getInt("points"));
        assertEquals(2, only("user_append").getJSONObject("properties").getJSONArray("tags").length());
        // userUnset sends the property name with the value true.
        assertTrue(only("user_unset").getJSONObject("properties").getBoolean("age"));
        // The delete record carries no event field.
        assertFalse(only("user_delete").has("event"));
    }

    @Test
    public void identityIsKeptAndStampedOnLaterEvents() throws Exception {
        startHost(options());
        module.setDeviceUId("device-7");
        assertEquals("device-7", module.getDeviceUId());
        module.setUserUId("user-7");
        module.track("A", null);
        // Clearing the user id takes it off later events, while the device id stays.
        module.cleanUserUId();
        module.track("B", null);
        // The push id is sent as a user_set whose property name is the given key.
        module.setPushUId("reg-1", "push_id");
        assertTrue(flushUntil(3));
        assertEquals("user-7", only("A").getString("user_uid"));
        assertFalse(only("B").has("user_uid"));
        assertEquals("device-7", only("B").getString("device_uid"));
        assertEquals("reg-1", only("user_set").getJSONObject("properties").getString("push_id"));
        assertNull(HinaCloudSDK.getInstance().getUserUId());
    }

    @Test
    public void uploadsFollowTheServerUrlPolicyAndResult() throws Exception {
        startHost(options());
        // The server answers 500, so the upload fails. The event has to stay in the store, which
        // the count of 1 shows.
        server.status = 500;
        module.track("Kept", null);
        assertTrue(Host.runUntil(() -> HinaLibManager.getInstance().queryEventCount(2) == 1, 2000));
        module.flush();
        // The attempt counts as an upload, but a failed upload adds nothing to server.events.
        assertTrue(Host.runUntil(() -> server.uploads == 1, 5000));
        assertTrue(server.events.isEmpty());

        // With policy 0 no network is allowed, so the flush sends nothing and uploads stays at 1.
        module.setFlushNetworkPolicy(0);
        server.status = 200;
        module.flush();
        Host.run(500);
        assertEquals("no network the policy allows", 1, server.uploads);

        module.setFlushNetworkPolicy(255);
        try (standin.CollectionServer other = new standin.CollectionServer()) {
            // The event kept from the failed upload goes to the new URL once policy 255 allows it.
            module.setServerUrl(other.url("/other"));
            module.flush();
            assertTrue(Host.runUntil(() -> other.events.size() == 1, 5000));
            assertNotNull(other.named("Kept"));
        }

        module.track("Dropped", null);
        assertTrue(Host.runUntil(() -> HinaLibManager.getInstance().queryEventCount(2) == 1, 2000));
        // clear empties the store before the next flush, so nothing reaches the server and the
        // count drops to 0.
        module.clear();
        module.setServerUrl(server.url("/sa"));
        module.flush();
        Host.run(1000);
        assertTrue(server.events.isEmpty());
        assertEquals(0, HinaLibManager.getInstance().queryEventCount(2));
    }

    @Test
    public void storedEventsAreSentOnTheFlushInterval() throws Exception {
        startHost(options());
        module.track("Later", null);
        // There is no flush call, so the event arrives within 8 s only through the periodic flush.
        assertTrue(Host.runUntil(() -> server.events.size() == 1, 8000));
    }
}
