/*
 * Checks that after a failed send, the retry thread keeps trying while no service is registered,
 * and connects once one starts.
 */
package vendor.xiaomi.hardware.quickcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vendor.xiaomi.hardware.quickcamera.QuickCameraManagerTest.idleRetryThread;
import static vendor.xiaomi.hardware.quickcamera.QuickCameraManagerTest.triesAfter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HAL service not up yet (its name never registered), then started. */
@RunWith(RobolectricTestRunner.class)
public class QuickCameraManagerRetryTest {
    @Test
    public void retriesEachSecondUntilTheServiceIsStarted() {
        // With nothing registered, one simulated second yields three retry log lines.
        assertEquals(3, triesAfter(1));
        QuickCameraService.start();
        // One more simulated second lets a pending retry find the new service.
        idleRetryThread(1);
        assertTrue(QuickCameraManager.getInstance().isValid());
    }
}
