/*
 * Stand-in for the device's QuickCamera HAL service under Robolectric: it keeps the events it is
 * sent, in order, and can die as the HAL process does.
 */
package vendor.xiaomi.hardware.quickcamera;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.Vector;

public class QuickCameraService extends IQuickCameraService.Stub {
    private static final String NAME = IQuickCameraService.DESCRIPTOR + "/default";

    /** Each event received, as "event" or "event:param". */
    public final List<String> events = new Vector<>();
    private volatile boolean dead = false;

    public static QuickCameraService start() {
        QuickCameraService service = new QuickCameraService();
        ShadowServiceManager.addBinderService(NAME, IQuickCameraService.class, service);
        ShadowServiceManager.setServiceAvailability(NAME, true);
        return service;
    }

    public void die() {
        dead = true;
        ShadowServiceManager.setServiceAvailability(NAME, false);
        for (IBinder.DeathRecipient recipient : Shadows.shadowOf(this).getDeathRecipients()) {
            recipient.binderDied();
        }
    }

    @Override
    public void sendEvent(int event) throws RemoteException {
        receive(String.valueOf(event));
    }

    @Override
    public void sendEventWithParam(int event, String param) throws RemoteException {
        receive(event + ":" + param);
    }

    private void receive(String event) throws RemoteException {
        if (dead) throw new DeadObjectException();
        events.add(event);
    }
}
