package top.oblabex.api.enums;

/**
 * The kind of device a session was opened on.
 */
public enum LoginDeviceType {
    WEB,
    MOBILE,
    DESKTOP,
    DEVICE
}
