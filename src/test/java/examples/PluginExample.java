/*
 * Plays a uni-app host driving HinaAPIModule against a local CollectionServer. startHost clears
 * the SDK singletons left by an earlier test, gives the module the Robolectric Application as its
 * instance's context, points serverUrl at the server and calls init. run() then calls the module's
 * tracking and profile methods, plays auto-track through a Robolectric activity, a clicked button
 * and the fragment hook, and flushes until the server has 13 events, which it prints. The server
 * is closed after each test.
 */
package examples;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.zennotec.analytics.HinaCloudSDK;
import com.zennotec.analytics.autotrack.aop.FragmentHookAop;
import com.zennotec.uniplugin.HinaAPIModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.CollectionServer;
import testing.Host;

/**
 * The uni-app module's start: plays the uni-app host calling HinaAPIModule's JS methods, with
 * uploads to the collection-server stand-in on 127.0.0.1. Run it with
 * {@code mvn -B -ntp test -Dtest=PluginExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    public Application app;
    public CollectionServer server;
    public HinaAPIModule module;

    /** The host creates the module for its uni-app instance and calls init with the options. */
    public HinaAPIModule startHost(JSONObject options) throws Exception {
        // Runs before init, so init does not find the SDK instance set up on an earlier test's
        // Application.
        forgetSdk();
        app = RuntimeEnvironment.getApplication();
        server = new CollectionServer();
        module = new HinaAPIModule();
        // The instance's only method, getContext, is given as a lambda, so the module's context is
        // this test's Application; this must be set before init.
        module.mUniSDKInstance = () -> app;
        options.put("serverUrl", server.url("/sa"));
        module.init(options);
        return module;
    }

    public static class HomeActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Home");
        }
    }

    public static class ReportFragment extends Fragment {
    }

    /**
     * The base options that every test shares; run() adds autoTrackTypePolicy on top of these.
     */
    public static JSONObject options() {
        JSONObject options = new JSONObject();
        options.put("enableLog", true);
        options.put("flushInterval", 5000);
        options.put("flushPendSize", 50);
        options.put("networkTypePolicy", 255);
        return options;
    }

    /**
     * Uploads what is stored, as the host would call flush again, until the server has the given
     * number of events (the module builds and stores events on its own thread).
     */
    public boolean flushUntil(int events) {
        // Up to five rounds of flush followed by a wait of up to one second, so about five seconds
        // in all. Flush is called again because events the module is still building on its own
        // thread may not be stored when the first flush runs.
        for (int i = 0; i < 5; i++) {
            module.flush();
            if (Host.runUntil(() -> server.events.size() >= events, 1000)) return true;
        }
        // The server still has fewer events than asked; run() ignores this result and prints
        // whatever arrived.
        return false;
    }

    @After
    public void stopServer() {
        // Null when startHost threw before it created the server, for example in forgetSdk.
        if (server != null) server.close();
    }

    /** Each test has a new Application: the SDK set up on the last one goes. */
    public static void forgetSdk() throws ReflectiveOperationException {
        Field instance = HinaCloudSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The libs map of the HinaLibManager singleton is emptied in place; the singleton object
        // itself is kept.
        Field libs = com.zennotec.analytics.common.install.HinaLibManager.class.getDeclaredField("libs");
        libs.setAccessible(true);
        ((java.util.Map<?, ?>) libs.get(com.zennotec.analytics.common.install.HinaLibManager.getInstance())).clear();
    }

    @Test
    public void run() throws Exception {
        JSONObject options = options();
        // Only this test turns on auto-track, which the Activity, click and fragment steps below
        // need.
        options.put("autoTrackTypePolicy", 15);
        startHost(options);
        JSONObject properties = new JSONObject();
        properties.put("product", "ECG patch");
        properties.put("price", 299);
        module.track("BuyProduct", properties);
        module.trackTimerStart("ReadArticle");
        // Runs the main looper for 1.5 s of real time between timer start and end, so the
        // ReadArticle duration comes out at about that.
        Host.run(1500);
        module.trackTimerEnd("ReadArticle", new JSONObject());
        module.registerCommonProperties(new JSONObject(java.util.Map.of("channel", "uni-app")));
        module.setUserUId("user-42");
        module.track("Login", null);
        JSONObject profile = new JSONObject();
        profile.put("name", "Li Lei");
        module.userSet(profile);
        module.userAdd(new JSONObject(java.util.Map.of("points", 10)));
        // "ecg" is passed twice, on purpose, and the list goes to the module unchanged.
        module.userAppend("tags", Arrays.asList("ecg", "holter", "ecg"));
        module.setPushUId("push-123", "jiguang_id");
        module.userUnset("age");
        System.out.println("[host] preset properties " + module.getPresetProperties());
        System.out.println("[host] device uid " + module.getDeviceUId());

        // auto-track: an activity shown, a button clicked, a fragment shown (the build-time
        // weaving's call played here), then the app goes to the background
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Button buy = new Button(home.get());
        buy.setText("Buy");
        // The method reference binds the SDK instance that exists now, after init; performClick
        // then calls trackViewAppClick directly with the button.
        buy.setOnClickListener(HinaCloudSDK.getInstance()::trackViewAppClick);
        buy.performClick();
        HinaCloudSDK.getInstance().trackFragmentAppViewScreen();
        FragmentHookAop.onFragmentResumed(new ReportFragment());
        Host.run(1000);
        // pause then stop takes the only activity off screen, which puts the app in the
        // background.
        home.pause().stop();
        // Waits for 13 events. The result is not checked, so the test does not fail when fewer
        // arrive.
        flushUntil(13);
        for (org.json.JSONObject event : server.events) {
            System.out.println("[server] " + event);
        }
    }
}
