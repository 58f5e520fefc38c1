/*
 * Sets up the Android environment the SDK runs on. start() grants the Bluetooth and location
 * permissions, turns the adapter and location on, clears every SDK singleton left by an earlier
 * test, then sets the new Application as the SDK context and opens LitePal on it. runUntil and run
 * let a test wait: they step the main looper's clock while real time passes, so background threads
 * and main-thread messages both make progress.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.service.NortevexBleService;

import app.ecg.FrameProcessor;
import app.ecg.FrameTracker;
import app.ecg.sync.CrcChecker;
import app.ecg.sync.OffsetSyncTask;
import app.ecg.sync.SupplementRequester;
import ble.session.CommandRetryManager;
import ble.session.EcgFilter;
import common.PacketState;

import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android side an app runs on: permissions granted, Bluetooth and location on, the
 * SDK's context set, the main thread's messages run while a test waits.
 */
public final class Host {
    private Host() {
    }

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both the Android 12 Bluetooth permissions and the location ones, so code that
        // checks either set passes whichever SDK level Robolectric runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Location is turned on both in the Settings value and on the GPS provider, because code
        // may check either of them.
        setLocation(app, true);
        // Runs before the context is set and LitePal is opened, so singletons built afterwards see
        // only the new Application and database.
        forgetSingletons();
        SdkSession.SingletonHolder.instance.context = app;
        LitePal.initialize(app);
        return app;
    }

    public static void setLocation(Application app, boolean on) {
        Settings.Secure.putInt(app.getContentResolver(), "location_mode",
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Runs the main thread's messages, in step with real time, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is in real time. Each round advances the main looper by 10 ms of its own
        // clock and then sleeps 10 ms, so a 1000 ms timeout gives roughly 100 rounds and roughly
        // 1000 ms on the looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            sleep(10);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Runs the main thread for the given time. */
    public static void run(long millis) {
        // The condition is never true, so this always runs for the full time.
        runUntil(() -> false, millis);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so every later sleep returns at once and the loop
            // keeps idling the looper, without sleeping, until the deadline.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each test gets a new Application: the SDK's work left from the last test stops, and the
     * singletons built on it go.
     */
    private static void forgetSingletons() {
        // The service is destroyed and the executors are shut down before their fields are nulled,
        // so threads from the earlier test stop instead of running on against the old Application.
        if (NortevexBleService.instance != null) NortevexBleService.instance.onDestroy();
        SdkSession session = SdkSession.SingletonHolder.instance;
        if (session.heartbeatExecutor != null) session.heartbeatExecutor.shutdownNow();
        if (session.timeoutExecutor != null) session.timeoutExecutor.shutdownNow();
        session.heartbeatExecutor = null;
        session.timeoutExecutor = null;
        session.disposeTimer();
        session.custodyState = 0;
        session.custodyNo = null;
        OffsetSyncTask.InstanceHolder.instance.stop();
        SupplementRequester.InstanceHolder.instance.stopTimer();
        CrcChecker crc = CrcChecker.SingletonHolder.INSTANCE;
        if (crc.executor != null) crc.executor.shutdownNow();
        crc.callback = null;
        crc.state = 0;
        // Stopped on the old instance here, and only nulled further down, so its work ends before
        // the reference is dropped.
        FrameProcessor.getInstance().stop();
        CommandRetryManager.getInstance().clear();
        PacketState.InstanceHolder.instance.state = 0;
        PacketState.InstanceHolder.instance.timestamp = 0;
        FrameProcessor.instance = null;
        FrameTracker.instance = null;
        EcgFilter.instance = null;
        // Each entry is a class name and the name of its static field, set to null by reflection.
        // A missing class or field, or a final field, makes the set fail, and this is raised as
        // IllegalStateException out of start().
        String[][] singletons = {
                {"com.nortevex.ble.core.base.NortevexProductManager", "instance"},
                {"com.nortevex.ble.scanner.NortevexScanManager", "instance"},
                {"com.nortevex.ble.core.manager.TER010BleManager", "instance"},
                {"ble.session.OrderRepository", "instance"},
                {"ble.session.PrefsStore", "instance"},
                {"app.ecg.FrameBuffer", "instance"},
        };
        try {
            for (String[] singleton : singletons) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
