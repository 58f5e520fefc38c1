/*
 * Checks the analytics SDK's automatic events against a local CollectionServer: lifecycle events
 * from Robolectric activities, view clicks, crashes, and the effect of disableSDK. start builds a
 * fresh SDK that posts to that server. uploaded keeps flushing until the expected number of a
 * named event has arrived. Each test then reads the uploaded JSON and checks its properties.
 */
package com.zennotec.analytics.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.zennotec.analytics.HinaCloudSDK;
import com.zennotec.analytics.HinaConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import examples.PluginExample;
import standin.CollectionServer;
import testing.Host;

/** The automatic events from the activities' lifecycle, clicks and crashes. */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {
    /**
     * A new server is made for each test in start and closed after it.
     */
    private CollectionServer server;

    public static class HomeActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title set here is what the view event must carry as H_title.
            setTitle("Home");
        }
    }

    private HinaCloudSDK start(HinaConfig.Builder builder) throws Exception {
        // Drops the SDK singleton from an earlier test, so init really applies this builder.
        PluginExample.forgetSdk();
        server = new CollectionServer();
        HinaCloudSDK.init(RuntimeEnvironment.getApplication(),
                builder.setServerUrl(server.url("/sa")).setNetworkTypePolicy(255).build());
        return HinaCloudSDK.getInstance();
    }

    @After
    public void stop() {
        if (server != null) server.close();
    }

    /**
     * Tries up to 5 rounds of flushing, each waiting up to 1 s for count events with that name. It
     * returns whatever arrived, so a caller's get(0) fails if none came.
     */
    private List<JSONObject> uploaded(HinaCloudSDK sdk, String event, int count) {
        for (int i = 0; i < 5 && server.named(event).size() < count; i++) {
            sdk.flush();
            Host.runUntil(() -> server.named(event).size() >= count, 1000);
        }
        return server.named(event);
    }

    @Test
    public void anActivitysLifecycleGivesStartPageViewLeaveAndEnd() throws Exception {
        // Type 15 together with page-leave tracking gives start, view, leave and end events in
        // this test.
        HinaCloudSDK sdk = start(new HinaConfig.Builder().setAutoTrackEventType(15).enableTrackPageLeave(true, false));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The activity stays in front for 1.2 s, so the leave and end durations must each be at
        // least 1.0 s.
        Host.run(1200);
        home.pause().stop();

        JSONObject start = uploaded(sdk, "H_AppStart", 1).get(0);
        assertTrue(start.getJSONObject("properties").getBoolean("H_is_first_time"));
        JSONObject view = uploaded(sdk, "H_AppViewScreen", 1).get(0).getJSONObject("properties");
        assertEquals(HomeActivity.class.getCanonicalName(), view.getString("H_screen_name"));
        assertEquals("Home", view.getString("H_title"));
        assertEquals("autoTrack", view.getString("H_lib_method"));
        JSONObject leave = uploaded(sdk, "H_AppPageLeave", 1).get(0).getJSONObject("properties");
        assertTrue(leave.getDouble("event_duration") >= 1.0);
        JSONObject end = uploaded(sdk, "H_AppEnd", 1).get(0).getJSONObject("properties");
        assertTrue(end.getDouble("event_duration") >= 1.0);

        // A second activity after the first has stopped starts the app again, and this second
        // start is not marked as the first time.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Host.runUntil(() -> uploaded(sdk, "H_AppStart", 2).size() == 2, 3000));
        assertTrue(!server.named("H_AppStart").get(1).getJSONObject("properties").getBoolean("H_is_first_time"));
    }

    @Test
    public void onlyTheAllowedTypesAndPagesAreTracked() throws Exception {
        // 8 | 4 lets clicks and page views through but not app starts, as the last assertion
        // checks.
        HinaCloudSDK sdk = start(new HinaConfig.Builder().setAutoTrackEventType(8 | 4));
        // HomeActivity is ignored while it is created and resumed, then allowed again. Only the
        // view after the later pause/resume is tracked.
        sdk.ignoreAutoTrackActivity(HomeActivity.class);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        sdk.resumeAutoTrackActivity(HomeActivity.class);
        Button button = new Button(home.get());
        button.setText("Buy");
        sdk.trackViewAppClick(button);
        JSONObject click = uploaded(sdk, "H_AppClick", 1).get(0).getJSONObject("properties");
        assertEquals("Buy", click.getString("H_element_content"));
        assertEquals(HomeActivity.class.getCanonicalName(), click.getString("H_screen_name"));

        // An ignored view gives no second click, so H_AppClick stays at 1.
        sdk.ignoreView(button);
        sdk.trackViewAppClick(button);
        home.pause().resume();
        uploaded(sdk, "H_AppViewScreen", 1);
        assertEquals(1, server.named("H_AppClick").size());
        assertEquals("the ignored activity's first view is not tracked", 1, server.named("H_AppViewScreen").size());
        assertTrue("app start is not an allowed type", server.named("H_AppStart").isEmpty());
    }

    @Test
    public void aCrashIsRecordedWhenCrashTrackingIsOn() throws Exception {
        HinaCloudSDK sdk = start(new HinaConfig.Builder().setAutoTrackEventType(15).enableTrackAppCrash());
        // Calls the handler the SDK installed as the default, in place of a real uncaught
        // exception. The crash reason must carry the exception's message.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        JSONObject crash = uploaded(sdk, "H_AppCrashed", 1).get(0);
        assertTrue(crash.getJSONObject("properties").getString("H_app_crashed_reason").contains("boom"));
    }

    @Test
    public void disableSdkStopsEventsAndEnableSdkResumesThem() throws Exception {
        HinaCloudSDK sdk = start(new HinaConfig.Builder().setAutoTrackEventType(15));
        // Neither the manual event nor the activity's automatic events are stored while the SDK is
        // off.
        sdk.disableSDK();
        sdk.track("WhileOff");
        Robolectric.buildActivity(HomeActivity.class).setup();
        Host.run(500);
        // An event tracked just before enableSDK is dropped as well.
        sdk.track("JustBeforeOn");
        sdk.enableSDK();
        sdk.track("WhileOn");
        uploaded(sdk, "WhileOn", 1);
        assertTrue(server.named("JustBeforeOn").isEmpty());
        // Only WhileOn reaches the server, which shows the activity started while the SDK was off
        // left no events behind.
        assertEquals(1, server.events.size());
    }
}
