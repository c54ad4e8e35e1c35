/*
 * Starts the game through SDL when the game folder holds its executable, and otherwise hands off
 * to the launcher and closes. Once running, it lays a touch-controls view over SDL's layout and
 * forces landscape whenever SDL asks for an orientation. getArguments builds the emulator's
 * command-line flags from the GamePaths folders and the saved settings. It creates the user-data,
 * cache and logs folders first so the paths it passes exist.
 */
package dev.garririo.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * Runs the game in SDL once the game folder is imported; until then it
 * redirects to the LauncherActivity.
 */
public class GarriRioActivity extends SDLActivity {

    /**
     * Set only when the game is imported and SDL's layout exists; otherwise it stays null.
     */
    private TouchControlsView touchControls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!GamePaths.isGameImported(this)) {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
            // super.onCreate is still called on this early-exit path because Android requires
            // every Activity.onCreate to call through to it.
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        // Overlay the on-screen controls on SDL's layout.
        if (mLayout != null) {
            touchControls = new TouchControlsView(this);
            mLayout.addView(
                    touchControls,
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));

            // Register the on-screen gamepad after a short delay.
            touchControls.postDelayed(touchControls::registerGamepad, 3000);
        }
    }

    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // Always hold sensor landscape, whatever SDL requests.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected String[] getArguments() {
        GamePaths.userData(this).mkdirs();
        GamePaths.cache(this).mkdirs();
        // GpuDriver.lastRunLostDevice reads logs/dantes_inferno.log under the same root, so this
        // folder and the log name below must stay in step with it.
        File logs = new File(GamePaths.root(this), "logs");
        logs.mkdirs();

        // Boolean settings are joined as text, so they appear as true or false, and each defaults
        // to false when never set. Locale.ROOT keeps a dot in the aspect value, for example 2.2222
        // instead of 2,2222 on comma locales, and 0 is sent as 0.0000.
        ArrayList<String> args = new ArrayList<>(Arrays.asList(
                "--game_data_root=" + GamePaths.game(this).getAbsolutePath(),
                "--user_data_root=" + GamePaths.userData(this).getAbsolutePath(),
                "--cache_root=" + GamePaths.cache(this).getAbsolutePath(),
                "--log_file=" + new File(logs, "dantes_inferno.log").getAbsolutePath(),
                "--gpu_plugin=xenos",
                "--vfetch_oob_trace=false",
                "--vulkan_sparse_shared_memory=false",
                "--protection_shadow="
                        + GamePaths.prefs(this).getBoolean("protection_shadow", false),
                "--audio_maxqframes=32",
                // "Lock to 30 FPS" setting: 30, otherwise 60.
                "--video_mode_refresh_rate="
                        + (GamePaths.prefs(this).getBoolean("lock_30fps", false) ? "30" : "60"),
                // "Classic render passes" setting turns dynamic rendering off.
                "--vulkan_dynamic_rendering="
                        + !GamePaths.prefs(this).getBoolean("classic_render_passes", false),
                "--show_fps_overlay="
                        + GamePaths.prefs(this).getBoolean("show_fps", false),
                "--gpu_timing="
                        + GamePaths.prefs(this).getBoolean("gpu_timing", false),
                "--ultrawide_target_aspect="
                        + String.format(Locale.ROOT, "%.4f", GamePaths.targetAspect(this)),
                "--present_effect=" + GamePaths.presentEffect(this),
                "--present_sgsr_edge_sharpness=" + GamePaths.sgsrSharpness(this)
        ));

        // Custom driver and its TU_DEBUG options, only when a custom driver is
        // installed. An empty TU_DEBUG setting is not forwarded.
        File driver = GpuDriver.library(this);
        // GpuDriver.library returns null when the stored driver file is gone, so the game then
        // starts on the system driver and tu_debug is not passed.
        if (driver != null) {
            args.add("--vulkan_custom_driver=" + driver.getAbsolutePath());
            String tuDebug = GamePaths.prefs(this).getString("tu_debug", "");
            if (!tuDebug.isEmpty()) {
                args.add("--vulkan_custom_driver_tu_debug=" + tuDebug);
            }
        }
        return args.toArray(new String[0]);
    }
}
