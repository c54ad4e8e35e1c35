/*
 * Resolves where the game, user data and cache live, and turns stored settings strings into the
 * values passed to the emulator on its command line. Every folder hangs off root() and every
 * setting reader goes through prefs(), so the launch arguments and the driver code share one
 * "settings" file. A stored value that matches no case falls through to the default branch of its
 * switch.
 */
package dev.garririo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;

/** Shared defaults, game-folder paths and settings helpers. */
final class GamePaths {

    /**
     * The *_OPTIONS arrays hold the exact strings the readers below switch on; renaming a label
     * here without changing its matching case makes that choice fall through to the default.
     */
    static final String UPSCALER_OFF = "Bilinear";
    static final String SHARPNESS_DEFAULT = "Normal";
    static final String ASPECT_AUTO = "Auto";
    static final String[] UPSCALER_OPTIONS = {UPSCALER_OFF, "SGSR", "SGSR 2"};
    static final String[] SHARPNESS_OPTIONS = {"Soft", SHARPNESS_DEFAULT, "Sharp"};
    static final String[] ASPECT_OPTIONS = {ASPECT_AUTO, "16:9", "20:9", "21:9"};

    private GamePaths() {}

    /**
     * getExternalFilesDir returns null when shared storage is not available, so the internal files
     * folder is the fallback root.
     */
    static File root(Context context) {
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    static File game(Context context) {
        return new File(root(context), "game");
    }

    static File userData(Context context) {
        return new File(root(context), "userdata");
    }

    static File cache(Context context) {
        return new File(root(context), "cache");
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** --present_effect value for the chosen upscaler. */
    static String presentEffect(Context context) {
        switch (prefs(context).getString("upscaler", UPSCALER_OFF)) {
            case "SGSR 2":
                return "sgsr2";
            case "SGSR":
                return "sgsr";
            default:
                return "bilinear";
        }
    }

    /** --present_sgsr_edge_sharpness value for the chosen sharpness. */
    static String sgsrSharpness(Context context) {
        switch (prefs(context).getString("sgsr_sharpness", SHARPNESS_DEFAULT)) {
            case "Soft":
                return "1.5";
            case "Sharp":
                return "3.0";
            default:
                return "2.0";
        }
    }

    /** --ultrawide_target_aspect value: 0 keeps 16:9, else the target w/h ratio. */
    static double targetAspect(Context context) {
        double ratio;
        switch (prefs(context).getString("aspect", ASPECT_AUTO)) {
            case "21:9":
                ratio = 21.0 / 9.0;
                break;
            case "20:9":
                ratio = 20.0 / 9.0;
                break;
            case "16:9":
                ratio = 0.0;
                break;
            default:
                // Auto measures the real display size and orders the edges so portrait and
                // landscape give the same ratio; for example, 2400x1080 gives 2400/1080 ≈ 2.2222.
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay()
                        .getRealMetrics(dm);
                int longEdge = Math.max(dm.widthPixels, dm.heightPixels);
                int shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
                // A zero short edge would divide by zero, so it yields 0, which means keep 16:9.
                ratio = shortEdge > 0 ? (double) longEdge / shortEdge : 0.0;
                break;
        }
        // The 0.01 margin keeps a true 16:9 panel (1920x1080 ≈ 1.7778) from counting as wider, so
        // it yields 0. The 20:9 and 21:9 choices pass through, while the 16:9 choice and narrower
        // screens give 0.
        return ratio > 16.0 / 9.0 + 0.01 ? ratio : 0.0; // not wider than 16:9 => keep 16:9
    }

    /** Whether a game folder has been imported (default.xex present). */
    static boolean isGameImported(Context context) {
        // Only a regular file counts, so a folder named default.xex does not mark the game as
        // imported.
        return new File(game(context), "default.xex").isFile();
    }
}
