/*
 * Runs the manager against a registered service as a printed walkthrough rather than a test with
 * assertions. It switches the feature on, sends two events and prints what the service received.
 * Then it kills that service, registers a new one and lets the retry thread reconnect before
 * sending again.
 */
package vendor.xiaomi.hardware.quickcamera;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A caller of QuickCameraManager, with the HAL stand-in as the service: mvn -q -B test -Dtest=QuickCameraExample */
@RunWith(RobolectricTestRunner.class)
public class QuickCameraExample {
    @Test
    public void run() {
        // Sends log output to the console, so the manager's log lines appear among the printed
        // results.
        ShadowLog.stream = System.out;
        SystemProperties.set("persist.sys.miui.camera.quickcamera.supported", "true");
        QuickCameraService service = QuickCameraService.start();
        System.out.println("pre-start sent: " + QuickCameraManager.sendEvent(QuickCameraManager.EVENT_PRE_START));
        System.out.println("open camera app sent: "
                + QuickCameraManager.sendEvent(QuickCameraManager.EVENT_OPEN_CAMERA_APP, "com.android.camera"));
        System.out.println("valid: " + QuickCameraManager.getInstance().isValid() + ", service got " + service.events);

        // Marks this service dead, withdraws its name and calls the death recipients registered on
        // it.
        service.die();
        QuickCameraService next = QuickCameraService.start();
        QuickCameraManagerTest.idleRetryThread(1); // lets the manager's retry thread reconnect
        System.out.println("after the service died and restarted, valid: " + QuickCameraManager.getInstance().isValid());
        System.out.println("open camera sent: " + QuickCameraManager.sendEvent(QuickCameraManager.EVENT_OPEN_CAMERA));
        System.out.println("dead service got " + service.events + ", new service got " + next.events);
    }
}
