/*
 * Drives the game screen under a 900 by 400 dp landscape configuration and reads the engine and
 * joystick calls that Robolectric's log records under the SDL tag. Without an imported game the
 * screen hands back to the launcher; with one it passes data roots and default settings as engine
 * arguments. The gamepad tests find the TouchControlsView and build multi-pointer MotionEvents in
 * window coordinates. They send these through the activity's dispatchTouchEvent and compare the
 * ordered SDL calls with the pad's button and axis rules.
 */
package dev.garririo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h400dp-land")
public class GarriRioActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    @Test
    public void withoutAGameItGoesBackToTheLauncherAndStartsNoEngine() {
        GarriRioActivity game = Robolectric.buildActivity(GarriRioActivity.class).setup().get();

        assertTrue(game.isFinishing());
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // An empty SDL log shows that no engine call was made.
        assertTrue(ShadowLog.getLogsForTag("SDL").isEmpty());
    }

    @Test
    public void withAGameItStartsTheEngineWithItsArgumentsInLandscape() throws Exception {
        Screens.importGame(context);
        String root = GamePaths.root(context).getAbsolutePath();

        List<String> args = Screens.startGame();

        // Each path argument lies below the root that GamePaths gives for this context.
        assertTrue(args.contains("--game_data_root=" + root + "/game"));
        assertTrue(args.contains("--user_data_root=" + root + "/userdata"));
        assertTrue(args.contains("--cache_root=" + root + "/cache"));
        assertTrue(args.contains("--log_file=" + root + "/logs/dantes_inferno.log"));
        // These are the defaults with no setting changed; the aspect 2.2500 is 900 / 400, this
        // configuration's width over its height.
        for (String setting : new String[] {"--show_fps_overlay=false",
                "--video_mode_refresh_rate=60", "--vulkan_dynamic_rendering=true",
                "--protection_shadow=false", "--gpu_timing=false",
                "--ultrawide_target_aspect=2.2500", "--present_effect=bilinear",
                "--present_sgsr_edge_sharpness=2.0"}) {
            assertTrue(setting, args.contains(setting));
        }
        // No driver was imported, so no custom driver argument appears.
        assertFalse(args.toString(), args.toString().contains("--vulkan_custom_driver"));
        // This screen is kept in the field so that it can be turned below.
        screen = Robolectric.buildActivity(GarriRioActivity.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                screen.get().getRequestedOrientation());

        // Turning the phone keeps the running engine: it is not started a second time.
        ShadowLog.clear();
        Screens.turn(screen);
        assertTrue(ShadowLog.getLogsForTag("SDL").isEmpty());
    }

    // --- the on-screen gamepad ---

    private ActivityController<GarriRioActivity> screen;
    /**
     * The pad found in the game screen's view tree; at() maps fractions against its size and its
     * place in the window.
     */
    private View pad;

    private void openPad() throws Exception {
        Screens.importGame(context);
        screen = Robolectric.buildActivity(GarriRioActivity.class).setup();
        pad = Screens.find(screen.get().getWindow().getDecorView(),
                view -> view instanceof TouchControlsView);
        // This runs the main thread's pending work, and the clear after it leaves only the calls
        // that the touches make.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
    }

    /** A point at these fractions of the pad's size plus offsets in its short edge, in window terms. */
    private float[] at(float fx, float fy, float ox, float oy) {
        // Points are in window terms because the events enter through the activity, not through
        // the pad itself.
        int[] origin = new int[2];
        pad.getLocationInWindow(origin);
        // This is the same short edge the pad uses in onSizeChanged, so at() with a control's
        // fractions lands on that control's centre.
        float unit = Math.min(pad.getWidth(), pad.getHeight());
        return new float[] {origin[0] + fx * pad.getWidth() + ox * unit,
                origin[1] + fy * pad.getHeight() + oy * unit};
    }

    /** Sends one touch event with a pointer (id = index) at each point, through the window. */
    private boolean touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so the index carried in a POINTER_DOWN or
            // POINTER_UP action names the same finger's id.
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments give no meta or button state, an x and y precision of 1, and a
        // zero device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, points.length, ids, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        return screen.get().dispatchTouchEvent(event);
    }

    /** The SDL calls since the last look, without the device id. */
    private List<String> sdl() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            // This strips the pad's device id 9000, so expected calls name only the button or axis
            // and the value.
            calls.add(item.msg.replaceFirst(" 9000", ""));
        }
        ShadowLog.clear();
        return calls;
    }

    @Test
    public void padRegistersOnceAfterTheDelayAndIsRemovedWithTheScreen() throws Exception {
        Screens.importGame(context);
        screen = Robolectric.buildActivity(GarriRioActivity.class).setup();
        ShadowLog.clear();

        // At 2.9 seconds the pad is not yet registered; after 5 seconds more it has been
        // registered exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(ShadowLog.getLogsForTag("SDL").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<ShadowLog.LogItem> added = ShadowLog.getLogsForTag("SDL");
        assertEquals(1, added.size());
        // The second word of the add call is the device id, which the removal must name.
        String id = added.get(0).msg.split(" ")[1];
        // 12 buttons and 6 axes match the pad's BUTTONS and AXES.
        assertTrue(added.get(0).msg, added.get(0).msg.contains("buttons=12 axes=6 hats=0"));

        ShadowLog.clear();
        // Closing the screen detaches the pad, and its detach handler removes the joystick it
        // registered.
        screen.pause().stop().destroy();
        assertEquals("nativeRemoveJoystick " + id, ShadowLog.getLogsForTag("SDL").get(0).msg);

        // A screen closed before the delay leaves no pad behind.
        Robolectric.buildActivity(GarriRioActivity.class).setup().pause().stop().destroy();
        ShadowLog.clear();
        // The delay has passed by now, and a pad that is no longer attached registers nothing, so
        // the log stays empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowLog.getLogsForTag("SDL").isEmpty());
    }

    @Test
    public void buttonsAndSticksSendTheirEventsAndHeldControlsActTogether() throws Exception {
        openPad();
        float[] buttonA = at(0.87f, 0.55f, 0, 0.13f);
        float[] buttonB = at(0.87f, 0.55f, 0.13f, 0);
        float[] leftStick = at(0.14f, 0.55f, 0, 0);
        // This point is half a short edge right of the stick's centre, past its 0.16 radius, so dx
        // = 0.5 / 0.16 = 3.125, which move() scales back to a length of 1.
        float[] farRightOfStick = at(0.14f, 0.55f, 0.5f, 0);

        // A face button: down, then up, with its gamepad key code.
        assertTrue(touch(MotionEvent.ACTION_DOWN, buttonA));
        touch(MotionEvent.ACTION_UP, buttonA);
        int a = KeyEvent.KEYCODE_BUTTON_A;
        assertEquals(List.of("onNativePadDown " + a, "onNativePadUp " + a), sdl());

        // A stick dragged past its edge is held inside its circle, and returns to 0 on release,
        // while a second finger on B presses and releases B.
        touch(MotionEvent.ACTION_DOWN, leftStick);
        touch(MotionEvent.ACTION_MOVE, farRightOfStick);
        // Pointer index 1 is shifted into the action, so the finger going down is the second one,
        // on B, while the stick finger stays where it is.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                farRightOfStick, buttonB);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                farRightOfStick, buttonB);
        touch(MotionEvent.ACTION_UP, farRightOfStick);
        int b = KeyEvent.KEYCODE_BUTTON_B;
        // The stick's press at its centre sends 0 and 0, and the drag sends 1.0 and 0.0. B then
        // goes down and up, and the stick's release returns both axes to 0. The pointer events
        // carry no stick movement.
        assertEquals(List.of("onNativeJoy 0 0.0", "onNativeJoy 1 0.0",
                "onNativeJoy 0 1.0", "onNativeJoy 1 0.0",
                "onNativePadDown " + b, "onNativePadUp " + b,
                "onNativeJoy 0 0.0", "onNativeJoy 1 0.0"), sdl());

        // A trigger is an axis: 1 pressed, 0 released.
        float[] leftTrigger = at(0.07f, 0.12f, 0, 0);
        touch(MotionEvent.ACTION_DOWN, leftTrigger);
        touch(MotionEvent.ACTION_UP, leftTrigger);
        // LT has no key code, so its axis 4 goes to 1 on press and back to 0 on release.
        assertEquals(List.of("onNativeJoy 4 1.0", "onNativeJoy 4 0.0"), sdl());

        // A touch on no control is left to the views below.
        assertFalse(touch(MotionEvent.ACTION_DOWN, at(0.5f, 0.5f, 0, 0)));
        // The missed touch reached no control, so no call was logged.
        assertTrue(sdl().isEmpty());
    }
}
