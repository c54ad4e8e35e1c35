/*
 * Stand-in for SDL's native controller side, which is not rebuilt here. It keeps only the five
 * static methods TouchBridge calls, and each logs its call and values under the tag "SDL".
 */
package org.libsdl.app;

import android.util.Log;

public final class SDLControllerManager {

    private SDLControllerManager() {}

    public static void nativeAddJoystick(int deviceId, String name, String desc, int vendor,
            int product, int buttons, int axes, int hats, int extra, boolean flag1, boolean flag2) {
        Log.i("SDL", "nativeAddJoystick " + deviceId + " " + name + " (" + desc + ") vendor="
                + vendor + " product=" + product + " buttons=" + buttons + " axes=" + axes
                + " hats=" + hats + " " + extra + " " + flag1 + " " + flag2);
    }

    public static void nativeRemoveJoystick(int deviceId) {
        Log.i("SDL", "nativeRemoveJoystick " + deviceId);
    }

    public static void onNativeJoy(int deviceId, int axis, float value) {
        Log.i("SDL", "onNativeJoy " + deviceId + " " + axis + " " + value);
    }

    public static void onNativePadDown(int deviceId, int keycode) {
        Log.i("SDL", "onNativePadDown " + deviceId + " " + keycode);
    }

    public static void onNativePadUp(int deviceId, int keycode) {
        Log.i("SDL", "onNativePadUp " + deviceId + " " + keycode);
    }
}
