/*
 * Keeps one process-wide connection to the IQuickCameraService binder service and forwards integer
 * events to it, with or without a string parameter. Everything is gated by a system property; when
 * it is off, sends return false and no thread is started. A send calls the cached service
 * directly. On a remote or null failure it reconnects through connectOnce if the connection is
 * marked invalid, then repeats the call once. connectOnce fetches the service via getService and
 * links a death recipient, which marks the connection invalid and schedules reconnectServiceOnce
 * on a dedicated handler thread.
 */
package vendor.xiaomi.hardware.quickcamera;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Slog;

import java.util.NoSuchElementException;

public class QuickCameraManager {
    private static final String TAG = QuickCameraManager.class.getSimpleName();

    /**
     * Event codes are passed to the service unchanged; getService also sends 0 as a liveness
     * probe.
     */
    public static final int EVENT_TEST_CONNECTION = 0;
    public static final int EVENT_PRE_START = 1;
    public static final int EVENT_PRE_START_CANCEL = 2;
    public static final int EVENT_OPEN_CAMERA = 3;
    public static final int EVENT_CLOSE_CAMERA = 4;
    public static final int EVENT_SWITCH_MODE = 5;
    public static final int EVENT_EXTEND = 0x10000;
    public static final int EVENT_LEICA_MOMENT = 0x10001;
    public static final int EVENT_OPEN_CAMERA_APP  = 0x10002;

    /**
     * Each failed connectOnce raises retry_times up to this cap, and only a successful connect
     * resets it to 0.
     */
    private static final int MAX_RETRY_TIMES = 16;
    private static final int RETRY_INTERVAL = 1000; // ms

    /**
     * Read once when the class loads, so later changes to the property are not seen by this
     * process.
     */
    private static final Boolean QUICK_CAMERA_SUPPORTED =
            SystemProperties.getBoolean("persist.sys.miui.camera.quickcamera.supported", false);
    private static final Boolean DEBUG =
            SystemProperties.getBoolean("persist.sys.miui.camera.quickcamera.debug", false);

    /**
     * Static, and guards service and valid across caller threads, the binder death callback and
     * the retry thread.
     */
    private static final Object lock = new Object();
    private IQuickCameraService service = null;
    private IBinder.DeathRecipient recipient = null;
    private HandlerThread retryThread;
    private Handler retryHandler;
    private int retry_times = 0;
    private Boolean valid = false;

    /**
     * Private, so the only instance comes from ManagerHolder. The thread, handler and death
     * recipient are created only when the feature is enabled; otherwise they stay null.
     */
    private QuickCameraManager() {
        if (isEnabled()) {
            retryThread = new HandlerThread("QuickCameraRetryThread");
            retryThread.start();
            retryHandler = new Handler(retryThread.getLooper());
            recipient = new IBinder.DeathRecipient() {
                public void binderDied() {
                    synchronized (lock) {
                        // Marking the connection invalid makes the next failing send reconnect
                        // instead of only repeating the call.
                        valid = false;
                    }

                    Slog.w(TAG, "QuickCamera service died, retry to connect");
                    // Reconnects on the retry thread: once a second, 16 times at most.
                    retryHandler.post(() -> {
                        reconnectServiceOnce();
                    });
                }
            };
        }
    }

    public Boolean isEnabled() {
        return QUICK_CAMERA_SUPPORTED;
    }

    public Boolean isValid() {
        synchronized (lock) {
            return valid;
        }
    }

    public void reconnectServiceOnce() {
        // Example: after 16 consecutive failures retry_times is 16, so this returns without trying
        // or scheduling another attempt.
        if (retry_times >= MAX_RETRY_TIMES) return;
        if (!connectOnce()) {
            retryHandler.postDelayed(() -> {
                reconnectServiceOnce();
            }, RETRY_INTERVAL);
        }
    }

    private Boolean connectOnce() {
        if (!isEnabled()) return false;

        try {
            Slog.i(TAG, "retry times: " + retry_times);
            // True only when a new service object was fetched, so a death recipient is linked once
            // per fetched object. A null lookup result throws NullPointerException here, which is
            // caught below.
            if (getService(false)) {
                synchronized (lock) {
                    service.asBinder().linkToDeath(recipient, 0);
                }
            }
            // Also reached when the existing service answered the probe and no new link was made.
            retry_times = 0;
            synchronized (lock) {
                valid = true;
            }
            Slog.i(TAG, "Successfully connect to QuickCamera service");
            return true;
        } catch (RemoteException | NoSuchElementException | NullPointerException e) {
            if (DEBUG) e.printStackTrace();
            if (retry_times < MAX_RETRY_TIMES) {
                retry_times++;
            }
            return false;
        }
    }

    /**
     * The instance, and with it the retry thread, is built on the first getInstance call; class
     * initialization guarantees this happens once even across threads.
     */
    private static class ManagerHolder {
        public static QuickCameraManager manager = new QuickCameraManager();
    }

    public static QuickCameraManager getInstance() {
        return ManagerHolder.manager;
    }

    public static Boolean sendEvent(int event) {
        return getInstance().sendEventInner(event);
    }

    public static Boolean sendEvent(int event, String param) {
        return getInstance().sendEventInner(event, param);
    }

    /**
     * Before any connect, service is null, so the first call throws NullPointerException and takes
     * the reconnect path.
     */
    public Boolean sendEventInner(int event) {
        if (!isEnabled()) return false;

        try {
            try {
                synchronized (lock) {
                    service.sendEvent(event);
                }
                return true;
            } catch (RemoteException | NullPointerException e) {
                /* retry */
                if (!isValid()) {
                    // When valid is still true, the call is repeated without reconnecting; a
                    // second failure falls to the outer catch and yields false.
                    if (!connectOnce()) {
                        return false;
                    }
                }
                synchronized (lock) {
                    service.sendEvent(event);
                }
                return true;
            }
        } catch (Exception e) {
            // Catches failures of the repeated call, including a still-null service, so callers
            // get false rather than an exception.
            Slog.wtf(TAG, "send failed for some reason");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as sendEventInner(int), but calls sendEventWithParam.
     */
    public Boolean sendEventInner(int event, String param) {
        if (!isEnabled()) return false;

        try {
            try {
                synchronized (lock) {
                    service.sendEventWithParam(event, param);
                }
                return true;
            } catch (RemoteException | NullPointerException e) {
                /* retry */
                if (!isValid()) {
                    if (!connectOnce()) {
                        return false;
                    }
                }
                synchronized (lock) {
                    service.sendEventWithParam(event, param);
                }
                return true;
            }
        } catch (Exception e) {
            Slog.wtf(TAG, "send failed for some reason");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when the cached service answers the probe and is kept; otherwise it replaces
     * the service and returns true.
     */
    private Boolean getService(Boolean retry) throws RemoteException, NoSuchElementException {
        synchronized (lock) {
            if (service != null) {
                try {
                    // A RemoteException from the probe is swallowed, so a dead service falls
                    // through to a fresh lookup.
                    service.sendEvent(EVENT_TEST_CONNECTION);
                    return false;
                } catch (RemoteException e) {
                }
            }
            // Null, without waiting, while the service is not registered; the link then fails and
            // connectOnce returns false.
            service = IQuickCameraService.Stub.asInterface(
                    ServiceManager.checkService(IQuickCameraService.DESCRIPTOR + "/default"));
        }
        return true;
    }
}
