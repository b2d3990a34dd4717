package vendor.xiaomi.hardware.quickcamera;

interface IQuickCameraService {
    const String DESCRIPTOR = "vendor.xiaomi.hardware.quickcamera.IQuickCameraService";

    void sendEvent(int event);
    void sendEventWithParam(int event, String param);
}
