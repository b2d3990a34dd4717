/*
 * Checks that with the feature property never set, the manager reports itself disabled and drops
 * each send, even though a service is registered and available.
 */
package vendor.xiaomi.hardware.quickcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feature switch left off: nothing is sent, even with the HAL service up. */
@RunWith(RobolectricTestRunner.class)
public class QuickCameraManagerOffTest {
    @Test
    public void sendsNothingWhenSwitchedOff() {
        QuickCameraService service = QuickCameraService.start();
        assertFalse(QuickCameraManager.getInstance().isEnabled());
        assertFalse(QuickCameraManager.sendEvent(QuickCameraManager.EVENT_PRE_START));
        assertFalse(QuickCameraManager.sendEvent(QuickCameraManager.EVENT_OPEN_CAMERA_APP, "com.android.camera"));
        // The service's list stays empty, so neither send reached it.
        assertEquals(0, service.events.size());
    }
}
