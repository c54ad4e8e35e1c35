/*
 * Forwards joystick add and remove, axis motion and button events unchanged to
 * SDLControllerManager's native calls, keeping no state and doing no checks; callers link events
 * to a device only through the deviceId they pass.
 */
package org.libsdl.app;

/**
 * Thin static forwarder to SDL2's controller manager.
 */
public final class TouchBridge {
    /**
     * The private constructor blocks instances, since every member is static.
     */
    private TouchBridge() {}

    public static void addJoystick(int deviceId, String name, String desc, int vendor, int product, int buttons, int axes, int hats) {
        // The three trailing arguments are fixed, so every joystick added here is registered with
        // the same values for them.
        SDLControllerManager.nativeAddJoystick(deviceId, name, desc, vendor, product,
                buttons, axes, hats, 0, false, false);
    }
    public static void removeJoystick(int deviceId) {
        SDLControllerManager.nativeRemoveJoystick(deviceId);
    }
    public static void axis(int deviceId, int axis, float value) {
        SDLControllerManager.onNativeJoy(deviceId, axis, value);
    }
    public static void buttonDown(int deviceId, int button) {
        SDLControllerManager.onNativePadDown(deviceId, button);
    }
    public static void buttonUp(int deviceId, int button) {
        SDLControllerManager.onNativePadUp(deviceId, button);
    }
}
