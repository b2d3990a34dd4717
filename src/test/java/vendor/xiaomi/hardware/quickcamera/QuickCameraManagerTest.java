/*
 * Tests the manager with the feature switched on and a service registered. The static helpers are
 * shared with the other test classes. They drive the manager's retry thread on Robolectric's
 * paused clock, count retry attempts through the manager's log, and read a service's newest event.
 * The death test swaps the shared service for a fresh one.
 */
package vendor.xiaomi.hardware.quickcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The feature switched on and the HAL service up: one service for the whole class. */
@RunWith(RobolectricTestRunner.class)
public class QuickCameraManagerTest {
    /**
     * It is started once for the class. The death test replaces it, so tests run after that one
     * use the live service.
     */
    private static QuickCameraService service;

    static void switchOn() {
        // Without this set to "true", the manager reports itself disabled and sends nothing, as
        // the switched-off test shows.
        SystemProperties.set("persist.sys.miui.camera.quickcamera.supported", "true");
    }

    /** Runs what the manager's retry thread has due, second by second, as the clock moves on. */
    static void idleRetryThread(int seconds) {
        // Only a looper on the thread named for retries is driven, and nothing runs if there is
        // none. idle runs the tasks already due, then each one-second step runs what falls due by
        // then.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("QuickCameraRetryThread")) {
                shadowOf(looper).idle();
                for (int i = 0; i < seconds; i++) shadowOf(looper).idleFor(Duration.ofSeconds(1));
            }
        }
    }

    /** With no service up: a send, then the retries for the given seconds; returns the tries made. */
    static long triesAfter(int seconds) {
        switchOn();
        assertFalse(QuickCameraManager.sendEvent(QuickCameraManager.EVENT_PRE_START));
        QuickCameraManager.getInstance().reconnectServiceOnce();
        idleRetryThread(seconds);
        // Tries are counted as the log lines under the manager's tag that begin with "retry
        // times".
        return ShadowLog.getLogsForTag("QuickCameraManager").stream()
                .filter(log -> log.msg.startsWith("retry times")).count();
    }

    static String last(QuickCameraService service) {
        // Throws if the service has received nothing, since the index is then -1.
        return service.events.get(service.events.size() - 1);
    }

    @Before
    public void setUp() {
        switchOn();
        if (service == null) service = QuickCameraService.start();
    }

    @Test
    public void sendEventConnectsAndReachesTheService() {
        assertTrue(QuickCameraManager.sendEvent(QuickCameraManager.EVENT_PRE_START));
        assertTrue(QuickCameraManager.getInstance().isValid());
        assertEquals("1", last(service));
    }

    @Test
    public void sendEventWithParamReachesTheService() {
        assertTrue(QuickCameraManager.sendEvent(QuickCameraManager.EVENT_OPEN_CAMERA_APP, "com.android.camera"));
        // The service stores the code, a colon and the param, so the expected string joins the
        // event's code with the package name.
        assertEquals("65538:com.android.camera", last(service));
    }

    @Test
    public void reconnectsToANewServiceAfterDeath() throws Exception {
        QuickCameraManager.sendEvent(QuickCameraManager.EVENT_PRE_START);
        QuickCameraService dead = service;
        // The send below runs on another thread with a five-second limit. A send that waited for a
        // service then fails by timeout instead of hanging.
        dead.die();
        // Fails at once while no service is up, without waiting for one.
        assertFalse(Executors.newSingleThreadExecutor().submit(() -> QuickCameraManager.sendEvent(
                QuickCameraManager.EVENT_OPEN_CAMERA)).get(5, TimeUnit.SECONDS));
        service = QuickCameraService.start();
        idleRetryThread(1);
        assertTrue(QuickCameraManager.getInstance().isValid());
        assertTrue(QuickCameraManager.sendEvent(QuickCameraManager.EVENT_OPEN_CAMERA));
        // The send reached only the new service, recorded as its bare event code.
        assertEquals("3", last(service));
        assertFalse(dead.events.contains("3"));
    }
}
