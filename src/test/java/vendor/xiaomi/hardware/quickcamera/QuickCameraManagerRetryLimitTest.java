/*
 * Checks that retries give up when no service appears in time, and that a send made afterwards
 * still connects by itself.
 */
package vendor.xiaomi.hardware.quickcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vendor.xiaomi.hardware.quickcamera.QuickCameraManagerTest.idleRetryThread;
import static vendor.xiaomi.hardware.quickcamera.QuickCameraManagerTest.triesAfter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HAL service not up for longer than the retries last. */
@RunWith(RobolectricTestRunner.class)
public class QuickCameraManagerRetryLimitTest {
    @Test
    public void stopsAfterSixteenTriesAndALaterSendStillConnects() {
        // After thirty simulated seconds with nothing registered, sixteen retry log lines have
        // been written.
        assertEquals(16, triesAfter(30));
        QuickCameraService service = QuickCameraService.start();
        idleRetryThread(5);
        // With the service up for five more seconds, the retry thread still leaves the manager
        // without a valid connection.
        assertFalse(QuickCameraManager.getInstance().isValid());
        // The send connects on its own, and the service records the event.
        assertTrue(QuickCameraManager.sendEvent(QuickCameraManager.EVENT_PRE_START));
        assertEquals("1", QuickCameraManagerTest.last(service));
    }
}
